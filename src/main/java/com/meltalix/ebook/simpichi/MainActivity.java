/*
 * Runs the main screen: a header bar with a lamp that switches between online and offline modes, a
 * sliding side menu, and a tabbed ViewPager whose pages come from a JSON object holding a "tabs"
 * array. Online, the JSON comes from an HTTP GET in the inner AsyncTask, guarded by a one-shot
 * timeout timer. Offline, it is built from the top-level rows of tbl_category in the local SQLite
 * database. A recent saved-instance bundle can also supply it directly. Each source ends in
 * renderPagerMenu, which builds MyPagerAdapter from the shared json field; that adapter refills
 * tabTitles, tabsj and the side-menu tabsAdapter and may write the JSON into the cache row of
 * tbl_params. Fields such as forceOffline, fromCache, successGet and getTabRequest are shared by
 * the UI thread, worker threads and the request callbacks.
 */
package com.meltalix.ebook.simpichi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.astuetz.PagerSlidingTabStrip;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.meltalix.ebook.view.ExpandableHeightListView;

import ir.adad.Adad;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity implements PagerEvent {
	
	/**
	 * Created when the activity is constructed, so it posts to the main thread; drawableCallback
	 * uses it for drawable frames and dumpError uses it for toasts.
	 */
	private final Handler handler = new Handler();
	/**
	 * The last layered header background set by changeColor; while null, the next changeColor
	 * installs its drawable without a fade.
	 */
	private Drawable oldBackground = null;
	/**
	 * Last color given to changeColor; renderPagerMenu reuses it as the tab strip indicator color.
	 */
	private int currentColor = 0xFF666666;
	/**
	 * True while content comes from the local database. instanceApp sets it to !wifi, setOnlineEnv
	 * and setOfflineEnv overwrite it, and getItem passes it to every page fragment.
	 */
	boolean forceOffline = false;
	/**
	 * The "tabs" array of the JSON last given to MyPagerAdapter; getItem reads each page's
	 * template and tabId from it by position.
	 */
	JSONArray tabsj;
	private Cursor offlineCategories;
	/**
	 * Result of the last network check, true by default; onCreate sets it false without checking
	 * when the lamp is disabled or the default net state rules out network.
	 */
	private boolean wifi = true;
	/**
	 * The current content; setJsonFromString and onPostExecute replace it, while
	 * setJsonFromOffline either replaces it or puts a new "tabs" key into the existing object.
	 */
	JSONObject json = new JSONObject();
	TabTitleAdapter tabsAdapter;
	SQLiteDatabase db;
	DbHelper dbh;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private AlarmManagerBroadcastReceiver alarm;
	private MyPagerAdapter adapter;
	/**
	 * Set by the first back press and cleared 2 seconds later by a delayed runnable in
	 * onBackPressed.
	 */
	private boolean doubleBackToExitPressedOnce;
	View headerLogo;
	ProgressDialog loadingDialog;
	AlertDialog alertDialog;
	SlidingMenu sm;
	/**
	 * Set only by the lamp handler from getCache; while it is non-null, MyPagerAdapter does not
	 * write the JSON back to the cache row.
	 */
	private String cacheValue = null;
	/**
	 * The request currently in flight; the timeout runnable and onCancelled compare against it to
	 * tell whether a given request is still the current one.
	 */
	AsyncTask<String, Void, String> getTabRequest;
	ImageView lamp;
	ImageView searchBtn;
	/**
	 * Blinks the lamp while the pager is empty; setOnlineEnv and setOfflineEnv remove it only when
	 * json is non-empty.
	 */
	Runnable lampSwitcherRunner;
	Handler lampSwitcherHandler;
	boolean LampIsOn;
	Boolean needAjax = false;
	/**
	 * Registered only between onResume and onPause, so broadcasts sent while the activity is
	 * paused are not received.
	 */
	BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("receiver", "Got message: " + intent.getAction());
			// On a GOT_NOTIFICATION broadcast, the side menu and its tab list are rebuilt and opened.
			if (intent.getAction().equals("GOT_NOTIFICATION")) {
			    String message = intent.getStringExtra("MESSAGE");
                //and here you can grab the extra data that you sent from the service as well.
                Log.d("receiver", "Got message: " + message);
				try {
				    renderSlideMenu(MainActivity.this);
				    // Flushes pending fragment transactions before renderTabsSlide looks up the
				    // list view inside the sliding menu.
				    getSupportFragmentManager().executePendingTransactions();
				    renderTabsSlide();
				    sm.showMenu();
				} catch (Exception e) {

                    dumpError(e.getLocalizedMessage());
                    dumpError(e.getMessage());
				}
			}
		}
	};
	/**
	 * Reset when a request starts and set true only after a response parses; the timeout runnable
	 * uses it to decide whether to fail.
	 */
	private boolean successGet = false;
    /**
     * Used below JELLY_BEAN_MR1, where changeColor attaches the drawable through this callback
     * instead of setting it directly. Every invalidation sets the drawable again as the header
     * background, and scheduling is forwarded to handler.
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            headerLogo.setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            handler.postAtTime(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            handler.removeCallbacks(what);
        }
    };
    /**
     * Passed to each page fragment; true when content comes from a restored bundle, the offline
     * database or the cache row, false after a network request starts.
     */
    Boolean fromCache = false;
    /**
     * Tab titles in JSON order; MyPagerAdapter rebuilds the list and onSaveInstanceState saves it.
     */
    ArrayList<String> tabTitles = new ArrayList<String>();
    /**
     * Builds the layout and side menu and opens the database. It then takes content from the
     * bundle if it was saved recently enough, or decides the network mode and starts a load.
     * Finally it binds the header, starts the alarm and may show a one-time changes dialog.
     */
    @Override
	public void onCreate(Bundle bundle) {

        // set disable mode if ads propability not happened
        if(!Helper.showAds(this))
            Adad.setDisabled(true);

		super.onCreate(bundle);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.menu_frame);

        TextView appName = (TextView)findViewById(R.id.app_name);
        Helper.changeFont(this, appName, "entezar2");

		// Opened here and reopened lazily by the database helpers below, because onPause and
		// onStop close it.
		dbh = new DbHelper(getBaseContext());
		db = dbh.open();
		
		renderSlideMenu(this);

		// Not cancelable. Every dismissal runs renderTabsSlide, so the side-menu list refreshes
		// after each load or failure that closes it.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getResources().getString(R.string.w8));
		loadingDialog.setCancelable(false);
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				renderTabsSlide();
			}
		});	
		
		
		if(bundle != null && !bundle.getStringArrayList("tabTitles").equals(null))
			tabTitles = bundle.getStringArrayList("tabTitles");

		// Reuses the saved JSON only if it was saved less than restoreInstanceTime ms ago and is
		// longer than 5 characters. Example: saved at 1000, now 4000 and a limit of 5000 gives
		// 3000 < 5000, so it is reused; an empty object saves as "{}" (2 characters) and forces a
		// fresh load.
		if(bundle != null && (int)System.currentTimeMillis() - bundle.getInt("jsonCacheTime") < Settings.getInt(getBaseContext(), R.integer.restoreInstanceTime) && bundle.getString("json").length() > 5){
            fromCache = true;
            forceOffline = bundle.getBoolean("forceOffline");
            // Renders directly without the loading dialog; a parse failure shows the retry dialog
            // instead.
            setJsonFromString(bundle.getString("json"));
			
		}else{
			//check for lamp exist
			//if not exist meaning app is offline
			int hasLamp = Settings.getInt(getBaseContext(), R.integer.hasLamp);
			// A hasLamp value of 0 means no network use at all, so the app starts offline.
			if(hasLamp == 0){
				wifi = false;
			}else{
				//by lamp we know network state. [on | off]
				//depending on the default network state
				//we switch network access to false
				int defaultNetState = Settings.getInt(getBaseContext(), R.integer.defaultNetState);
				// Only default states 0 and 2 lead to a real network check; any other value starts
				// offline.
				if(defaultNetState != 0 && defaultNetState != 2){
					wifi = false;
				}else{
					//test network access
					setNetWorkAccess();
				}
			}

			//if network avilable and get json file
			//we save that file for next use in case we havent't netwrok access
			instanceApp();
		}
		

		// Runs after the load has started, so setSurfEnvironment sees the forceOffline value
		// already chosen by instanceApp or taken from the bundle.
		renderActionBarTitle();
		startRepeatingTimer();

        // The preferences file name includes the value of Helper.getAppVersion, so a different
        // value reads a separate file with all flags at their defaults.
        SharedPreferences settings = getSharedPreferences("SETTING" + Helper.getAppVersion(getBaseContext()), Context.MODE_PRIVATE);
        boolean showLatestChangesDialog = settings.getBoolean("showLatestChangesDialog", true);
        if(showLatestChangesDialog && !getResources().getString(R.string.disable_latestChangesContent).equals("")) {
            okDialog dialog = new okDialog(this,
                getResources().getString(R.string.latestChangesTitle),
                getResources().getString(R.string.disable_latestChangesContent),
                true,
                    null);
            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("showLatestChangesDialog", false);
                    editor.commit();
                    dialog.dismiss();
                }
            };

            dialog.setOnOkListener(okListener);
            dialog.show();
        }
	}

/**
 * Parses the string into json and renders it; on a parse error it logs and shows the retry dialog,
 * leaving json unchanged.
 */
private void setJsonFromString(String string) {
        try {
            json = new JSONObject(string);
            renderPagerMenu();
        } catch (JSONException e) {
            dumpError(e.getLocalizedMessage());
            dumpError(e.getMessage());
            failedRetrieve(this);
            e.printStackTrace();
        }
}

/**
 * Shows at most one retry dialog at a time. Yes rechecks the network and reloads through
 * instanceApp; No loads the offline categories, switches to offline mode and renders. The loading
 * dialog is dismissed first, which also refreshes the side-menu list. Exceptions, for example from
 * showing a dialog while the activity cannot show one, are only logged.
 */
private void failedRetrieve(Context context) {
        try {
            if(alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(context)
                        .create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.problemToConnect);
                alertDialog.setMessage(getResources().getString(R.string.wantToTry));
                alertDialog.setIcon(R.drawable.ic_action_user);
                alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setNetWorkAccess();
                        instanceApp();
                    }
                });
                alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // setOfflineEnv runs after the offline JSON is built; it cancels any
                        // pending request and sets forceOffline before the pager is rebuilt.
                        setJsonFromOffline();
                        setOfflineEnv();
                        renderPagerMenu();
                    }
                });
                loadingDialog.dismiss();
                alertDialog.show();
            }
        } catch (Exception e) {

            dumpError(e.getLocalizedMessage());
            dumpError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Starts a load in the mode implied by wifi. Offline builds the JSON from the database on a
     * worker thread; online starts an HTTP request with a timeout. In both cases the loading
     * dialog is shown first and closed by renderPagerMenu or failedRetrieve.
     */
    private void instanceApp() {
		try {
			loadingDialog.show();
		} catch (Exception e) {

            dumpError(e.getLocalizedMessage());
            dumpError(e.getMessage());
			e.printStackTrace();
		}

        // The network check has to run before this, because forceOffline is taken straight from
        // wifi.
        forceOffline = !wifi;

        if(forceOffline){
            fromCache = true;
            // The database query runs off the UI thread; renderPagerMenu posts its own work back
            // to the UI thread.
            new Thread( new Runnable(){
                @Override
                public void run() {
                    setJsonFromOffline();
                    renderPagerMenu();
                }
            } ).start();
        }else{
            fromCache = false;
            needAjax = true;
            renderPagerMenuOnline();
        }
	}
	
	/**
	 * Each call creates a new request, makes it the current one and arms a separate one-shot
	 * timeout for it. A late timer from an older request does nothing, because getTabRequest no
	 * longer matches that request.
	 */
	private void renderPagerMenuOnline(){
		//do request
		final getAndroidTab request = new getAndroidTab(getBaseContext());
		this.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// running is set here for this request: onCancelled of the current request clears
				// it, and doInBackground returns null while it is false.
				running = true;
				successGet = false;
	    		getTabRequest = request;
	    		// The URL is built by Helper from the "?module=root" query.
	    		getTabRequest.execute(Helper.getValidUrl(MainActivity.this, "?module=root", true));
			}
			@Override
			protected void finalize() throws Throwable {
				super.finalize();
			}
		});
		
		
		// Fires once after R.integer.timeout ms. Example: with 10000, a response still unparsed
		// after 10 seconds cancels the request and shows the retry dialog.
		new Timer().schedule(new TimerTask(){
			@Override
			public void run(){
				MainActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// This runs once the timeout has passed. If no response has been parsed by
						// then and this request is still the current one (going offline or a new
						// load replaces it), it is cancelled and the retry dialog is shown.
						// successGet is set only in onPostExecute.
						if(!successGet && getTabRequest == request)try{
							if(getTabRequest != null ){
								getTabRequest.cancel(true);
							}
							getTabRequest = null;
							loadingDialog.dismiss();
							failedRetrieve(MainActivity.this);
						} catch (Exception e) {

                            dumpError(e.getLocalizedMessage());
                            dumpError(e.getMessage());
							e.printStackTrace();
						}
					}
				});
			}
		}, Settings.getInt(getBaseContext(), R.integer.timeout));

	}
	
	/**
	 * Sets the lamp icon and header color to match forceOffline; it needs lamp, so it runs only
	 * after renderActionBarTitle has bound the views.
	 */
	private void setSurfEnvironment(){
		//set icon of lamp and env color
		if(forceOffline)
			setOfflineEnv();
		else
		    setOnlineEnv();
	}
	
	/**
	 * Switches the header to online colors and the lit lamp icon, and stops the blink runner when
	 * json has content.
	 */
	private void setOnlineEnv(){
        if(
            lampSwitcherHandler != null &&
            lampSwitcherRunner != null
            && json != null && json.length()>0){
            lampSwitcherHandler.removeCallbacks(lampSwitcherRunner);
        }
        forceOffline = false;
		lamp.setImageDrawable(getResources().getDrawable(R.drawable.switch_surf_on));
		changeColor(Settings.getInt(getBaseContext(), R.color.onlineHeaderColor));
		changeColor(Settings.getInt(getBaseContext(), R.color.onlineHeaderColor));
	}
	
	private void setOfflineEnv(){
        if(lampSwitcherHandler != null &&
                lampSwitcherRunner != null &&
                json != null && json.length()>0){
            lampSwitcherHandler.removeCallbacks(lampSwitcherRunner);
        }
		forceOffline = true;
		lamp.setImageDrawable(getResources().getDrawable(R.drawable.switch_surf));
		// Clearing the field after cancelling stops the pending timeout from treating this request
		// as current, so no retry dialog follows the switch to offline.
		if(getTabRequest != null){
			getTabRequest.cancel(true);
			getTabRequest = null;
		}
		changeColor(Settings.getInt(getBaseContext(), R.color.offlineHeaderColor));
		changeColor(Settings.getInt(getBaseContext(), R.color.offlineHeaderColor));
	}
	
	/**
	 * Returns the newest cache row's JSON if it is younger than mainCacheTime ms and has a "tabs"
	 * array; otherwise it returns null, and always null while offline. Example: key 1000,
	 * mainCacheTime 60000 and now 30000 gives 61000 > 30000, so the value is used. Because
	 * getJSONArray throws when "tabs" is missing, such a value goes to the catch and shows the
	 * retry dialog.
	 */
	private String getCache(){
		String s = null;
		if(!forceOffline ){
			if(!db.isOpen())
				db = dbh.open();
			Cursor c = db.rawQuery("select key,value from tbl_params where refrence='cache' order by key desc limit 1", null);
			// On an empty cursor moveToFirst does nothing, and the count check below skips all
			// column reads.
			c.moveToFirst();
			if(c.getCount() !=0 ){
				int curentTime = (int)System.currentTimeMillis();
				if(c.getInt(c.getColumnIndex("key"))+Settings.getInt(getBaseContext(), R.integer.mainCacheTime) > curentTime && !c.getString(c.getColumnIndex("value")).equals(null)){
					try {

						JSONObject jsonCheck = new JSONObject(c.getString(c.getColumnIndex("value")));
                        JSONArray tabs = jsonCheck.getJSONArray("tabs");
						if(tabs != null){
                            fromCache = true;
							s = c.getString(c.getColumnIndex("value"));
						}else{
							addCacheValue("");
						}
					} catch (JSONException e) {

                        dumpError(e.getLocalizedMessage());
                        dumpError(e.getMessage());
						failedRetrieve(this);
						e.printStackTrace();
					}
					
				}
			}
			c.close();
		}
		return s;
	}
	
	/**
	 * Keeps the cache in tbl_params under refrence 'cache': it inserts when no such row exists,
	 * otherwise it updates every cache row. The key is set to the current time, so getCache
	 * measures age from the last write. It does nothing while offline.
	 */
	public void addCacheValue(String value){
		if(!forceOffline){
			if(!db.isOpen())
				db = dbh.open();
			Cursor c = db.rawQuery("select key,value from tbl_params where refrence='cache' order by key desc limit 1", null);
			ContentValues values = new ContentValues();
			values.put("value", value);
			values.put("refrence", "cache");
			values.put("type", "text");
			values.put("key", System.currentTimeMillis());
			if(c.getCount() == 0)
				db.insert("tbl_params", null, values);
			else
				db.update("tbl_params", values, "refrence='cache'"  , null);
			c.close();
		}
	}
	
	/**
	 * Only updates wifi; callers decide what to do with the result.
	 */
	protected void setNetWorkAccess(){
		wifi = Helper.isNetworkAvailable(getApplicationContext());
	}
	
	public void homeHeader(View view){
		sm.showMenu();
	}
	
	
	/*
	 * Start the repeating alarm.
	 */
	public void startRepeatingTimer() {
	        // A new receiver is created on each call, replacing any earlier one held in alarm.
	        alarm = new AlarmManagerBroadcastReceiver();
	        Context context = getApplicationContext();
	        if(alarm != null){
	            alarm.SetAlarm(context);
	        }else{
	            Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
	        }

	}

	/*
	 * Cancel the repeating timer.
	 */
	public void cancelRepeatingTimer() {
	    Context context = getApplicationContext();
	    if(alarm != null){
	        alarm.CancelAlarm(context);
	    }else{
	        Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
	    }
	}

	/*
	 * Fire the alarm once.
	 */
	public void onetimeTimer() {
	    Context context = getApplicationContext();
	    if(alarm != null){
	        alarm.setOnetimeTimer(context);
	    }else{
	        Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
	    }
	}
	/**
	 * Reopens the database closed by onPause or onStop before any resumed code queries it.
	 */
	@Override
	public void onResume(){
		if(!db.isOpen())
			db = dbh.open();
        // Registered while resumed; onPause removes it.
        IntentFilter iff= new IntentFilter("GOT_NOTIFICATION");
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(mMessageReceiver, iff);
		super.onResume();
	}
	  /**
     *close database connection when stoping activity
     */
    @Override
    protected void onStop(){
    	if(db != null)
    		db.close();
    	super.onStop();
    }
    
    /**
     * clsoe databased when activity close
     */
	@Override
	public void onPause(){
		if(db != null)
			db.close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	
	/**
	 * Builds a header background from the color layered under the actionbar_bottom drawable. The
	 * first call installs it directly; later calls fade from the previous background over 200 ms.
	 * Below JELLY_BEAN_MR1 the drawable reaches the header only through drawableCallback. Below
	 * HONEYCOMB the header is left unchanged and only currentColor is updated.
	 */
	private void changeColor(int newColor) {

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	ColorDrawable colorDrawable = new ColorDrawable(newColor);
			Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
			LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });

	        if (oldBackground == null) {
	        	// Changing colors only.
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        		ld.setCallback(drawableCallback);
	        	} else {
	        		headerLogo.setBackgroundDrawable(ld);
	        	}
	        } else {
	            TransitionDrawable td = new TransitionDrawable(new Drawable[] { oldBackground, ld });
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            	td.setCallback(drawableCallback);
	            } else {
	            	headerLogo.setBackgroundDrawable(td);
	            }

	            td.startTransition(200);
	        }
	        // Kept so the next call can fade from this background.
	        oldBackground = ld;

	    }

	    currentColor = newColor;
	}
	
	
	@Override
	protected void onSaveInstanceState (Bundle outState){
		outState.putBoolean("forceOffline", forceOffline);
		outState.putString("json", json.toString());
		outState.putStringArrayList("tabTitles", tabTitles);
        outState.putInt("jsonCacheTime", (int) System.currentTimeMillis());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		renderTabsSlide();
	}
	
	/**
	 * Binds tabsAdapter to the side-menu list on the UI thread. If no tabs adapter exists yet, it
	 * only refreshes the pager adapter. The list shows tabs in reverse order, so row p selects
	 * page count - p - 1; with 3 tabs, row 0 opens page 2. The menu closes after each selection.
	 */
	protected void renderTabsSlide() {
		if(getSlidingMenu() == null)return;
		if(tabsAdapter == null){
			if(adapter != null)adapter.notifyDataSetChanged();
			return;
		}
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					final ExpandableHeightListView lv = (ExpandableHeightListView)getSlidingMenu().findViewById(R.id.slidetabListView);
					lv.setAdapter(tabsAdapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
							pager.setCurrentItem(tabsAdapter.getCount() - position - 1, true);
							toggle();
						}
					});
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} catch (Exception e) {

                    dumpError(e.getLocalizedMessage());
                    dumpError(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Does nothing unless LOG is true. Otherwise it appends the text as one line to a file on
	 * external storage and shows it in a toast posted through handler; any exception is swallowed.
	 */
	public void dumpError(final String error) {
        if(LOG){
            try {
                File myFile = new File(Environment.getExternalStorageDirectory() + "/androidweblog.txt");
                if (!myFile.exists()) {
                    myFile.createNewFile();
                }
                FileWriter fstream = new FileWriter(myFile, true);
                //Open a BufferedWriter for better performance
                BufferedWriter myOutWriter = new BufferedWriter(fstream);
                myOutWriter.write(error.toString());
                myOutWriter.newLine();
                myOutWriter.close();

                Runnable x = new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                };
                new Thread(x).start();

                Toast.makeText(getBaseContext(),
                        "Done writing SD 'mysdfile.txt'",
                        Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
            }
        }
	}

    /**
     * Builds a tabs array from the top-level categories (parent=0) in descending sort order. Each
     * entry gets an empty postList and a sort of "1", and a category id already present is skipped
     * through checkHasIndex. With no rows json becomes an empty object, which renderPagerMenu
     * shows as an empty list. Otherwise only the "tabs" key is replaced, so other keys of the
     * previous JSON remain.
     */
    private void setJsonFromOffline() {

		if(!db.isOpen())
			db = dbh.open();
		offlineCategories = db.rawQuery(
		    "select " +
			"tbl_category.title as catTitle," +
			"tbl_category.id as categoryId," +
			"tbl_category.template," +
			"tbl_category.storable as storable," +
			"tbl_category.img as catImg " +
		    " from tbl_category " +
			"where parent=0 " +
			"order by tbl_category.sort desc", null);
		if(offlineCategories.getCount() == 0){
			json = new JSONObject();
		}else{
			
			try {
                JSONArray jsonTabs = new JSONArray();
                offlineCategories.moveToFirst();
                JSONObject jsonCat;
                do{

                    String loopCatId = offlineCategories.getString(offlineCategories.getColumnIndex("categoryId"));
                    String loopCatTitle = offlineCategories.getString(offlineCategories.getColumnIndex("catTitle"));
                    String catImg = offlineCategories.getString(offlineCategories.getColumnIndex("catImg"));
                    if(checkHasIndex(jsonTabs, loopCatId) == -1){
                        jsonCat = new JSONObject();
                        jsonCat.put("tabTitle", loopCatTitle);
                        jsonCat.put("tabImg", catImg);
                        jsonCat.put("template", offlineCategories.getString(offlineCategories.getColumnIndex("template")));
                        jsonCat.put("sort", "1");
                        jsonCat.put("tabId", loopCatId);
                        jsonCat.put("postList", new JSONArray());
                        jsonTabs.put(jsonCat);
                    }
                }while(offlineCategories.moveToNext());
				json.put("tabs", new JSONObject());
				json.put("tabs", jsonTabs);
			} catch (JSONException e) {
                dumpError(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		offlineCategories.close();
	}
	public void homeBtn(View v){
		showSecondaryMenu();

	}

	/**
	 * Linear scan returning the index of the first entry whose tabId equals the id, or -1; entries
	 * without a tabId are logged and skipped.
	 */
	private Integer checkHasIndex(JSONArray jsonTabs, String loopCatId) {

        if(jsonTabs.length() != 0) {
			for (int i = 0; i < jsonTabs.length(); i++) {

				try {
					if(jsonTabs.getJSONObject(i).getString("tabId").equals(loopCatId))return i;
				} catch (JSONException e) {
                    dumpError(e.getLocalizedMessage());
                    dumpError(e.getMessage());
					e.printStackTrace();
				}
			}
			return -1;
		}else{
			return -1;
		}
	}
	
	/**
	 * Binds the header views and click handlers, then applies the current mode's look. It has to
	 * run before anything that touches lamp or headerLogo.
	 */
	public void renderActionBarTitle(){ 
		setNetWorkAccess();
		headerLogo = findViewById(R.id.homeTitleBar);
        findViewById(R.id.headerLogoTarget).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				toggle();
			}
        });
		lamp = (ImageView)findViewById(R.id.lamp);
		// The lamp's touch area stays visible only when hasLamp is exactly 1.
		if(Settings.getInt(getBaseContext(), R.integer.hasLamp) != 1){
		    findViewById(R.id.lampTarget).setVisibility(View.GONE);
		}
		searchBtn = (ImageView)findViewById(R.id.searchBtn);

		// Four cases follow from wifi and forceOffline. With network and online, it goes offline.
		// With network and offline, it goes online using the cache or a new request. Without
		// network and offline, it only shows a toast. Without network and online, it goes offline,
		// building the JSON on the UI thread.
		lamp.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setNetWorkAccess();
				if(wifi && !forceOffline){
					setOfflineEnv();
					loadingDialog.show();
					new Thread(new Runnable(){
						@Override
						public void run() {
                            setJsonFromOffline();
                            renderPagerMenu();
						}
					}).start();
					
				}else{
					if(wifi && forceOffline){
						loadingDialog.show();
						
						setOnlineEnv();
						
						new Thread(new Runnable(){
							@Override
							public void run() {
								// Runs on a worker thread because getCache queries the database.
								cacheValue = getCache();
                                if(cacheValue != null && !cacheValue.equals(null)){
                                    fromCache = true;
									setJsonFromString(cacheValue);
                                } else{
                                    fromCache = false;
									renderPagerMenuOnline();
								}
							}
						}).start();
					}else{
						if(!wifi && forceOffline){
							Toast t = Toast.makeText(getApplicationContext(), R.string.toSeeNeedNet, Toast.LENGTH_SHORT);
					  		t.show();
						}else{
							if(!wifi && !forceOffline){
									loadingDialog.show();
									
									setOfflineEnv();
									
									setJsonFromOffline();
									renderPagerMenu();
							}
						}
					}
				}
				
			}
		});
		searchBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});
		
		setSurfEnvironment();
	}

	/**
	 * Rebuilds the tab strip and pager on the UI thread from json. With tabs it creates a new
	 * MyPagerAdapter, with side effects on tabTitles, tabsAdapter and the cache. Without tabs it
	 * clears the pager and starts the lamp blink. It always ends by dismissing the loading dialog,
	 * which refreshes the side menu.
	 */
	public void renderPagerMenu() {
		
		
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
				adapter = null;
				pager = null;
				pager = (ViewPager) findViewById(R.id.pager);
				// A JSON without tabs leaves the pager without an adapter. The lamp then blinks
				// every 500 ms until an adapter with pages appears or an environment switch removes
				// the runner.
				if(json == null || json.optJSONArray("tabs") == null || json.optJSONArray("tabs").length() == 0){
					Toast.makeText(MainActivity.this, R.string.emptyList, Toast.LENGTH_LONG).show();
			    	// Starting from the current mode makes the first tick show the opposite icon.
			    	LampIsOn = !forceOffline;
			    	lampSwitcherHandler = new Handler();
			    	// blink the lamp until the pager has content
			    	lampSwitcherRunner = new Runnable(){
						@Override
						public void run() {
                            if(adapter != null && adapter.getCount()>0){
                                lampSwitcherHandler.removeCallbacks(lampSwitcherRunner);
                                lampSwitcherHandler = null;
                                return;
                            }
                            if(LampIsOn){
								lamp.setImageDrawable(getResources().getDrawable(R.drawable.switch_surf));
							}else{
								lamp.setImageDrawable(getResources().getDrawable(R.drawable.switch_surf_on));
							}
							LampIsOn = !LampIsOn;
							lampSwitcherHandler.postDelayed(this, 500);
						}
                
		    		};
		    		lampSwitcherHandler.postDelayed(lampSwitcherRunner, 0);
		    		pager.setAdapter(null);
		    		tabs.setVisibility(PagerSlidingTabStrip.INVISIBLE);
		    		tabsAdapter = null;
		    	}else{
		    		// Constructing the adapter also rebuilds tabTitles, tabsj and tabsAdapter, and
		    		// may write json to the cache.
		    		adapter = new MyPagerAdapter(getSupportFragmentManager(), json);
		    		tabs.setVisibility(PagerSlidingTabStrip.VISIBLE);

		            try {
                        // A single tab hides the strip entirely.
                        if(json.getJSONArray("tabs").length() == 1)
                        	tabs.setVisibility(PagerSlidingTabStrip.GONE);
                    }catch (JSONException e){
                        dumpError(e.getLocalizedMessage());
                        dumpError(e.getMessage());
                        e.printStackTrace();
                    }
		    		pager.setAdapter(adapter);
		    		// Keeps every page alive, so switching tabs never recreates a fragment.
		    		pager.setOffscreenPageLimit(adapter.getCount());

		    		// Opens on the last page, which matches row 0 of the reversed side-menu list.
		    		pager.setCurrentItem(adapter.getCount() - 1);
		    		adapter.notifyDataSetChanged();
		    		// Converts 4 dp to pixels; at a density of 2 this gives 8.
		    		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
							.getDisplayMetrics());
		    		pager.setPageMargin(pageMargin);
		    		tabs.setViewPager(pager);
		    		tabs.notifyDataSetChanged();
		    		tabs.setIndicatorColor(currentColor);
		    	}
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {

                    dumpError(e.getLocalizedMessage());
                    dumpError(e.getMessage());
					e.printStackTrace();
				}
			}
		});
		
	}

	/**
	 * Pages follow JSON order, and each page becomes a new PostList fragment carrying its tab's
	 * JSON and the current mode flags.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		public String TITLES[];
		SherlockFragment fragment;

		public MyPagerAdapter(FragmentManager fm, JSONObject json) {
			super(fm);
			 // Replaces the activity's list, so the titles saved in onSaveInstanceState always
			 // match the latest adapter.
			 tabTitles = new ArrayList<String>();
			
			try {
				if(json.length() > 0){
					// store json only when it was not taken from cache
					if(cacheValue == null || cacheValue.equals(null))
                        addCacheValue(json.toString());
					tabsj = json.getJSONArray("tabs");
					tabsAdapter = new TabTitleAdapter(MainActivity.this);
					final int l = tabsj.length();
					for(int i = 0; i < l; i++){
						tabTitles.add(tabsj.getJSONObject(i).getString("tabTitle"));
						String img = "";
                        try{
                            // Reads from the mirrored index l - i - 1 to fill the side list in
                            // reverse; a tab without tabImg keeps an empty image string.
                            img = tabsj.getJSONObject(l - i - 1).getString("tabImg");
                        }catch(Exception ignored){

                        }
						tabsAdapter.add(new TabTitleItem(tabsj.getJSONObject(l - i - 1).getString("tabTitle"), img));
					}
					// TITLES is assigned only for a non-empty json; renderPagerMenu creates this
					// adapter only when "tabs" is non-empty.
					TITLES = new String[tabTitles.size()];
					TITLES = tabTitles.toArray(TITLES);
				}
			} catch (JSONException e) {
                dumpError(e.getLocalizedMessage());
                dumpError(e.getMessage());
				e.printStackTrace();
			}
			notifyDataSetChanged();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		/**
		 * Creates a new fragment per call and stores it in the fragment field. The template
		 * defaults to 1 when missing or not an int, while a missing tabId throws and leaves the
		 * later arguments unset. totalItems is read from the activity's adapter field.
		 */
		@Override
		public Fragment getItem(int position) {
			fragment = new PostList();
            Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			try {

                int template = 1;
                try{
                    template = tabsj.getJSONObject(position).getInt("template");
                }catch(Exception ignored){

                }
                bundle.putInt("template", template);
				bundle.putInt("tabId", tabsj.getJSONObject(position)
						.getInt("tabId"));
				bundle.putString("jsonTab", json.getJSONArray("tabs")
						.getJSONObject(position).toString());
				bundle.putBoolean("fromCache", fromCache);
				bundle.putBoolean("forceOffline", forceOffline);
				bundle.putInt("position", position);
				bundle.putInt("totalItems", adapter.getCount());
			} catch (JSONException e) {

                dumpError(e.getLocalizedMessage());
                dumpError(e.getMessage());
				e.printStackTrace();
			}
			fragment.setArguments(bundle);
			return fragment;
		}
	}

    /**
     * Read by doInBackground on a worker thread and written on the UI thread, hence volatile.
     */
    private volatile boolean running = true;

    /**
     * Turns dumpError's file and toast output on; false by default.
     */
    boolean LOG = false;
    
    /**
     * Fetches the root JSON. doInBackground returns the body, and onPostExecute parses it on the
     * UI thread and renders it or shows the retry dialog.
     */
    public class getAndroidTab extends AsyncTask<String, Void, String> {
		
		Context context;
        public getAndroidTab(Context baseContext) {
			context = baseContext;
		}
		
		
		
		@Override
        protected void onCancelled() {
            // Only the current request clears running; a newer one keeps it.
            if (getTabRequest == this)
                running = false;
        }

        /**
         * Returns "" when the request throws. onPostExecute then fails to parse "" and shows the
         * retry dialog, just as for any other invalid body.
         */
        public String GET(String url) {
            InputStream inputStream = null;
            String result = "";
            try {

                // create HttpClient
                HttpClient httpclient = new DefaultHttpClient();

                // make GET request to the given URL
                HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

                // receive response as inputStream
                inputStream = httpResponse.getEntity().getContent();

                // convert inputstream to string
                if (inputStream != null)
                    result = convertInputStreamToString(inputStream);
                else
                    result = "Did not work!";

            } catch (Exception e) {
                e.printStackTrace();
                dumpError(e.getLocalizedMessage());
                dumpError(e.getMessage());
            }

            return result;
        }

        /**
         * readLine drops the line breaks and the lines are joined with no separator, which leaves
         * JSON content valid.
         */
        private String convertInputStreamToString(InputStream inputStream) throws IOException{
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
            String line = "";
            String result = "";
            while((line = bufferedReader.readLine()) != null)
                result += line;

            inputStream.close();
            return result;

        }

        @Override
        protected String doInBackground(String... urls) {
        	// Returning null makes onPostExecute show the retry dialog.
        	if(!running)return null;
            return GET(urls[0]);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
			// null comes only from doInBackground when running is false.
			if(result == null){
				failedRetrieve(MainActivity.this);
			}else{
				try {

					json = new JSONObject(result);
					successGet = true;
					renderPagerMenu();
				} catch (JSONException e) {
                    dumpError(e.getLocalizedMessage());
                    dumpError(e.getMessage());
					failedRetrieve(MainActivity.this);
					e.printStackTrace();
				}
			}
        }
    }
	/**
	 * The hardware menu key toggles the sliding menu instead of opening an options menu.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggle();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	/**
	 * Keeps the menu returned by Helper in sm, which homeHeader and the notification receiver
	 * open.
	 */
	public void renderSlideMenu(SlidingFragmentActivity sfa){
		sm = Helper.renderSlideMenu(sfa);
	}
	
	@Override
	public void onBackPressed() {

	    if (doubleBackToExitPressedOnce) {
	        super.onBackPressed();
	    }else{
	        this.doubleBackToExitPressedOnce = true;
            SharedPreferences settings = getSharedPreferences("SETTING" + Helper.getAppVersion(getBaseContext()), Context.MODE_PRIVATE);
            boolean showCommentDialog = settings.getBoolean("showCommentDialog", true);
            if(Settings.getInt(getBaseContext(), R.integer.starRate) !=0 && showCommentDialog){
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(true);
                alertDialog.setTitle(R.string.commentTitle);
                alertDialog.setMessage(getResources().getString(R.string.doUComment));
                alertDialog.setIcon(R.drawable.ic_launcher);
                alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent =new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                        startActivity(intent);
                    }
                });
                alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.setButton3(getResources().getString(R.string.dontShow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("showCommentDialog", false); // value to store
                        editor.commit();
                        finish();
                    }
                });
                alertDialog.show();
            }

	        Toast.makeText(this, R.string.doubleBackToExitPressedOnce, Toast.LENGTH_SHORT).show();

	        // Resets the flag after 2000 ms, so a slower second press counts as a first press
	        // again.
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	doubleBackToExitPressedOnce = false;                       
	            }
	        }, 2000);
	    }
	}


    // Implemented pagerListener interface (set current item by post list)
    @Override
    public void OnPagerDone(int position) {
        // pager is null until renderPagerMenu has run once; the resulting exception is logged
        // rather than thrown.
        try{

        pager.setCurrentItem(position);
        }
        catch(Exception e){
            dumpError(e.getLocalizedMessage());
            dumpError(e.getMessage());
        }
    }
}
