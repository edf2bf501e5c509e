/*
 * Backs a contact list view from an in-memory list that callers fill through addData. getView
 * inflates or recycles a row and passes it to updateHolder. updateHolder takes the contact photo
 * from a static cache keyed by number and id, then fills the name, number and type fields in one
 * of three layouts chosen by the search type given at construction. numberFormat highlights the
 * search string given at construction inside the displayed number, and the positional getters let
 * callers read fields of the item at a position.
 */
package com.lorberex.serversman050;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private ArrayList<ContactData> mDatas;

	private Context mContext;

	private String mNum;

	/**
	 * Selects the row layout: 0 shows the name with the number or a registration count, 1 puts the
	 * number in the name field and the name below it, 2 shows the name with the number; any other
	 * value leaves the text fields as they were.
	 */
	private int srch_type;
	/**
	 * Positions listed here are reported as disabled by isEnabled.
	 */
	private ArrayList<Integer> mLabels;

	public ContactsListAdapter(Context context, String num, int target) {
		super();
		mInflater = LayoutInflater.from(context);
		mDatas = new ArrayList<ContactData>();
		mContext = context;
		mNum = num;
		srch_type = target;
		mLabels=new ArrayList<Integer>();
	}

	public void addData(ContactData data) {
		mDatas.add(data);
	}

	public int getCount() {
		return mDatas.size();
	}

	public Object getItem(int position) {
		return mDatas.get(position);
	}

	/**
	 * Ids are list positions, not contact ids.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; the holder stored as the tag
		// avoids repeated findViewById lookups on reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_item, null);
			holder = new ViewHolder();
			holder.displayName = (TextView) convertView.findViewById(R.id.textView1);
            holder.phoneType=(TextView) convertView.findViewById(R.id.typeView);
			holder.photo=(ImageView) convertView.findViewById(R.id.imageView1);
			holder.displayYomi=(TextView) convertView.findViewById(R.id.yomiView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactData data = mDatas.get(position);

		updateHolder(position, holder, data);
		return convertView;
	}

	private void updateHolder(int position, ViewHolder holder, ContactData data) {
		/* キャッシュから画像を取得 */
		DispData dispdata = DispDataCache.getData(data.getNumber()+":"+data.getId());
		// On a miss the photo is loaded once and cached even when it is null, so contacts without
		// a photo are not queried again.
		if (dispdata == null) { // キャッシュにないとき
			Bitmap photo = getPhoto(position); // 画像を取得して張り付ける
			DispData tmpdata = new DispData();
			tmpdata.bitmap = photo;
			/* キャッシュに置く */
			DispDataCache.setData(data.getNumber()+":"+data.getId(), tmpdata);

			/* Cacheした画像をVIEWに設定する。ただ空の場合は PlaceHolder */

			if (tmpdata.bitmap != null) {

				holder.photo.setImageBitmap(tmpdata.bitmap);

			} else {
				holder.photo.setImageResource(R.drawable.placeholder);
			}

		} else { // 正しく取得できたとき

			if (dispdata.bitmap != null) {

				holder.photo.setImageBitmap(dispdata.bitmap);

			} else { // 画像なしの時

				holder.photo.setImageResource(R.drawable.placeholder);
			}
		}

		if (srch_type == 0) {

			holder.displayName.setText(getName(position)); // 名前を表示
			// With more than one phone only the count is shown and the type label is cleared.
			if(data.getNumOfPhone()>1){
				holder.displayYomi.setText(data.getNumOfPhone()+"件の登録"); //登録件数を表示
				holder.phoneType.setText("");
			}else{
				CharSequence number = numberFormat(getNumber(position));
				// Only formatted numbers longer than one character are shown; min and max height
				// are reset because a recycled row may have been collapsed by setHeight(0).
				if(number!=null&&number.length()>1){
					holder.displayYomi.setMinHeight(0);
					holder.displayYomi.setMaxHeight(Integer.MAX_VALUE);
					holder.displayYomi.setText(number); //電話番号を小さく表示
				}else{
					// A number of length 0 or 1 collapses the line to zero height; a recycled view
					// gets its height back above when it is reused for another row.
					holder.displayYomi.setHeight(0);
				}
				
				String typeName = getNameOfType(data.getType()); // 電話番号の種類を取得
				holder.phoneType.setText(typeName);
			}
			

		} else if (srch_type == 1) {

			// In mode 1 the name goes to the smaller line and the number, in black, to the main
			// line.
			holder.displayYomi.setText(getName(position));

			holder.displayName.setTextColor(mContext.getResources().getColor(R.color.text_black));
			CharSequence number = numberFormat(getNumber(position));
			if(number!=null&&number.length()>1){
				holder.displayName.setMinHeight(0);
				holder.displayName.setMaxHeight(Integer.MAX_VALUE);
				holder.displayName.setText(number);
			}else{
				holder.displayName.setHeight(0);
			}
			
			
			String typeName = getNameOfType(data.getType()); // 電話番号の種類を取得
			holder.phoneType.setText(typeName);

		}else if(srch_type == 2){
			holder.displayName.setText(getName(position));
			CharSequence number=numberFormat(getNumber(position));
			if(number!=null&&number.length()>1){
				holder.displayYomi.setMinHeight(0);
				holder.displayYomi.setMaxHeight(Integer.MAX_VALUE);
				holder.displayYomi.setText(number); // 読みがなの欄に電話番号を表示
			}else{
				holder.displayYomi.setHeight(0);
			}
			
			String typeName = getNameOfType(data.getType()); // 電話番号の種類を取得
			holder.phoneType.setText(typeName);
		}
	}
	
	/**
	 * Wraps the first literal occurrence of mNum in a colored font tag and parses the result as
	 * HTML. For example, "09011112222" searched with "1111" renders "090" plain, "1111" colored
	 * and "2222" plain. Pattern.quote and quoteReplacement keep regex characters in the search
	 * text literal.
	 */
	private CharSequence numberFormat(String display_number) {
		Spanned yomi_toShow;

		if (mNum!=null&&mNum.length()>0) {
			String start_text = display_number;

			// 検索文字列を強調表示する
			String replaced_text=start_text.replaceFirst(Pattern.quote(mNum),
					Matcher.quoteReplacement("<font color='#00a6ff'>"+mNum+"</font>"));

			yomi_toShow = Html.fromHtml(replaced_text);
		} else {
			yomi_toShow= Html.fromHtml(display_number);
		}

		return yomi_toShow;
	}
	 public String  getName(int position) {
		 return mDatas.get(position).getName();
	 }
     /**
      * Returns null when the photo id is 0; otherwise it opens the photo stream for the contact
      * URI built from the id and decodes it at half width and half height in ARGB_4444 to reduce
      * memory.
      */
     private Bitmap getPhoto(int position){
    	 Bitmap bitmap = null;


	 if(mDatas.get(position).getPhotoId()!=0){
 		Uri uri =  ContentUris.withAppendedId(
	                ContactsContract.Contacts.CONTENT_URI,
	                mDatas.get(position).getId());

	        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
	        		uri);
	    BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
	    bmfOptions.inPreferredConfig=Bitmap.Config.ARGB_4444;
	    bmfOptions.inSampleSize=2;
	    bmfOptions.inPurgeable=true;
	    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
	    bmfOptions.inDensity=dm.densityDpi;
	 	bitmap = BitmapFactory.decodeStream(in,null,bmfOptions);
	 	// The stream can be null when the contact has no photo; a failure on close is ignored
	 	// because decoding has already finished.
	 	if(in!=null){
	 		try { in.close(); } catch(IOException e) { }
	 	}
	 	
	 }
	 
			return bitmap;
     }
     public int getId(int position){
    	 return mDatas.get(position).getId();
     }
   	//各Viewを保持するオブジェクト
	 static class ViewHolder {
       		TextView displayName;
       		TextView phoneType;
       		TextView displayYomi;
       		ImageView photo;
	 }
	public String getYomi(int position) {
		return mDatas.get(position).getYomi();
	}

	public int getPhoneType(int position) {
		return mDatas.get(position).getType();
	}
	public int getNumOfPhone(int position){
	    return mDatas.get(position).getNumOfPhone();
		
	}
	public ArrayList getPhoneList(int position){
		return mDatas.get(position).getPhoneList();
	}
	/**
	 * Maps phone type constants to Japanese labels; every type not listed, including custom types,
	 * gets the default label.
	 */
	public static String getNameOfType(int i) {
		String name;
		switch (i) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: // 1:自宅
			name = "自宅";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: // 2:携帯電話
			name = "携帯電話";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: // 3:会社
			name = "会社";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: // 4:会社のFAX番号
			name = "会社のFAX";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: //5:自宅のFax番号
			name="自宅のFAX";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: // 10:代表電話番号
			name = "代表電話";
			break;

		default: // その他
			name = "その他";
			break;
		
		}
		return name;
	}

	static class DispData {
		Bitmap bitmap; // 画像
	}

	/* キャッシュクラス */
	private static class DispDataCache {
		/**
		 * Static, so entries are shared by every adapter instance and outlive it; entries are only
		 * added or replaced.
		 */
		private static HashMap<String, DispData> cache = new HashMap<String, DispData>();

		public static DispData getData(String key) {
			if (cache.containsKey(key)) {
				return cache.get(key);
			} else {
				return null;
			}
		}

		public static void setData(String key, DispData object) { // 情報設定
			cache.put(key, object);
		}
	}
	@Override
	public boolean isEnabled(int position) {
		boolean ret = true;
		// The position is boxed to an Integer, and contains compares by value.
		if (mLabels.contains(position)) {
			ret = false;
		}
		return ret;
	}
	public String getNumber(int id){
		return mDatas.get(id).getNumber();
	}
	public boolean isEmpty(){
		return false;
	}

}
