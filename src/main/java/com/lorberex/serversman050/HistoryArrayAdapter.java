/*
 * Binds a list of call history entries to row views that show a contact photo, a display name, a
 * relative timestamp, the call length and a direction icon. getView reuses rows through ViewHolder
 * and looks up each number in the static DispDataCache. On a miss it shows the raw number and
 * starts a GetNameAndPhotoID task, which resolves the name and photo off the UI thread, stores
 * them in the cache and fills the row only if the row still belongs to that task. The cache is
 * shared by every adapter instance and keeps its entries until clearCacheData empties it, either
 * fully or for one number. getCalendarString turns the call time into today, yesterday, weekday or
 * month-day text.
 */
package com.lorberex.serversman050;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import phone.fb.history.AddressbookManager;
import phone.fb.history.CallHistoryItem;

//アダプタークラスの定義
public class HistoryArrayAdapter extends ArrayAdapter<CallHistoryItem> {

    //取り扱うデータと表示するレイアウトを保持する
    private LayoutInflater inflater;
    /**
     * The same list object given to the superclass, read directly by row position in getView.
     */
    private List<CallHistoryItem> items;
    /**
     * Layout resource inflated for each new row; its child views are found by tag, except the
     * action button, which is found by id.
     */
    private int textViewResourceId;
    private Context mContext;

    /**
     * コンストラクタ
     * @param context
     * @param textViewResourceId
     * @param items
     */
    public HistoryArrayAdapter(Context context, int textViewResourceId, List<CallHistoryItem> items) {
        super(context, textViewResourceId, items);
        this.mContext = context;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /* (非 Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        //自分で作ったレイアウトを表示するviewを作成
        ViewHolder holder = null;
        View view = convertView;
        // Child views are looked up only once per inflated row; recycled rows get them back from
        // the holder stored in the tag.
        if(view == null) {
            view = inflater.inflate(textViewResourceId, null);

            ImageView contactImage = (ImageView)view.findViewWithTag("history_contact_image");
            TextView historyTime = (TextView)view.findViewWithTag("history_time");
            TextView contactName = (TextView)view.findViewWithTag("history_contact_name");
            TextView historyMessage = (TextView)view.findViewWithTag("history_message");
            ImageView directImage = (ImageView)view.findViewWithTag("history_direction");
            holder = new ViewHolder();
            holder.contactImage = contactImage;
            holder.historyTime = historyTime;
            holder.contactName = contactName;
            holder.historyMessage = historyMessage;
            holder.directImage = directImage;
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }

        // 行内のボタン押下を行のクリックとしてリストへ通知する
        ImageButton btn = (ImageButton)view.findViewById(R.id.action_button);
        // The listener is replaced on every bind because a recycled row reports a different
        // position. parent must be a ListView, or the cast fails on click.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, position, 0L);
            }
        });

        //特定の行(position)のデータを得る
        CallHistoryItem item = items.get(position);

        //レイアウトに表示する文字列をセット
        DispData dispdata = DispDataCache.getData(item.getNumber());
        // Clearing the task first detaches any lookup still running for the row this view showed
        // before, so that task's onPostExecute sees a different task and leaves the view alone.
        holder.task = null;
        if(dispdata != null) {
            if(dispdata.bitmap != null) {
                holder.contactImage.setImageBitmap(dispdata.bitmap);
            }else{
                holder.contactImage.setImageResource(R.drawable.placeholder);
            }
            holder.contactName.setText(dispdata.name);
            // Keeps the item's name in step with the cached one, since a cache hit skips the
            // address book search that would set it.
            item.setName(dispdata.name);
        }else{
            // The number stays visible until the task finishes. A second row with the same number
            // that is bound before the first task stores its result starts its own lookup.
            GetNameAndPhotoID gettask = new GetNameAndPhotoID(item, holder);
            holder.task = gettask;
            gettask.execute();
            holder.contactName.setText(item.getNumber());
        }

        holder.historyTime.setText(getCalendarString(item.getDatetime()));

        // The duration is split into whole hours here and minutes:seconds from the formatter,
        // which wraps at 60 minutes. For example, 3725 seconds gives hour 1 and "02:05", shown as
        // "01:02:05"; 59 seconds gives "00:00:59".
        int second = item.getLengthSecond();
        Date date = new Date(second * 1000);
        // The formatter uses UTC, so no zone offset is added to the minutes.
        SimpleDateFormat fmt = new SimpleDateFormat("mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        int hour = second / (60 * 60);
        String timeStr = fmt.format(date);

        // Hours below 10 are padded to two digits; 10 or more print as they are, so 36000 seconds
        // shows "10:00:00".
        if(hour > 0){
            if(hour < 10){
                timeStr = "0" + String.valueOf(hour) + ":" + timeStr;
            }else{
                timeStr = String.valueOf(hour) + ":" + timeStr;
            }
        }else{
            timeStr = "00:" + timeStr;
        }

        holder.historyMessage.setText(timeStr);

        int dircId;
        // Direction 0 picks the incoming icon; any other value counts as outgoing.
        if(item.getDirection() == 0){
            dircId = R.drawable.history_in;
        }else{
            dircId = R.drawable.history_out;
        }

        // Missed calls swap to the missed variant of the same direction and colour the name
        // differently. The colour is set on both branches because a recycled row keeps whatever
        // colour it had last.
        if(item.getIsAbsence()){
            holder.contactName.setTextColor(Color.rgb(0xBF, 0x60, 0x60));
            if(item.getDirection() == 0){
                dircId = R.drawable.history_in_missed;
            }else{
                dircId = R.drawable.history_out_missed;
            }
        }else{
            holder.contactName.setTextColor(Color.rgb(0x40, 0xBF, 0xFF));
        }

        holder.directImage.setImageResource(dircId);

        //作成したレイアウトを返す
        return view;
    }

    /**
     * Does the same binding on the calling thread: it runs the address book search and photo
     * decode on every bind, uses no holder or cache, and shows a full date and time. Hours are
     * left unpadded, so 3725 seconds shows "1:02:05" and anything under an hour shows just
     * "mm:ss".
     */
    public View getView_Old(int position, View convertView, ViewGroup parent) {
        //自分で作ったレイアウトを表示するviewを作成
        View view;
        if (convertView != null)
        {
            view = convertView;
        }else{
            view = inflater.inflate(textViewResourceId, null);
        }

        //特定の行(position)のデータを得る
        CallHistoryItem item = items.get(position);

        //レイアウトに表示する文字列をセット
        AddressbookManager.searchKanaByNumber(mContext, item.getNumber(), item);

        ImageView contactImage = (ImageView)view.findViewWithTag("history_contact_image");
        if(item.getPhotoId() > 0) {
            contactImage.setImageBitmap(getPhotoBitmap(item.getPhotoId()));
        }else{
            contactImage.setImageResource(R.drawable.placeholder);
        }

        TextView historyTime = (TextView)view.findViewWithTag("history_time");
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.JAPAN);
        historyTime.setText(sdFormat.format(item.getDatetime()));

        TextView contactName = (TextView)view.findViewWithTag("history_contact_name");
        // Falls back to the number when the search set no name.
        if(item.getName() != null && item.getName().length() > 0){
            contactName.setText(item.getName());
        }else{
            contactName.setText(item.getNumber());
        }

        TextView historyMessage = (TextView)view.findViewWithTag("history_message");

        int second = item.getLengthSecond();
        Date date = new Date(second * 1000);
        SimpleDateFormat fmt = new SimpleDateFormat("mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        int hour = second / (60 * 60);
        String timeStr = fmt.format(date);

        if(hour > 0){
            timeStr = String.valueOf(hour) + ":" + timeStr;
        }

        historyMessage.setText(timeStr);

        ImageView directImage = (ImageView)view.findViewWithTag("history_direction");
        int dircId;
        if(item.getDirection() == 0){
            dircId = R.drawable.history_in;
        }else{
            dircId = R.drawable.history_out;
        }
        if(item.getIsAbsence()){
            if(item.getDirection() == 0){
               dircId = R.drawable.history_in_missed;
            }else{
               dircId = R.drawable.history_out_missed;
            }
        }
        directImage.setImageResource(dircId);

        //作成したレイアウトを返す
        return view;
    }

    /**
     * Returns "今日 HH:mm" for calls from today's midnight onward, "昨日 HH:mm" for yesterday, the
     * weekday and time for calls two to six days back, and "M月d日 HH:mm" for anything older. Each
     * test compares Calendar instants, and the day bounds are truncated to midnight in the default
     * time zone.
     */
    private synchronized String getCalendarString(Date date){
        String dispval="";

        long up = date.getTime();
        Log.d("HistoryArrayAdapter", "millis=" + (up % (24 * 60 * 60)));

        Calendar cal_tmp = Calendar.getInstance(Locale.JAPAN);
        cal_tmp.setTime(date);
        int tmp_year = cal_tmp.get(Calendar.YEAR);
        int tmp_month = cal_tmp.get(Calendar.MONTH);
        int tmp_day_of_month = cal_tmp.get(Calendar.DAY_OF_MONTH);

        Calendar cal_orig = Calendar.getInstance(Locale.JAPAN);
        // clear() zeroes every field, including milliseconds, so the equality tests below compare
        // exact midnights.
        cal_orig.clear();
        cal_orig.set(tmp_year, tmp_month, tmp_day_of_month, 0, 0, 0);

        // 今日
        Calendar cal = Calendar.getInstance(Locale.JAPAN);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
        cal.clear();
        cal.set(year, month, day_of_month, 0, 0, 0);

        // 昨日
        Calendar cal2 = Calendar.getInstance(Locale.JAPAN);
        cal2.add(Calendar.DATE, -1);
        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH);
        int day_of_month2 = cal2.get(Calendar.DAY_OF_MONTH);
        cal2.clear();
        cal2.set(year2, month2, day_of_month2, 0, 0, 0);

        // 一昨日
        Calendar cal3 = Calendar.getInstance(Locale.JAPAN);
        cal3.add(Calendar.DATE, -2);
        int year3 = cal3.get(Calendar.YEAR);
        int month3 = cal3.get(Calendar.MONTH);
        int day_of_month3 = cal3.get(Calendar.DAY_OF_MONTH);
        cal3.clear();
        cal3.set(year3, month3, day_of_month3, 0, 0, 0);

        // 6日前
        Calendar cal4 = Calendar.getInstance(Locale.JAPAN);
        cal4.add(Calendar.DATE, -6);
        int year4 = cal4.get(Calendar.YEAR);
        int month4 = cal4.get(Calendar.MONTH);
        int day_of_month4 = cal4.get(Calendar.DAY_OF_MONTH);
        cal4.clear();
        cal4.set(year4, month4, day_of_month4, 0, 0, 0);

        // Compares today's midnight with the full call time, so calls with a future time also land
        // here.
        if(cal.compareTo(cal_tmp) <= 0){
            SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm", Locale.JAPAN);
            dispval = "今日 " + sdFormat.format(date);
        }else if(cal2.compareTo(cal_orig) == 0){
            SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm", Locale.JAPAN);
            dispval = "昨日 " + sdFormat.format(date);
        }else if(cal3.compareTo(cal_orig) >= 0 && cal4.compareTo(cal_orig) <= 0){

            SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm", Locale.JAPAN);

            // DAY_OF_WEEK always holds one of the seven cases, so dispval is set in this branch.
            switch (cal_orig.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    dispval = "月曜 " + sdFormat.format(date);
                    break;
                case Calendar.TUESDAY:
                    dispval = "火曜 " + sdFormat.format(date);
                    break;
                case Calendar.WEDNESDAY:
                    dispval = "水曜 " + sdFormat.format(date);
                    break;
                case Calendar.THURSDAY:
                    dispval = "木曜 " + sdFormat.format(date);
                    break;
                case Calendar.FRIDAY:
                    dispval = "金曜 " + sdFormat.format(date);
                    break;
                case Calendar.SATURDAY:
                    dispval = "土曜 " + sdFormat.format(date);
                    break;
                case Calendar.SUNDAY:
                    dispval = "日曜 " + sdFormat.format(date);
                    break;
                default:
            }
        }else{
            SimpleDateFormat sdFormat1 = new SimpleDateFormat("HH:mm", Locale.JAPAN);
            SimpleDateFormat sdFormat2 = new SimpleDateFormat("M月d日", Locale.JAPAN);

            dispval = sdFormat2.format(date) + " " + sdFormat1.format(date);
        }

        return dispval;
    }

    /**
     * Empties the shared cache, so every number is looked up again on its next bind.
     */
    public void clearCacheData(){
        DispDataCache.clearData();
    }

    /**
     * Drops a single number, so only rows with that number are looked up again.
     */
    public void clearCacheData(String number){
        DispDataCache.clearData(number);
    }


    /**
     * Opens the contact photo stream for the given id under Contacts.CONTENT_URI. It decodes the
     * photo at half width and height (inSampleSize 2) in ARGB_4444 to keep row images small, then
     * closes the stream and ignores any close error.
     */
    public Bitmap getPhotoBitmap(long photoid){
        Log.d("HistoryArrayAdapter", "PhotoID =>" + photoid);
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoid);
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri);
        BitmapFactory.Options bmfOptions = new BitmapFactory.Options();

        bmfOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
        bmfOptions.inSampleSize = 2;
        bmfOptions.inPurgeable = true;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        bmfOptions.inDensity = dm.densityDpi;

        Bitmap bit = BitmapFactory.decodeStream(in, null, bmfOptions);
        if(in != null) {
            try { in.close(); } catch(IOException e) { }
        }
        return(bit);
    }

    /**
     * Child views of one row, cached on the row's tag, plus the lookup task currently allowed to
     * write into them.
     */
    static class ViewHolder {
        ImageView contactImage;
        TextView historyTime;
        TextView contactName;
        TextView historyMessage;
        ImageView directImage;
        GetNameAndPhotoID task;
    }
    /**
     * Display result for one number: the resolved name text and the photo, which is null when the
     * contact has none.
     */
    static class DispData {
        String name;
        Bitmap bitmap;
    }
    // 非同期で名前と画像を取得して表示を行う
    class GetNameAndPhotoID extends AsyncTask<Void, Void, DispData> {
        private CallHistoryItem item;
        private ImageView contactImage;
        private TextView contactName;
        private ViewHolder holder;
        public GetNameAndPhotoID(CallHistoryItem item, ViewHolder holder){
            this.item = item;
            this.contactImage = holder.contactImage;
            this.contactName = holder.contactName;
            this.holder = holder;
        }
        /**
         * Name priority is the address book name, then 非通知 when the number is "anonymous" in any
         * letter case, then the number itself. A photo is decoded only for a positive photo id.
         */
        @Override protected DispData doInBackground(Void... arg0) {
            AddressbookManager.searchKanaByNumber(mContext, item.getNumber(), item);
            DispData data =new DispData();
            if(item.getName() != null && item.getName().length() > 0){
                data.name = item.getName();
            }else if(item.getNumber().toLowerCase().equals("anonymous")){
                data.name ="非通知";
            }else{
                data.name = item.getNumber();
            }
            Bitmap bitmap = null;
            if(item.getPhotoId() > 0) {
                bitmap = getPhotoBitmap(item.getPhotoId());
            }
            data.bitmap = bitmap;
            // The cache is written from the background thread and read on the UI thread, so its
            // methods are synchronized.
            DispDataCache.setData(item.getNumber(), data);
            return data;
        }
        @Override protected void onPostExecute(DispData result) {
            // Views that were disabled or recycled for another row in the meantime are left
            // untouched.
            if(contactImage.isEnabled() && holder.task == this){
                if(result.bitmap != null) {
                    contactImage.setImageBitmap(result.bitmap);
                }else{
                    contactImage.setImageResource(R.drawable.placeholder);
                }
                contactName.setText(result.name);
            }
        }
    }
    /**
     * Static map from phone number to DispData, shared by all adapters and lookup tasks. Entries
     * stay until cleared and are overwritten when the same number is looked up again.
     */
    private static class DispDataCache {
        private static HashMap<String, DispData>
                cache = new HashMap<String, DispData>();

        /**
         * Returns null for a number that was never stored or has been removed.
         */
        public static synchronized DispData getData(String key) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            } else {
                return null;
            }
        }

        public static synchronized void setData(String key, DispData data) {
            cache.put(key, data);
        }

        public static synchronized void clearData(String key) {
            cache.remove(key);
        }

        public static synchronized void clearData() {
            cache.clear();
        }
    }
}
