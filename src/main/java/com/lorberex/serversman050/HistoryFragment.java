/*
 * Runs a dial screen: keypad taps build the number mNum, and an action-bar navigation list swaps
 * the list below among call history, favourite contacts, the getUseful history list, a contact
 * name search and a dial pad mode where two or more typed digits search contact phone numbers.
 * Contact searches run in BackgroundLoading, which opens or reuses the shared cursor c and builds
 * a ContactsListAdapter. Picked rows, pasted text and number messages on mHandler go through
 * displayDialText, which sets mNum and calls setCallButtonFlip. The call button hands mNum to
 * onIPPhoneClick. Receivers are registered in onResume and unregistered in onPause.
 */
package com.lorberex.serversman050;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorberex.serversman050.call.DialingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import phone.fb.JNILibrary;
import phone.fb.history.AddressbookManager;
import phone.fb.history.CallHistoryItem;
import phone.fb.history.CallHistoryManager;

public class HistoryFragment extends SherlockFragment implements OnClickListener,
        OnScrollListener, OnNavigationListener, Animation.AnimationListener {
	/**
	 * Positions in the action-bar navigation list. They must follow the order of the labels and
	 * icons given to MainMenuAdapter in onCreateView, because onNavigationItemSelected compares
	 * itemPosition with them directly and mCurrentType stores one of them.
	 */
	private static final int MENU_HISTORY      = 0;
	private static final int MENU_STARRED      = 1;
	private static final int MENU_USEFUL       = 2;
	private static final int MENU_SEARCH       = 3;
	private static final int MENU_DIALPAD      = 4;
	
	/**
	 * Application context set in onCreateView; both receivers are registered on it in onResume and
	 * unregistered from it in onPause, so those calls must use this same object.
	 */
	private Context ctx;
    private ListView mListView;
    /**
     * Number being dialled, never null. Keypad taps append to it, the delete button removes its
     * last character, displayDialText replaces it, and onNavigationItemSelected empties it when
     * leaving dial pad mode. makeAdapter keeps only contact rows whose trimmed number contains it,
     * so an empty value keeps every row.
     */
    private String mNum = "";
    private ActionBar actBar;
    private View baseView;
    /**
     * Most recent search task; startQuery cancels it before starting the next one, and the search
     * field cancels it when its text is emptied.
     */
    private BackgroundLoading mBackgroundLoading;
    /**
     * Adapter shown again when the search text becomes empty. Only a BackgroundLoading built with
     * isAllContact true assigns it; while it is null an empty search text runs a query instead.
     */
    private ContactsListAdapter mAllAdapter;
    /**
     * Static and public, recreated on the UI thread in every onCreateView. It also schedules the
     * delayed keyboard opening in search mode and the reload posted by RefresherReceiver.
     */
    public static Handler mHandler;
    /**
     * Contacts cursor shared by the background task and the adapter builders. setAdapter closes
     * the old one before replacing it, setAdapterRetry walks the existing one again, and
     * closeCursor nulls it so the next all-number search must query.
     */
    private Cursor c;
    // The number of the all-number search that opened c; null when another search opened it.
    private String mCursorNum;
    /**
     * Static, so the last chosen list outlives this fragment instance. It is never set to
     * MENU_DIALPAD, and every "reload the current list" call passes it to
     * onNavigationItemSelected.
     */
    private static int mCurrentType = 0;
    /**
     * Set when mHandler delivers a number; the next onNavigationItemSelected call then keeps mNum
     * and mCurrentType, and clears the flag before it returns.
     */
    private static boolean phone_from_addressbook = false;
    /**
     * Static index i of the prefix that last matched in setCallButtonFlip; the matched prefix is i
     * + 1 characters long.
     */
    private static int lastLength = 0;
    private String TAG = "HistoryFragment";
    private String CLASS = "TopActivity";
    /**
     * Search kinds passed through startQuery and BackgroundLoading to makeAdapter: favourites
     * grouped per contact, phone-number search, and name search.
     */
    private final int TYPE_SRCH_STARRED = 0;
    private final int TYPE_SRCH_ALL = 1;
    private final int TYPE_SRCH_NAME = 2;
    /**
     * Length of the typed number at which an all-number search always runs a fresh query; see
     * doInBackground.
     */
    private final int SEARCH_NUM = 2;
    /**
     * Set by onStop and cleared at the end of onResume, so onResume reloads the list only after a
     * real stop.
     */
    private boolean isOnStop = false;
    /**
     * True only while the reload posted from onResume runs onNavigationItemSelected, which then
     * resets the call button image directly instead of animating it.
     */
    private boolean isOnResume = false;
    /**
     * Whether the call button shows the free-call image. DisplayNextView toggles it at the
     * midpoint of a flip, and the onResume path of onNavigationItemSelected clears it.
     */
    private boolean isFlipped = false;
    private boolean isFreeCall = false;
    private RefresherReceiver mRefresher;
    private FreeNumberReceiver mFreeNumber;
    /**
     * freeMap keys are number prefixes filled by FreeNumberReceiver; setCallButtonFlip only checks
     * whether a key is present. Both fields are replaced when the saved list fails to parse.
     */
    private JSONArray freeArray = null;
    private HashMap freeMap = new HashMap();
    /**
     * Native library instance; onIPPhoneClick dials only when it reports both initialized and
     * registered.
     */
    private JNILibrary m_jni;
    private Vibrator vibrator;
    private ToneGenerator tone;
    private AudioManager audioMng;
    /**
     * True while the keypad ButtonLayout is shown. slideIn and slideOut set it before their
     * animation starts, and onAnimationEnd reads it to decide the layout's final state.
     */
    public boolean isIn = true;

    /**
     * Inflates the dial screen, installs the five-entry navigation list, wires the keypad, delete,
     * call and address buttons to this fragment's onClick plus the long-press actions, and creates
     * mHandler, the tone generator and the two receivers. The receivers are only created here;
     * onResume registers them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = getActivity().getApplicationContext();
    	View v = inflater.inflate(R.layout.activity_phone, null);
        baseView = v;
        setHasOptionsMenu(true);
    	
        mListView = (ListView) v.findViewById(R.id.listView1);
        // Scroll changes reach onScrollStateChanged, which slides the keypad out on a touch
        // scroll.
        mListView.setOnScrollListener(this);
        
    	TopActivity top = (TopActivity)getActivity();
        actBar = top.getSupportActionBar();
        // The title display is switched off so the navigation list stands in its place in list
        // navigation mode.
        actBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
        ArrayList<MainMenu> menus = new ArrayList<MainMenu>();
        menus.add(new MainMenu(R.drawable.actionbar_history,  "履歴"));
        menus.add(new MainMenu(R.drawable.actionbar_favorite, "お気に入り"));
        menus.add(new MainMenu(R.drawable.actionbar_frequent, "よくかける"));
        menus.add(new MainMenu(R.drawable.actionbar_search,   "検索"));
        menus.add(new MainMenu(R.drawable.actionbar_dial,     "ダイヤル"));
        
        // MainMenuAdapter reads labels and icon ids by the same position, so these two arrays must
        // keep one length and the order of the MENU_ constants.
        String[] menuitems = new String[]{"履歴", "お気に入り", "よくかける", "検索", "ダイヤル"};
        MainMenuAdapter menuAdapter = new MainMenuAdapter(ctx, R.layout.main_spinner_menu,
        		menuitems, new int[]{
        	   R.drawable.actionbar_history, 
        	   R.drawable.actionbar_favorite,  
        	   R.drawable.actionbar_frequent, 
        	   R.drawable.actionbar_search, 
        	   R.drawable.actionbar_dial
        });
        // From here on navigation changes call this fragment's onNavigationItemSelected.
        actBar.setListNavigationCallbacks(menuAdapter, this);
    	
        // Handler bound to the UI thread, used only by the delete button's long press below.
        final Handler mmHandler = new Handler();
        
        ImageButton btnDel = (ImageButton) v.findViewById(R.id.deleteBtn);
        btnDel.setOnClickListener(this);
        // Long press on delete: with a number typed it clears it and reselects mCurrentType so
        // that list comes back; with nothing typed it slides the keypad out. Returning true stops
        // the normal click from also trimming a digit.
        btnDel.setOnLongClickListener(new View.OnLongClickListener() {
        	
        	@Override
        	public boolean onLongClick(View v) {
        		mmHandler.post(new Runnable() {
        			
        			@Override
        			public void run() {
		        		if (mNum.length() > 0) {
		        			mNum = "";
			                displayDialText(mNum, null);
			                actBar.setSelectedNavigationItem(mCurrentType);
		        		} 
		        		else {
		        			slideOut();
		        		}
        			}
        		});
        		return true;
        	}
		});
        ImageButton btnCall = (ImageButton) v.findViewById(R.id.callBtn);
        btnCall.setOnClickListener(this);
        
        ImageButton btnAddrBook = (ImageButton) v.findViewById(R.id.addressBtn);
        btnAddrBook.setOnClickListener(this);
        // Opens the contacts app on a long press. It returns false, so the long press is not
        // consumed and the ordinary click, which opens AddressBookBase, can still follow.
        btnAddrBook.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast toast = Toast.makeText(
						ctx,
						"電話帳の追加、編集が可能です",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/"));
        		startActivity(intent);
				return false;
			}
		});
        
        Button btnDelLong = (Button) v.findViewById(R.id.deleteBtnLong);
        btnDelLong.setOnClickListener(this);
        
        Button btn1 = (Button) v.findViewById(R.id.numBtn1);
        btn1.setOnClickListener(this);
        Button btn2 = (Button) v.findViewById(R.id.numBtn2);
        btn2.setOnClickListener(this);
        Button btn3 = (Button) v.findViewById(R.id.numBtn3);
        btn3.setOnClickListener(this);
        Button btn4 = (Button) v.findViewById(R.id.numBtn4);
        btn4.setOnClickListener(this);
        Button btn5 = (Button) v.findViewById(R.id.numBtn5);
        btn5.setOnClickListener(this);
        Button btn6 = (Button) v.findViewById(R.id.numBtn6);
        btn6.setOnClickListener(this);
        Button btn7 = (Button) v.findViewById(R.id.numBtn7);
        btn7.setOnClickListener(this);
        Button btn8 = (Button) v.findViewById(R.id.numBtn8);
        btn8.setOnClickListener(this);
        Button btn9 = (Button) v.findViewById(R.id.numBtn9);
        btn9.setOnClickListener(this);
        Button btn10 = (Button) v.findViewById(R.id.numBtn10);
        btn10.setOnClickListener(this);
        Button btn11 = (Button) v.findViewById(R.id.numBtn11);
        btn11.setOnClickListener(this);
        Button btn12 = (Button) v.findViewById(R.id.numBtn12);
        btn12.setOnClickListener(this);
        
        // Long press on 5 replaces the number with the digits of the clipboard text. Every
        // non-digit is dropped, so "+81 90-1234" becomes "81901234" and '*' or '#' are lost.
        // Returning true keeps the click from appending a 5. Only the display is updated here; no
        // contact search runs.
        btn5.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// 5 long tap and paste number
				Log.d(TAG, "Paste clip board item");
				
	            ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Application.CLIPBOARD_SERVICE);
	            CharSequence clipdata = cm.getText();
	            if (clipdata != null) {
		            char[] chars = clipdata.toString().toCharArray();
		            StringBuffer sb = new StringBuffer();
		            for (int i=0;i < chars.length;i++) {
		            	// filter paste text
		            	if (Character.isDigit(chars[i])) {
		            		sb.append(chars[i]);
		            	}
		            }
	                displayDialText(sb.toString(), null);
		        	return true;
	            } else {
	            	// An empty clipboard leaves the number as it was but still consumes the long
	            	// press.
	            	return true;
	            }
			}
		});
        

		ImageButton addBtn = (ImageButton) v.findViewById(R.id.AddButton);
		addBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// A result above zero only shows a toast; otherwise the contact insert screen
				// opens with mNum prefilled as the phone.
				if (AddressbookManager.searchContactIdByNumber(getActivity(), mNum) > 0) {
					Toast toast = Toast.makeText(
							getActivity().getApplicationContext(),
							"すでに登録されています",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				} else {
					Intent intent = new Intent(Intents.Insert.ACTION);
					intent.setType("vnd.android.cursor.item/contact");
					intent.putExtra(Intents.Insert.PHONE, mNum);
					startActivity(intent);
				}

			}
		});
		// A message either carries "refresh" true, which reselects mCurrentType, or a
		// "phoneNumber" and "displayName" to show. Both cases post the work again through a new
		// handler so it runs after the current message.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				if (data.getBoolean("refresh") ) {
					Handler uiHandler = new Handler();
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							actBar.setSelectedNavigationItem(mCurrentType);
						}
					});
				} else {
					// Set before the post, so the navigation change that follows keeps this number
					// instead of clearing it.
					phone_from_addressbook = true;
					final String phonenumber = data.getString("phoneNumber");
					final String displayName = data.getString("displayName");
					Handler uiHandler = new Handler();
					uiHandler.post(new Runnable() {
	
						@Override
						public void run() {
							displayDialText(phonenumber, displayName);
						}
					});
				}
			}
		};
		
		m_jni = JNILibrary.getInstance();
		vibrator = (Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
	    audioMng = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
	    
	    // Key tones use the ring stream, or the voice-call stream when a wired headset is plugged
	    // in; the choice is made once per view, and the generator is released in onDestroyView.
	    int streamType = AudioManager.STREAM_RING;
	    if (audioMng.isWiredHeadsetOn()) streamType = AudioManager.STREAM_VOICE_CALL;
	    tone = new ToneGenerator(streamType, ToneGenerator.MAX_VOLUME);
	    
		mRefresher = new RefresherReceiver();
		mFreeNumber = new FreeNumberReceiver();
		
		return v;
	}

    /**
     * Every click first gives a 30 ms vibration on a new thread when the key-vibe preference
     * (default true) is on, even for non-digit buttons. Digit, delete and unknown ids leave
     * is_number_button true, which redisplays mNum, runs the contact search and updates the call
     * button.
     */
    @Override
    public void onClick(View v) {
    	
    	boolean is_number_button = true;
    	SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
    	boolean isKeyVibe = sp.getBoolean(
                getActivity().getString(R.string.keyKeyVibe),
                true);
    	if (isKeyVibe) {
	    	// スレッドを使ってバイブレータをON
	    	(new Thread(new Runnable() {
	    	public void run() {
	    	    	// バイブレータON/OFF
	    	    	vibrator.vibrate(30);
	    	}})).start();
    	}
    		
        switch (v.getId()) {
            // Digit keys append and beep. numBtn10 adds '*', numBtn11 adds '0', and numBtn12 adds
            // '#' without a beep.
            case R.id.numBtn1:
                mNum = mNum + "1";
                toneFeedBack();
                break;

            case R.id.numBtn2:
            	mNum = mNum + "2";
                toneFeedBack();
            	break;
                
            case R.id.numBtn3:
            	mNum = mNum + "3";
                toneFeedBack();
            	break;
                
            case R.id.numBtn4:
            	mNum = mNum + "4";
                toneFeedBack();
            	break;
                
            case R.id.numBtn5:
            	mNum = mNum + "5";
                toneFeedBack();
            	break;
                
            case R.id.numBtn6:
            	mNum = mNum + "6";
                toneFeedBack();
            	break;
                
            case R.id.numBtn7:
            	mNum = mNum + "7";
                toneFeedBack();
            	break;
                
            case R.id.numBtn8:
            	mNum = mNum + "8";
                toneFeedBack();
            	break;
                
            case R.id.numBtn9:
            	mNum = mNum + "9";
                toneFeedBack();
            	break;
                
            case R.id.numBtn10:
            	mNum = mNum + "*";
                toneFeedBack();
            	break;
                
            case R.id.numBtn11:
            	mNum = mNum + "0";
                toneFeedBack();
            	break;
                
            case R.id.numBtn12:
            	mNum = mNum + "#";
            	break;
                
            // Opens AddressBookBase with the current list type; no redisplay or search follows.
            case R.id.addressBtn:
            	is_number_button = false;
            	Intent intent = new Intent(ctx, AddressBookBase.class);
                intent.putExtra("type", mCurrentType);
                startActivity(intent);
                break;
    			
            case R.id.callBtn:
            	is_number_button = false;
            	// The typed number goes to onIPPhoneClick, which checks it and starts the dialing
            	// screen.
            	onIPPhoneClick(mNum);
            	break;
            	
            case R.id.deleteBtn:
            	// With the keypad out, delete only brings it back and returns before any trimming.
            	if (!isIn) {
            		slideIn();
            		return;
            	} else {
	            	// With nothing to delete, the keypad is slid away instead.
	            	if (mNum.length() == 0) {
	            		slideOut();
	            		return;
	            	}
	
	        		boolean lastNum = true;
	        		// Drops the last character; "0901" becomes "090".
	        		mNum = mNum.substring(0, mNum.length() - 1);
	        		
	        		// 検索対象外の長さ（１文字）になったらリストを消す
	        		if (mNum.length() == 1) {
	        			// searchAddrBook queries only for two or more characters, so at one
	        			// character the old result list would stay; it is removed here.
	        			mListView.setAdapter(null);
	        		}
	        		
	        		// Posting makes this reselection run after searchAddrBook, called below, has
	        		// switched the navigation to the dial pad, so the list of mCurrentType ends up
	        		// on screen.
	        		if (mNum.length() == 0 && lastNum == true) {
	        			Handler uiHandler = new Handler();
	        			uiHandler.post(new Runnable() {
	        				public void run(){
	        					actBar.setSelectedNavigationItem(mCurrentType);
	        				}
	        				});
	        				
	        		} 
            	}
            	break;
            	
            case R.id.deleteBtnLong:
            	is_number_button = false;
            	slideIn();
            	break;
				
            default:
            	break;
        }
        // Display and search run under the activity's monitor, the same lock onPostExecute holds
        // while it installs a search adapter on the list.
        if (is_number_button) {
	        synchronized (getActivity()) {
		        displayDialText(mNum, null);
		        searchAddrBook(mNum);
	        }
	        setCallButtonFlip();
        }
    }
    
    /**
     * Used for phone-number search results: tapping a row puts that row's number and name into the
     * dial text.
     */
    public void setNumberSearchListener() {
    	mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ContactsListAdapter adapter = ((ContactsListAdapter)parent.getAdapter());
	            displayDialText(adapter.getNumber(position), adapter.getName(position));
			}
    	});
    }

    /**
     * Selects the dial pad entry, then for numbers of two or more characters starts a LIKE search
     * on phone rows; "09" becomes the argument "%09%". makeAdapter then narrows the rows to
     * trimmed numbers containing mNum.
     */
    public void searchAddrBook(String number) {
		actBar.setSelectedNavigationItem(MENU_DIALPAD);
		
        if (number.length() >= 2){
        	String selection = "data1 LIKE ? AND " +
                "mimetype== 'vnd.android.cursor.item/phone_v2'";

        	startQuery(selection, new String[] { "%" + number + "%" }, TYPE_SRCH_ALL);
        	setNumberSearchListener();
        }
    }
    
    /**
     * Shared entry for putting a number on screen. It first brings the keypad back, ignores
     * "anonymous" in any letter case and the second fixed marker, stores the number in mNum, fills
     * the number and name views, switches the delete icon and finally updates the call button
     * flip.
     */
    public void displayDialText(String number, String person) {
        slideReset();
    	if (number.toLowerCase().equals("anonymous") ||
    			number.equals("非通知")) {
    		// not set any data
    		
    	} else {
	    	// From here the given number replaces whatever was typed.
	    	mNum = number;
	        LinearLayout numberLayout = (LinearLayout)baseView.findViewById(R.id.callNumberBase);
	        final TextView numView = (TextView)baseView.findViewById(R.id.CallNumber);
	        // long click copies the number to the clipboard
	        numView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
		            ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Application.CLIPBOARD_SERVICE);
		            cm.setText(numView.getText());
                	Toast toast = Toast.makeText(
                			ctx,
                			"電話番号をクリップボードにコピーしました",
                			Toast.LENGTH_LONG);
                	toast.setGravity(Gravity.CENTER, 0, 0);
                	toast.show();
					return false;
				}
			});
			
	        TextView personView = (TextView)baseView.findViewById(R.id.CallPerson);
	        if (mNum.length() > 0) {
	        	
	            numberLayout.setVisibility(View.VISIBLE);
	            numView.setText(mNum);
	            // The name line is hidden when no name is given or the name equals the number
	            // itself.
	            if (person == null || person.equals(number)) {
	                personView.setVisibility(View.GONE);
	                personView.setText("");
	            } else {
	                personView.setVisibility(View.VISIBLE);
	                personView.setText(person);
	        	}
	
		        // The delete icon is changed only while the keypad is in; while it is out the long
		        // delete button is shown instead.
		        if (isIn) {
			        ImageButton delBtn = (ImageButton)baseView.findViewById(R.id.deleteBtn);
			        delBtn.setImageResource(R.drawable.del_button_style);
		        }
	        } else {
	            // An empty number hides the number and name lines and, with the keypad in, puts
	            // the keypad icon on the delete button.
	            numberLayout.setVisibility(View.GONE);
	            personView.setVisibility(View.GONE);
	        	
	            ImageButton delBtn = (ImageButton)baseView.findViewById(R.id.deleteBtn);
	            if (isIn) {
	            	delBtn.setImageResource(R.drawable.keypad_button_style);
	            }
        	}
	        setCallButtonFlip();
    	}
    }
    
    /**
     * Checks run in this order: the native library must be initialized and registered, the number
     * must not be empty, the phone must not be off-hook or ringing, then codec codes and blocked
     * patterns are handled; only a number that passes all of these starts DialingFragment for a
     * result with a tel: URI.
     */
    public void onIPPhoneClick(final String number) {
		if (m_jni.isInitialized() && m_jni.getRegister()) {
			Intent intent = new Intent(getActivity(), DialingFragment.class);
			intent.putExtra("TYPE", "dialing");
		    
			if (number.isEmpty()) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),
						"番号を入力してください", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
			} else { 
				TelephonyManager telman = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				int state = telman.getCallState();
				// A cellular call that is off-hook or ringing blocks dialing with a toast.
				if (state != TelephonyManager.CALL_STATE_OFFHOOK
						&& state != TelephonyManager.CALL_STATE_RINGING) {
					SharedPreferences sp =
			                PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor edit = sp.edit();
				    
					// These exact codes only write a codec preference value, commit it and show a
					// toast; no call is made and the method returns.
					if (number.equals("#*729")) {
						// G729
				        edit.putString(
				                getActivity().getString(R.string.keyCodec),
				                "2");
				        edit.commit();
				        
			            Toast toast = Toast.makeText(
			           			getActivity().getApplicationContext(),
			           			"G729に設定しました、再起動が必要です(ptime=60)",
			           			Toast.LENGTH_LONG);
			           	toast.setGravity(Gravity.CENTER, 0, 0);
			           	toast.show();
			            return;
					} else if (number.equals("#*476")) {
						// GSM
				        edit.putString(
				                getActivity().getString(R.string.keyCodec),
				                "1");
				        edit.commit();
				        
			            Toast toast = Toast.makeText(
			           			getActivity().getApplicationContext(),
			           			"GSMに設定しました、再起動が必要です(ptime=60)",
			           			Toast.LENGTH_LONG);
			           	toast.setGravity(Gravity.CENTER, 0, 0);
			           	toast.show();
						return;
					} else if (number.equals("#*4522")) {
						// iLBC
				        edit.putString(
				                getActivity().getString(R.string.keyCodec),
				                "3");
				        edit.commit();
				        
			            Toast toast = Toast.makeText(
			           			getActivity().getApplicationContext(),
			           			"iLBCに設定しました、再起動が必要です(ptime=30)",
			           			Toast.LENGTH_LONG);
			           	toast.setGravity(Gravity.CENTER, 0, 0);
			           	toast.show();
			           	return;
					} else 
					
					if (number.matches("^(186|184|)([0-9]{3})$") || 
							number.matches("^(186|184|)(0037|0120|0570|0800)[0-9]*$")) {
						// not use services
			            Toast toast = Toast.makeText(
								ctx,
			           			"この番号へは発信できません",
			           			Toast.LENGTH_SHORT);
			           	toast.setGravity(Gravity.CENTER, 0, 0);
			           	toast.show();
			           	return;
					}
					
				    // Reached only by numbers that are no codec code and match neither blocked
				    // pattern: an optional 186 or 184 prefix followed by exactly three digits
				    // ("123", "184123"), or that prefix followed by 0037, 0120, 0570 or 0800 and
				    // any digits ("1860120555").
				    intent.setData(Uri.parse("tel:" + number));

					startActivityForResult(intent, 5963);
					
				} else {
					Toast toast = Toast.makeText(getActivity().getApplicationContext(),
							"通話中のため発信できません", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
				}
			}
		} else {
			// Not initialized takes priority over not registered when both fail.
			int msgid = R.string.errorSTillInit;
			if (m_jni.isInitialized() == false) {
				msgid = R.string.errorSTillInit;
			} else if (m_jni.getRegister() == false) {
				msgid = R.string.errorUnregist;
			}
			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
					msgid, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
			// Clearing the number and reselecting mCurrentType puts the last list back after the
			// error toast.
			displayDialText("", null);
			actBar.setSelectedNavigationItem(mCurrentType);
		}
	}

	/**
	 * Cancels the running search task and starts a new one, which reads mNum when it is
	 * constructed. Must run on the UI thread because an AsyncTask is executed here.
	 */
	private void startQuery(String selection, String[] selectionArgs, int srch_type) {
		Log.i(TAG, CLASS + ":startQuery()");
		if (mBackgroundLoading != null) {
			mBackgroundLoading.cancel(true);
		}
		mBackgroundLoading = new BackgroundLoading(getActivity(), selection, selectionArgs, false, srch_type);
		mBackgroundLoading.execute();
	}

	/**
	 * Runs on the background thread: closes the previous cursor, queries the data rows, and builds
	 * the adapter from the new cursor. Ordering by display_name then contact_id keeps every row of
	 * one contact next to each other, which the favourites grouping in makeAdapter depends on.
	 */
	private ContactsListAdapter setAdapter(String selection, String[] selectionArgs, int srch_type) {
		Log.i(TAG, CLASS + ":setAdapter()");
		closeCursor();
		Uri uri = Data.CONTENT_URI;
					String[] projection = new String[] {
		            		Data._ID,
		                    Data.CONTACT_ID,
		                    Data.DISPLAY_NAME,
		                    Data.PHOTO_ID,
		                    "account_type",
		                    "data7",
		                    "data9",
		                    Data.STARRED,
		                    Data.DATA1,
		                    Data.DATA2
		            };
					
					c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, "display_name, contact_id COLLATE LOCALIZED ASC");
		
				LogUtil.d(TAG, "mNum=>"+ mNum);
				
	            ContactsListAdapter adapter = makeAdapter(srch_type);
			return adapter;
	}
			
	/**
	 * Builds a new adapter from the cursor already open; the selection arguments are ignored, and
	 * only the current mNum filter in makeAdapter differs from the last run.
	 */
	private ContactsListAdapter setAdapterRetry(String selection, String[] selectionArgs, int srch_type) {
            ContactsListAdapter adapter = makeAdapter(srch_type);
			return adapter;
	}
			
	/**
	 * Walks every row of c from the first. Favourites mode keeps only starred rows and merges
	 * consecutive rows of one contact into one entry; the other two modes add one entry per row
	 * whose trimmed number contains mNum, so a contact with two matching numbers appears twice. An
	 * empty cursor gives an empty adapter.
	 */
	private ContactsListAdapter makeAdapter(int srch_type) {
		
            ContactsListAdapter adapter = new ContactsListAdapter(ctx, mNum, srch_type);
			
			if (c.moveToFirst()) {
				// counter counts entries added in favourites mode, so counter - 1 is the index of
				// the last added entry; id is the contact id of that entry, -1 before the first.
				int counter = 0;
				int id = -1;
				do {
	                int contactIdIndex = c.getColumnIndexOrThrow(Data.CONTACT_ID);
	                int starredIndex = c.getColumnIndexOrThrow(Data.STARRED);
	                int contactId = c.getInt(contactIdIndex);
	                boolean starred;
	                // The STARRED column holds 1 for a starred contact.
	                if(c.getInt(starredIndex) == 1) {
	                	starred = true;
	                }else {
	                	starred = false;
	                }
	                // starredのみ検索
	                if(srch_type == TYPE_SRCH_STARRED && starred){
	                    // A new contact id starts an entry; later rows of the contact just added
	                    // go to the else branch. For a starred contact with rows "090-1111" and
	                    // "03-2222" and an empty mNum, the first row creates the entry and the
	                    // second raises numOfPhone to 2 and adds a second phone, which makes a tap
	                    // open the number chooser.
	                    if (id != contactId) {
		                    int nameIndex = c.getColumnIndexOrThrow(Data.DISPLAY_NAME);
		                    int photoId = c.getColumnIndexOrThrow(Data.PHOTO_ID);
		                    int firstIndex = c.getColumnIndexOrThrow("data7");
		                    int lastIndex = c.getColumnIndexOrThrow("data9");
		                    int numberIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
		                    int typeIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
		                    ContactData data = new ContactData();
		                    
		                    // 記号を除いた番号で比較
		                    String num = trimPhoneNumber(c.getString(numberIndex));    
                            // id is set only when an entry is added, so when the first row of a
                            // contact does not match mNum, its next row is tried as the entry.
                            if (num.contains(mNum) ) {
		                        id = contactId;
		                        data.setId(c.getInt(contactIdIndex));
		                        data.setName(c.getString(nameIndex));
		                        data.setPhotoId(c.getInt(photoId));
		                        data.setYomi(c.getString(lastIndex), c.getString(firstIndex));
		                        data.setNumber(trimPhoneNumber(c.getString(numberIndex)));
		                        data.setType(c.getInt(typeIndex));
		                        data.setNumOfPhone(1);
		                        PhoneAndTypeData pdata = new PhoneAndTypeData();
		                        pdata.phone_number = trimPhoneNumber(c.getString(numberIndex));
		                        pdata.phone_type = c.getInt(typeIndex);
		                        data.setPhoneList(pdata);
		                        adapter.addData(data);
		                        counter++;
		                    }
	                    } else {
	                        // The entry most recently added belongs to this contact.
	                        ContactData tmpdata = (ContactData)adapter.getItem(counter-1);
	                        int tmpnum = tmpdata.getNumOfPhone();
	                        tmpdata.setNumOfPhone(++tmpnum);
		                    int nameIndex = c.getColumnIndexOrThrow(Data.DISPLAY_NAME);
		                    int numberIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
		                    int typeIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
		                    PhoneAndTypeData pdata = new PhoneAndTypeData();
	                        pdata.phone_number = trimPhoneNumber(c.getString(numberIndex));
	                        pdata.phone_type = c.getInt(typeIndex);
	                        tmpdata.setPhoneList(pdata);
	                    }
	                    
	                }else if(srch_type == TYPE_SRCH_ALL || srch_type == TYPE_SRCH_NAME){
	                	// In these two modes id is only written, never compared. With an empty
	                	// mNum, as in name search mode where onNavigationItemSelected has cleared
	                	// it, every queried row is kept.
	                	id = contactId;
	                    int nameIndex = c.getColumnIndexOrThrow(Data.DISPLAY_NAME);
	                    int photoId = c.getColumnIndexOrThrow(Data.PHOTO_ID);
	                    int firstIndex = c.getColumnIndexOrThrow("data7");
	                    int lastIndex = c.getColumnIndexOrThrow("data9");
	                    int numberIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
	                    int typeIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
	                    ContactData data = new ContactData();
	                    
	                    // 記号を除いた番号で比較
	                    String num = trimPhoneNumber(c.getString(numberIndex));    
                        // With mNum "12", the row "+81 12" trims to "0108112", which contains "12"
                        // and is kept.
                        if (num.contains(mNum) ) {
	                        data.setId(c.getInt(contactIdIndex));
	                        data.setName(c.getString(nameIndex));
	                        data.setPhotoId(c.getInt(photoId));
	                        data.setYomi(c.getString(lastIndex), c.getString(firstIndex));
	                        data.setNumber(trimPhoneNumber(c.getString(numberIndex)));
	                        data.setType(c.getInt(typeIndex));
	                        data.setNumOfPhone(1);
	                        adapter.addData(data);
	                    }
	                }

				}while (c.moveToNext());
			}
			return adapter;
	}
	
	/**
	 * Removes hyphens and spaces and replaces "+" with "010". For example "+81 90-1234" becomes
	 * "01081901234".
	 */
	private String trimPhoneNumber(String number) {
		return number.replace("-", "").replace(" ", "").replace("+","010");
	}

	/**
	 * Nulling c matters: doInBackground treats a null cursor as a reason to query again.
	 */
	private void closeCursor() {
		if (c != null) {
			c.close();
			c = null;
		}
	}

	/**
	 * Collects the numbers of every phone row whose display name equals displayName exactly, each
	 * stored at its cursor position. The local cursor hides the field c, so the shared search
	 * cursor is untouched.
	 */
	private String[] getPhoneNumbers(String displayName) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?",
				new String[] { displayName }, null);
		c.moveToFirst();
		String[] nums = new String[c.getCount()];
		do {
			int idx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			String number = c.getString(idx);
			nums[c.getPosition()] = number;
		} while (c.moveToNext());
		
		c.close();
		return nums;
	}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * A touch scroll while the keypad is shown slides the keypad out.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && isIn) {
        	slideOut();
        }
    }

	/**
	 * Rebuilds the screen for the chosen navigation item. Unless the dial pad is chosen or a
	 * number has just arrived through mHandler, it clears mNum, hides the number line, turns the
	 * call button back, resets the delete icon and stores the item in mCurrentType. Old row
	 * listeners are removed before the switch installs the ones for the new list. Other code calls
	 * it with mCurrentType to reload the current list.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		TopActivity top = (TopActivity)getActivity();
        ActionBar actBar = top.getSupportActionBar();
        inputMethodClose();
    	if (itemPosition != MENU_DIALPAD && !phone_from_addressbook) {
        	mNum = "";
	        LinearLayout numberLayout = (LinearLayout)baseView.findViewById(R.id.callNumberBase);
	        numberLayout.setVisibility(View.GONE);
	        
        	// A flipped call button is turned back with the first half of a flip, which
        	// DisplayNextView completes; during the onResume reload the images are set directly
        	// and isFlipped is cleared.
        	if (isFlipped) {
        		if (!isOnResume) {
		        	ImageButton callBtn = (ImageButton)baseView.findViewById(R.id.callBtn);
		        	Flip3dAnimation rotation =
		                    new Flip3dAnimation(0, -90, callBtn.getWidth() / 2.0f, callBtn.getHeight() / 2.0f);
		            rotation.setDuration(125);
		            rotation.setInterpolator(new AccelerateInterpolator());
		            rotation.setAnimationListener(new DisplayNextView(callBtn));
		            callBtn.startAnimation(rotation);
        		} else {
        			// onResume
	        		ImageButton callBtn = (ImageButton)baseView.findViewById(R.id.callBtn);
	        		callBtn.setImageResource(R.drawable.call_button_grph);
	        		callBtn.setBackgroundResource(R.drawable.call_button_style);
	        		isFlipped = false;
        		}
	        }
	        
       		ImageButton delBtn = (ImageButton)baseView.findViewById(R.id.deleteBtn);
			delBtn.setImageResource(R.drawable.keypad_button_style);

	        mCurrentType = itemPosition;
        }
    	
        // The address button gets the add icon unless the new item or the stored type is the
        // favourites list; the favourites case sets its own icon below.
        if (itemPosition != MENU_STARRED && mCurrentType != MENU_STARRED) {
            ImageButton addrpick_btn = (ImageButton) baseView.findViewById(R.id.addressBtn);
        	addrpick_btn.setImageResource(R.drawable.add_button_style);
        }
        
        // The flag affects exactly one call and is cleared here whatever the item.
        phone_from_addressbook = false;
        mListView.setOnItemClickListener(null);
        mListView.setOnItemLongClickListener(null);
        switch (itemPosition) {
        	// Dial pad mode: keypad in, list empty until searchAddrBook starts a number search, no
        	// search field.
        	case MENU_DIALPAD:
        		if (!isIn) {
	        		slideIn();
	        	}
        		mListView.setAdapter(null);
        		actBar.setDisplayShowCustomEnabled(false);
        		break;
        		
	        case MENU_HISTORY:
	        	actBar.setDisplayShowCustomEnabled(false);
	        	// deleteOldItems runs before the history is read; an SQLite error there is printed
	        	// and the list still loads.
	        	try {
					CallHistoryManager.getInstance(getActivity()).deleteOldItems();
				} catch (SQLiteException e1) {
					e1.printStackTrace();
				}
	            List<CallHistoryItem> m_items = CallHistoryManager.getInstance(getActivity()).getAll();
	            HistoryArrayAdapter adapter = new HistoryArrayAdapter(top, R.layout.history_item, m_items);
            	
	            mListView.setAdapter(adapter);
	            mListView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id)
                    {
                        // A tap whose view is an ImageButton opens createActionMenu for that
                        // number; other taps put the number and name into the dial text.
                        CallHistoryItem item = (CallHistoryItem)parent.getItemAtPosition(position);
                        if (view instanceof ImageButton) {
                            LogUtil.d(TAG,"ImageButton instance!!!");
                            createActionMenu(item.getNumber());
                        } else {
                            displayDialText(item.getNumber(), item.getName());
                        }
                    }
	            });
	            
	            mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						LogUtil.d(TAG, "ItemLongClick " + position);
						CallHistoryItem item = (CallHistoryItem)parent.getItemAtPosition(position);
						// Values captured for the dialog. Each choice deletes through
						// CallHistoryManager and then reloads the current list with
						// onNavigationItemSelected(mCurrentType, 0); an exception is printed and
						// the list is left as it was.
						final int historyNumber = item.getId();
						final String targetNumber = item.getNumber();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("操作の選択");
                        String[] items = {
                        		"履歴１件削除",
                        		"この電話番号の履歴を全部削除",
                        		"履歴全削除"
                        };
                        builder.setItems(items, new DialogInterface.OnClickListener() {
		                           @Override
		                           public void onClick(DialogInterface dialog, int which) {
		                              if (which == 0) {	// history delete
		                            	  // Only a positive history id is deleted; for other ids
		                            	  // the single-delete choice does nothing.
		                            	  if(historyNumber > 0){
		                            		  List<Integer> list = new ArrayList<Integer>();
		                            		  list.add(historyNumber);
		                            		  try {
		  										CallHistoryManager.getInstance(ctx).deleteTargetHistory(list);
		  										onNavigationItemSelected(mCurrentType, 0);
		  									} catch (Exception e) {
		  										e.printStackTrace();
		  									}
		                            	  }
		                              } else if (which == 1) { // this number's history delete
		                            	  try {
		  									CallHistoryManager.getInstance(ctx).deleteTargetNumber(targetNumber);
		  									onNavigationItemSelected(mCurrentType, 0);
		  								} catch (Exception e) {
		  									e.printStackTrace();
		  								}
		                              } else if (which == 2) { // all history delete
		                            	  try {
		  									CallHistoryManager.getInstance(ctx).deleteAllItems();
		  									onNavigationItemSelected(mCurrentType, 0);
		  								} catch (Exception e) {
		  									e.printStackTrace();
		  								}
		                              }
		                           }
                        });
                        builder.create().show();
						return true;
					}
                
                });
	            
	            break;
        	
        	case MENU_STARRED:
	            actBar.setDisplayShowCustomEnabled(false);
	            // Get all contacts
	            String selection = "mimetype== 'vnd.android.cursor.item/phone_v2'";
	            startQuery(selection, null, TYPE_SRCH_STARRED);
	            
	            ImageButton addrpick_btn = (ImageButton) baseView.findViewById(R.id.addressBtn);                          
	            addrpick_btn.setImageResource(R.drawable.add_starred_style);
	            
                mListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
											View view,
											int position,
											long id) {
						ContactsListAdapter adapter = ((ContactsListAdapter)parent.getAdapter());
						// A contact with more than one number opens a chooser listing type name
						// and number; the chosen number goes to the dial text with the contact's
						// name. A single number goes straight to the dial text.
						if (adapter.getNumOfPhone(position) != 1) {
							final String currentSelection = adapter.getName(position);

							final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("通話先選択");
							ArrayList<String> phoneList = new ArrayList<String>();
							final ArrayList<PhoneAndTypeData> plist= adapter.getPhoneList(position);
							for (int i=0; i<plist.size(); i++) {
								PhoneAndTypeData pdata = plist.get(i);
								phoneList.add(ContactsListAdapter.getNameOfType(pdata.phone_type)+":"+pdata.phone_number);
							}
							builder.setItems(phoneList.toArray(new CharSequence[phoneList.size()]), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PhoneAndTypeData pdata = plist.get(which);
									displayDialText(pdata.phone_number, currentSelection);
								}
							});
							builder.create().show();
							return;
						}
						displayDialText(adapter.getNumber(position), adapter.getName(position));
					}
				});
                
                mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						LogUtil.d(TAG, "Starred item long click");

						final ContactsListAdapter adapter = ((ContactsListAdapter)parent.getAdapter());
						// Contact id of the entry; the only dialog choice writes STARRED false for
						// that contact and then posts a reload so the favourites list is rebuilt
						// without it.
						final int selectedId = adapter.getId(position);

						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("操作の選択");
						String[] items = {
                				"お気に入りからの削除"
                		};
                		builder.setItems(items, new DialogInterface.OnClickListener() {
										   @Override
				                           public void onClick(DialogInterface dialog, int which) {
				                              if (which == 0) {
				                            	  LogUtil.d(TAG, "delete from STARRED list. :"+ selectedId);
				                            	  Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, selectedId);
				                            	  ContentValues values = new ContentValues(1);
				                            	  values.put(Contacts.STARRED, false);
				                            	  getActivity().getContentResolver().update(
				                            			  uri, values,
				                            	          null, null);
					
				                        		Handler uiHandler = new Handler();
				                        		uiHandler.post(new Runnable() {
				
				                        			@Override
				                        			public void run() {
				                        				onNavigationItemSelected(mCurrentType, 0);
				                        			}
				                        		});
				                              }
				                           }
                		});
                		builder.create().show();
                		// Returning true keeps the normal click handler from running after this
                		// long press.
                		return true;
					}
                
                });
	            break;
	            
        	case MENU_USEFUL:
                // Shows the getUseful list in the history row layout; taps behave as in history,
                // but there is no long-press menu.
                actBar.setDisplayShowCustomEnabled(false);
	            List<CallHistoryItem> useful = CallHistoryManager.getInstance(getActivity()).getUseful();
	            ListAdapter useful_adapter = new HistoryArrayAdapter(top, R.layout.history_item, useful);
	            mListView.setAdapter(useful_adapter);
            	
	            mListView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id)
                    {
                        CallHistoryItem item = (CallHistoryItem)parent.getItemAtPosition(position);
                        if (view instanceof ImageButton) {
                            createActionMenu(item.getNumber());
                        } else {
	                        displayDialText(item.getNumber(), item.getName());
                        }
                    }
	            });
	            break;
	        case MENU_SEARCH:
        		// Search mode: empty list, keypad out, and a search field as the custom action-bar
        		// view; the keyboard opens 200 ms later through mHandler after the field has asked
        		// for focus.
        		mListView.setAdapter(null);
        		slideOut();
                actBar.setCustomView(R.layout.org_actionbar_search);
                actBar.setDisplayShowCustomEnabled(true);
                
                // The root of org_actionbar_search must be an EditText for this cast and for
                // inputMethodOpen and inputMethodClose.
                final EditText mSearch = (EditText) actBar.getCustomView();
                mSearch.setHint("Search");
                mSearch.requestFocus();
                
                mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						inputMethodOpen();
					}
				}, 200);

                // Every text change starts or replaces a contact search.
                mSearch.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						LogUtil.d("HistoryFragment", "input Text is :"+ s.toString());
						String searchText = s.toString();
						// Empty text shows mAllAdapter again when it exists; without it the empty
						// text falls to the query below with "%%".
						if (searchText.equals("") && mAllAdapter != null) {
							mBackgroundLoading.cancel(true);
							mListView.setAdapter(mAllAdapter);
						} else {
							// input text search
							String likeText = "%" + searchText + "%";
							// The same "%text%" pattern is tested against display name, phonetic
							// name, data7 and data9, so four equal arguments are passed; typing
							// "ta" gives "%ta%" for each.
							String selection = " ( " +
								ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?" + " OR ";
									selection += 
									ContactsContract.Contacts.PHONETIC_NAME + " LIKE ?" + " OR ";
									selection +=
									Data.DATA7 + " LIKE ?" + " OR ";
									selection +=
									Data.DATA9 + " LIKE ?" + " ) AND ";
									selection +=
									"mimetype== 'vnd.android.cursor.item/phone_v2'";

							startQuery(selection, new String[] { likeText, likeText, likeText, likeText }, TYPE_SRCH_NAME);
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
	            mListView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id)
                    {
                    	// The keyboard is hidden before the chosen contact fills the dial text.
                    	inputMethodClose();
                        ContactsListAdapter adapter = ((ContactsListAdapter)parent.getAdapter());
                        displayDialText(adapter.getNumber(position), adapter.getName(position));
                    }
                });
				
	            break;
        	default:
	            break;
        }
        return false;
	}
	
	/**
	 * Shows the keypad again: call and delete buttons visible, long delete button hidden, keypad
	 * icon when the number is empty. The layout's padding is reset, it stays GONE during the
	 * upward slide, and onAnimationEnd makes it VISIBLE because isIn is now true. Returns early if
	 * the layout is not in the view.
	 */
	public void slideIn() {
    	LinearLayout layout = (LinearLayout)baseView.findViewById(R.id.ButtonLayout);
    	if (layout == null) {
    		return;
    	}
    	isIn = true;
    	LogUtil.d(TAG,"slideIn!");
        ImageButton callBtn = (ImageButton)baseView.findViewById(R.id.callBtn);
        callBtn.setVisibility(View.VISIBLE);

        ImageButton delBtn = (ImageButton)baseView.findViewById(R.id.deleteBtn);
        delBtn.setVisibility(View.VISIBLE);

        Button delBtnLong = (Button)baseView.findViewById(R.id.deleteBtnLong);
        delBtnLong.setVisibility(View.GONE);

        if (mNum.length() == 0) {
        	delBtn.setImageResource(R.drawable.keypad_button_style);
        }

        layout.setVisibility(View.GONE);
        layout.setPadding(0, 0, 0, 0);
        
    	// Slides up from one layout height below its place in 250 ms.
    	TranslateAnimation trans = new TranslateAnimation(0, 0, layout.getHeight(), 0);
    	trans.setDuration(250);
    	trans.setFillAfter(false);
    	trans.setFillBefore(true);
    	trans.setAnimationListener(this);
    	layout.startAnimation(trans);
    	
	}
	
	/**
	 * Hides the keypad: call and delete buttons gone, long delete button shown. The layout slides
	 * down by its own height, and onAnimationEnd then gives it a left padding of its width and a
	 * right padding of minus its width.
	 */
	public void slideOut() {
    	LinearLayout layout = (LinearLayout)baseView.findViewById(R.id.ButtonLayout);
    	if (layout == null) {
    		return;
    	}
    	isIn = false;

    	ImageButton delBtn = (ImageButton)baseView.findViewById(R.id.deleteBtn);
    	delBtn.setVisibility(View.GONE);
        ImageButton callBtn = (ImageButton)baseView.findViewById(R.id.callBtn);
        callBtn.setVisibility(View.GONE);
        Button delBtnLong = (Button)baseView.findViewById(R.id.deleteBtnLong);
        delBtnLong.setVisibility(View.VISIBLE);
    	
        layout.setVisibility(View.GONE);
    	TranslateAnimation trans = new TranslateAnimation(0, 0, 0, layout.getHeight());
    	trans.setDuration(250);
    	trans.setFillAfter(false);
    	trans.setFillBefore(true);
    	trans.setAnimationListener(this);
    	layout.startAnimation(trans);
	}
	
	/**
	 * Brings the keypad back only when it is out, so no extra slide starts.
	 */
	public void slideReset() {
		if (!isIn) slideIn();
	}
	
	/**
	 * Works only when the action bar has a custom view, which search mode sets; otherwise it
	 * returns at once.
	 */
	public void inputMethodClose() {
		EditText mSearch = (EditText) actBar.getCustomView();
		if (mSearch == null) return;
		InputMethodManager imm =
	    		(InputMethodManager)getActivity().getSystemService(Application.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
	}

	public void inputMethodOpen() {
		EditText mSearch = (EditText) actBar.getCustomView();
		if (mSearch == null) return;
		InputMethodManager imm =
	    		(InputMethodManager)getActivity().getSystemService(Application.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearch, 0);
	}

	/**
	 * Completes a call-button flip. It is attached to a first half that turns the button to 90 or
	 * -90 degrees; at its end it swaps the image by isFlipped, turns the button back to 0 and
	 * toggles isFlipped.
	 */
	private class DisplayNextView implements Animation.AnimationListener {
        private final ImageButton mImageButton;
        public DisplayNextView(ImageButton imgBtn) {
            mImageButton = imgBtn;
        }
        
        public void onAnimationEnd(Animation animation) {
            // A flipped button gets the normal image, turning from -90 degrees; an unflipped one
            // gets the free-call image, turning from 90 degrees.
            if (isFlipped) {
            	Flip3dAnimation rotation2 =
	                    new Flip3dAnimation(-90, 0, mImageButton.getWidth() / 2.0f, mImageButton.getHeight() / 2.0f);
	            rotation2.setDuration(125);
	            rotation2.setInterpolator(new AccelerateInterpolator());
	            mImageButton.startAnimation(rotation2);
	            mImageButton.setImageResource(R.drawable.call_button_grph);
	            mImageButton.setBackgroundResource(R.drawable.call_button_style);
	            isFlipped = false;
            } else {
	            Flip3dAnimation rotation2 =
	                    new Flip3dAnimation(90, 0, mImageButton.getWidth() / 2.0f, mImageButton.getHeight() / 2.0f);
	            rotation2.setDuration(125);
	            rotation2.setInterpolator(new AccelerateInterpolator());
	            mImageButton.startAnimation(rotation2);
	            mImageButton.setImageResource(R.drawable.call_button_grph_free);
	            mImageButton.setBackgroundResource(R.drawable.call_button_style_free);
	            isFlipped = true;
            }
        }

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
    }
    
	/**
	 * Runs one contact search off the UI thread: doInBackground builds mListAdapter, and
	 * onPostExecute puts it on the list. It reads and writes the fragment's c, mCursorNum and
	 * mAllAdapter.
	 */
	private class BackgroundLoading extends AsyncTask<String, Void, Void> {
		/**
		 * When true the built adapter is also kept in mAllAdapter for an empty search text.
		 */
		boolean mIsAllContact = false;
		Activity mActivity;
        String selection;
        String[] selectionArgs;
		ContactsListAdapter mListAdapter;
        int srch_type;
        // The number typed when the search started, read on the UI thread.
        String num = mNum;
		
		public BackgroundLoading(Activity activity, String selection, String[] selectionArgs, boolean isAllContact, int srch_type) {
			super();
			Log.i(TAG, CLASS + ":BackgroundLoading()");
			mActivity = activity;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
			mIsAllContact = isAllContact;
            this.srch_type = srch_type;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(TAG, CLASS + ":onPreExecute()");
		}
		
		@Override
		protected Void doInBackground(String... params) {
			Log.i(TAG, CLASS + ":doInBackground()");
            // For an all-number search, the cursor is re-queried when the number typed at the start
            // (num) is exactly SEARCH_NUM (2) digits long. Longer numbers reuse the existing cursor
            // and only re-filter it by num.contains(mNum) in makeAdapter.
            if (srch_type == TYPE_SRCH_ALL) {
                // Typing 0, 9, 0: "09" queries with "%09%" and sets mCursorNum to "09"; "090"
                // contains "09", so the old rows are filtered again by "090" without a query.
                if (num.length() == SEARCH_NUM) {
			        mListAdapter  = setAdapter(selection, selectionArgs, srch_type);
			        mCursorNum = num;
                } else {
	            	// No cursor of an all-number search within this number exists yet (for
	            	// example the first search was longer than two digits, or the cursor came
	            	// from a name or favourites search), so the query has to run before any retry
	            	// can reuse it.
	            	if (c == null || mCursorNum == null || !num.contains(mCursorNum)) {
				        // After a name search mCursorNum is null, so a pasted "0312" queries and
				        // stores "0312"; deleting to "031" no longer contains "0312" and queries
				        // again.
				        mListAdapter  = setAdapter(selection, selectionArgs, srch_type);
				        mCursorNum = num;
	            	} else {
						mListAdapter = setAdapterRetry(selection, selectionArgs, srch_type);
	            	}
                }
            } else {
				mListAdapter = setAdapter(selection, selectionArgs, srch_type);
				// Clearing mCursorNum keeps the next all-number search from reusing a cursor
				// opened by another kind of search.
				mCursorNum = null;
            }
			if (mIsAllContact) {
				mAllAdapter = mListAdapter;
				Log.i(TAG, CLASS + ":AllContact loading done.");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.i(TAG, CLASS + ":onPostExecute()");
			// A finishing activity gets no adapter.
			if (mActivity.isFinishing()) {
				Log.i(TAG, CLASS + ": is Finishing");
				return;
			}
			
			// The first visible position is kept and restored when the new adapter has at least
			// that many rows; with position 5 and 3 rows the selection is left alone.
			int position = mListView.getFirstVisiblePosition();
			LogUtil.d(TAG, "padding top :"+ position);
			synchronized (getActivity()) {
				mListView.setAdapter(mListAdapter);
			}
			LogUtil.d(TAG, "padding top :"+ position);
			if (mListAdapter.getCount() >= position) {
				mListView.setSelection(position);
			}
		}
	}

    /**
     * Shared end handler for slideIn and slideOut. After sliding in the layout becomes VISIBLE;
     * after sliding out it stays GONE with horizontal padding of its width, which slideIn resets
     * to zero.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    	LinearLayout layout = (LinearLayout)baseView.findViewById(R.id.ButtonLayout);
    	
    	if (layout != null) {
    		if (isIn) {
    			LogUtil.d(TAG, "ButtonLayout visibility VISIBLE");
    			layout.setVisibility(View.VISIBLE);
    		} else {
    			int width = layout.getWidth();
    			layout.setPadding(width, 0, width*-1, 0);
    		}
    	}
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onStop() {
    	super.onStop();
    	// Marks the stop so onResume reloads the list, and brings the keypad back if it is out.
    	isOnStop = true;
    	LogUtil.d(TAG, "onStop()");
    	// slide button reset
    	if (!isIn) {
    		slideIn();
    	}
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The generator is created per view in onCreateView, so it is released with the view.
    	tone.release();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	LogUtil.d(TAG, "onPause()");
		// Pairs with the registration in onResume; both receivers must have been registered there
		// before this runs.
		ctx.unregisterReceiver(mRefresher);
		ctx.unregisterReceiver(mFreeNumber);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	LogUtil.d(TAG, "onResume()");
		// Both receivers are registered on the application context for the resumed period only.
		ctx.registerReceiver(mRefresher, new IntentFilter("com.lorberex.SCREEN_REFRESH"));
		ctx.registerReceiver(mFreeNumber, new IntentFilter("com.lorberex.FREE_NUMBER"));
    	// listview再描画
    	if (isOnStop && isVisible()) {
	    	// After a stop, a visible fragment reloads its current list through a post; isOnResume
	    	// is true only for that call.
	    	LogUtil.d(TAG, "listview select refresh.");
			final Handler uiHandler = new Handler();
			uiHandler.post(new Runnable() { 
				@Override
				public void run() {
					isOnResume = true;
					onNavigationItemSelected(mCurrentType, 0);
					isOnResume = false;
				}
			});
    	}
    	isOnStop = false;
    }

    /**
     * Decides whether the call button shows the free-call look for mNum. Numbers not starting with
     * "050" turn a flipped button back. Otherwise prefixes of mNum from three characters up to the
     * whole number are looked up in freeMap, shortest first; a hit flips the button with a
     * vibration, no hit turns it back. Each change starts the first half of a flip that
     * DisplayNextView finishes.
     */
    private void setCallButtonFlip() {
        ImageButton callBtn = (ImageButton)baseView.findViewById(R.id.callBtn);
        if (!mNum.startsWith("050")) {
            if (isFlipped) {
	            Flip3dAnimation rotation =
	                    new Flip3dAnimation(0, -90, callBtn.getWidth() / 2.0f, callBtn.getHeight() / 2.0f);
	            rotation.setDuration(125);
	            rotation.setInterpolator(new AccelerateInterpolator());
	            rotation.setAnimationListener(new DisplayNextView(callBtn));
	            callBtn.startAnimation(rotation);
            }
        	
        } else {
        	boolean match = false;
        	if (mNum.length() > 0) {
        		// Prefix lengths run from 3 to mNum.length(). With "05012" in freeMap and mNum
        		// "050123", "050" and "0501" miss, "05012" hits at i = 4, and lastLength becomes
        		// 4.
        		for (int i = 2; i < mNum.length(); i++) {
        			String tmpnum = mNum.substring(0, i+1);
        			// freeMap is emptied when FreeNumberReceiver fails to parse its JSON.
        			String getstr = (String)freeMap.get(tmpnum);
        			if (getstr != null) {
        				match = true;
        				lastLength = i;
        				break;
        			}
        		}
        	}
        	if (lastLength > mNum.length()) {
        		match = false;
        	}
        	
        	if (match) {
        		// An already flipped button is left as it is, so vibration and flip happen only on
        		// the change.
        		if (!isFlipped) {
			    	SharedPreferences sp =
	                        PreferenceManager.getDefaultSharedPreferences(getActivity());
			    	boolean isKeyVibe = sp.getBoolean(
	                        getActivity().getString(R.string.keyKeyVibe),
	                        true);
			      	// The key-vibe preference defaults to true; in the pattern the first entry is
			      	// a delay, and -1 plays it once without repeating.
			      	if (isKeyVibe) {
				    	// 200ms * 3ON/OFF
				    	long []pattern = {200,200,200,200,200,200};
				    	// バイブレータON/OFF
				    	vibrator.vibrate(pattern, -1);
			      	}
		        	Flip3dAnimation rotation =
		                    new Flip3dAnimation(0, 90, callBtn.getWidth() / 2.0f, callBtn.getHeight() / 2.0f);
		            rotation.setDuration(125);
		            rotation.setInterpolator(new AccelerateInterpolator());
		            rotation.setAnimationListener(new DisplayNextView(callBtn));
		            callBtn.startAnimation(rotation);
        		}
        	} else {
	            if (isFlipped) {
		        	Flip3dAnimation rotation =
		                    new Flip3dAnimation(0, -90, callBtn.getWidth() / 2.0f, callBtn.getHeight() / 2.0f);
		            rotation.setDuration(125);
		            rotation.setInterpolator(new AccelerateInterpolator());
		            rotation.setAnimationListener(new DisplayNextView(callBtn));
		            callBtn.startAnimation(rotation);
	            }
        	}
        }
    }
    
    /**
     * Feedback dialog opened from the options menu; its send button calls sendEmailIntent.
     */
    private class FeedbackDialog extends Dialog {
		private Context context;

		public FeedbackDialog(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.feedback_dialog);
			setTitle("Feedback送信");
			Button sendButton = (Button)findViewById(R.id.sendButton);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmailIntent();
				}
			});
		}
		/**
		 * Builds a mail intent only when a previous call id is stored under keyPrevCallId; the
		 * body is a rating template followed by the Android release, device model and that call
		 * id. Without a stored id a toast is shown instead. The dialog is dismissed in both cases,
		 * and startActivity here is the enclosing fragment's method.
		 */
		public void sendEmailIntent() {
		    SharedPreferences sp =
	                PreferenceManager.getDefaultSharedPreferences(context);
			String callId = sp.getString(
	                context.getString(R.string.keyPrevCallId), null);
			if (callId != null) {
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
	        	mailIntent.setType("message/rfc822");
	        	mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
	        	mailIntent.putExtra(Intent.EXTRA_SUBJECT, "ServersMan 050 feedback");
	        	String msg = "以下基準で評価をお願い致します。\n"
						+"===========================================\n"
						+"[雑音・音飛び・遅延／音量／総合評価]\n"
						+"3…気にならない／ちょうどいい／良い\n"
						+"2…たまに気になる／大きい／ふつう\n"
						+"1…気になる／小さい／悪い\n"
						+"===========================================\n\n"
						+"雑音：1・2・3\n"
						+"音飛び：1・2・3\n"
						+"遅延：1・2・3\n"
						+"音量：1・2・3\n"
						+"総合評価：1・2・3\n\n"
						+"機種:Android("+Build.VERSION.RELEASE+":"+Build.MODEL+")\n"
						+"CallID:"+callId+"\n\n"
						+"【コメント】\n";
				mailIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(Intent.createChooser(mailIntent, "Feedback送信"));
			} else {
				Toast toast = Toast.makeText(
						context,
						"有効なコールがありませんでした。通話の後に実行できます。",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			dismiss();
		}
    }
    
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mainmenu, menu);
	}
    
	/**
	 * Any options item, whatever its id, opens the feedback dialog and reports the item handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtil.d("HistoryFragment","optionsmenu selected.."+item.getItemId());
		FeedbackDialog dialog = new FeedbackDialog(getActivity());

		dialog.show();

		return true;
	}
	
	/**
	 * Dialog for a history number with one choice, adding it to the address book. A positive
	 * contact lookup shows a toast; otherwise the insert screen opens and clearCacheData is called
	 * on the history adapter with that number. The cast to HistoryArrayAdapter holds because this
	 * menu is opened only from the history and getUseful lists, which both use that adapter.
	 */
	public void createActionMenu(final String selectedNumber) {
		TelephonyManager telMan = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String line1Number = telMan.getLine1Number();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("操作の選択");
        String[] items = {
        		"アドレス帳登録"
        };
        if (line1Number != null && !line1Number.isEmpty()) {

        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
	              if (which == 0) {
		      		if (AddressbookManager.searchContactIdByNumber(getActivity(), selectedNumber) > 0) {
	  					Toast toast = Toast.makeText(
				  			getActivity().getApplicationContext(),
				  			"すでに登録されています",
				  			Toast.LENGTH_SHORT);
				  		toast.setGravity(Gravity.CENTER, 0, 0);
				  		toast.show();
				  	} else {
						Intent intent = new Intent(Intents.Insert.ACTION);
						intent.setType("vnd.android.cursor.item/contact");
				    	intent.putExtra(Intents.Insert.PHONE, selectedNumber);
				    	startActivity(intent);
				    	HistoryArrayAdapter adapter = (HistoryArrayAdapter) mListView.getAdapter();
				    	adapter.clearCacheData(selectedNumber);
				  	}
		      	} else if (which == 1) {  // 発信             
				  	final Uri uri = Uri.parse("tel:" + selectedNumber);
				  	final Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
				  	startActivity(callIntent);
			  	}
	           }
        });
        builder.create().show();
	}
	
    /**
     * Adapter for the navigation list: getView draws the closed item with main_spinner_menu_top,
     * getDropDownView draws each open item with main_spinner_menu. Both reuse a view through its
     * ViewHolder tag and read icon and label at the same position.
     */
    private class MainMenuAdapter extends ArrayAdapter<String> {

    	private Context context;
    	private int resId;
    	private int[] icons;
    	private String[] menus;
    	private LayoutInflater inflater;
    	
    	
		public MainMenuAdapter(Context context, int resId, String[] objects, int[] icons) {
			super(context, resId, objects);
			this.context = context;
			this.resId = resId;
			this.icons = icons;
			this.menus = objects;
			this.inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		/*ドロップダウン時の描画イベントをオーバーライド*/
	    @Override    
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        
	        ViewHolder holder;
	        View v = convertView;
	        
	        if (v == null) {
			    v = inflater.inflate(R.layout.main_spinner_menu, null);
				holder = new ViewHolder();
				
				holder.icon = (ImageView) v.findViewById(R.id.menuImage);
				holder.menuitem = (TextView) v.findViewById(R.id.menuText);
				v.setTag(holder);
			} 
			else {
				holder = (ViewHolder)v.getTag();
			}
			
	        //表示する画像、テキストの設定 
	        int iconRes = this.icons[position];
	        // position indexes both parallel arrays given in onCreateView.
	        String menu = this.menus[position];
	        
			holder.icon.setImageResource(iconRes);
			holder.menuitem.setText(menu);

	        return v; 
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
	    	View v = convertView;
	        
	        if (v == null) {
			    v = inflater.inflate(R.layout.main_spinner_menu_top, null);
				holder = new ViewHolder();

				holder.icon = (ImageView) v.findViewById(R.id.menuImage);
				holder.menuitem = (TextView) v.findViewById(R.id.menuText);
				v.setTag(holder);
	        } 
	        else {
				holder = (ViewHolder)v.getTag();
	        }
			
			int iconRes = this.icons[position];
	        String menu = this.menus[position];

			holder.icon.setImageResource(iconRes);
			holder.menuitem.setText(menu);

	        return v; 
	    }
    }
    
	/**
	 * Rebuilds freeMap from the saved "FreeNumberList" JSON, using each entry's "number" as the
	 * key. Entries are added to the map, which is emptied when the JSON cannot be parsed.
	 */
	private class FreeNumberReceiver extends BroadcastReceiver {

		/**
		 * A missing saved list leaves freeMap as it was; otherwise each object's "number" is
		 * stored as both key and value, and setCallButtonFlip checks only the key.
		 */
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "FreeNumber receiverd");
	  	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
	  	    String freeString = pref.getString("FreeNumberList",null);
	    		
	  	    try {
	  	    	if (freeString != null) {
					freeArray = new JSONArray(freeString);
					for (int i=0;i<freeArray.length();i++) {
						JSONObject obj = freeArray.getJSONObject(i);
				  		freeMap.put(obj.getString("number"), obj.getString("number"));
					}
	  	    	}
	  	    } catch (JSONException e) {
		  		// After a parse error the map is emptied.
		  		freeArray = null;
		  		freeMap = new HashMap();
		  	}
	  	  
		}
	}
	
	private class RefresherReceiver extends BroadcastReceiver {

		/**
		 * Reloads the current list through mHandler, so the reload runs as a later message on that
		 * handler's thread.
		 */
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "screen RefresherReceiver receiverd");
			mHandler.post(new Runnable() {
				public void run(){
					onNavigationItemSelected(mCurrentType, 0);
				}
			});
	  	}
	}
	/**
	 * Icon resource id and title for one navigation entry.
	 */
	private class MainMenu {
		public int icon;
		public String menutitle;
		
		public  MainMenu(int icon, String title) {
			this.icon = icon;
			this.menutitle = title;
		}
    }
    
    /**
     * One phone number, already trimmed, with its type code, collected per contact in favourites
     * mode for the number chooser.
     */
    private class PhoneAndTypeData {
    	private String phone_number;
    	private int phone_type;
    }
    

    
    /**
     * Views of one navigation item kept in the item view's tag so a reused view skips
     * findViewById.
     */
    private class ViewHolder {
       
		ImageView icon;
		TextView menuitem;
    }
    
	/**
	 * The beep tone is played only in normal ringer mode and only when key sounds are on. Silent and
	 * vibrate modes play nothing.
	 */
	public void toneFeedBack() {
		// The key-sound preference defaults to true.
		SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean isKeySound = sp.getBoolean(
				getActivity().getString(R.string.keyKeySound),
                true);
		switch (audioMng.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:
        	if (isKeySound) {
        		(new Thread(new Runnable(){
        			public void run(){
         			   // The tone is started from a new thread on every key press.
         			   tone.startTone(ToneGenerator.TONE_PROP_BEEP);
        			}
            	})).start();
        	}
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
		case AudioManager.RINGER_MODE_SILENT:
		default:
			break;
		}
	}
}
