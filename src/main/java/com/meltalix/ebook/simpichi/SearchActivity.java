/*
 * Search screen that matches posts either offline, with a LIKE query on the local tbl_posts table,
 * or online, with paged HTTP requests whose JSON postList rows are appended to a PostListAdapter.
 * searchBtn resets paging state and picks the mode. OnlineSearch starts a DoSearch task plus a
 * timeout timer, onPostExecute fills the list, and the scroll listener asks for the next page near
 * the end until an empty page sets endSearchResult. Shown rows are mirrored in jsonCache, which
 * onSaveInstanceState stores with the query so onCreate can rebuild the list. A tap on an item
 * opens showContent with that row's ids and title.
 */
package com.meltalix.ebook.simpichi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends SlidingFragmentActivity {

	AsyncTask<String, Void, String>  asyncTask;
	EditText searchET;
	ListView searchResultLv;
	RelativeLayout loading;
	String searchValue;
	/**
	 * True while an icon spin and its delayed launch are pending; a tap in that window only clears
	 * it and opens nothing.
	 */
	Boolean loadingAnimate=false;
	/**
	 * JSON copy of the rows in the adapter (title, ids, img and, for offline rows, date), saved
	 * and restored across recreation.
	 */
	JSONArray jsonCache =new JSONArray();
	PostListAdapter adapter;
	TextView notic;	
	/**
	 * Blocks the scroll listener from starting another page request; startLoading sets it and
	 * cancelLoading clears it.
	 */
	private boolean flag_loading =false;
	/**
	 * Relative query path; Helper.getValidUrl makes it a full URL, and the search text is appended
	 * through Uri.encode.
	 */
	String url ="?module=search&q=";
	/**
	 * When true, onPostExecute clears the list and cache before adding rows; the online dialog
	 * choice sets it and every response clears it.
	 */
	protected boolean firstSearch =true;
	DbHelper dbh;
    SQLiteDatabase db ; 
    /**
     * When true, the scroll listener and addToListView request no pages.
     */
    boolean offlineSearch=false;
    public boolean endSearchResult =false;
	AlertDialog alertDialog;
    /**
     * Set to false when a DoSearch is cancelled and back to true before each request.
     */
    private volatile boolean running = true;
    
    @SuppressLint("NewApi")
	public void back(View v){	

		super.onBackPressed();
		            
    }
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		setBehindContentView(R.layout.menu_frame);
		
		// Opened here and closed at the end of onCreate; offlineSearch and onPostExecute open
		// their own connections.
		dbh = new DbHelper(this);
	    db = dbh.open();	

		Helper.renderSlideMenu(this);
		
		
		searchET = (EditText) findViewById(R.id.searchET);
		searchResultLv = (ListView) findViewById(R.id.searchResult);	
		loading =  (RelativeLayout) findViewById(R.id.loading);
		adapter = new PostListAdapter(this) ;
		notic = (TextView) findViewById(R.id.searchNotice);
		/*Restore State*/
		if (savedInstanceState !=null )
		{

			searchValue = savedInstanceState.getString("searchValue");
			searchET.setText(searchValue);
			// With firstSearch false, the next page appends to the restored rows.
			firstSearch = false;
			// The restored rows were found by the search, so an empty next page only ends paging.
			findPost = true;
			
			try {				
				jsonCache = new JSONArray(savedInstanceState.getString("jsonCache")); 
				for (int i = 0; i < jsonCache.length() ;i++){
				JSONObject row = jsonCache.getJSONObject(i);
		
				// Online rows carry no ofId key, so optLong gives 0, the same value onPostExecute
				// uses for them. A missing onId, title or img throws and skips setAdapter.
				long ofId = row.optLong("ofId") ;
				long onId = row.getLong("onId"); 

				String title = row.getString("title"); 
				String img= row.getString("img"); 
				adapter.add(new PostItem(title,ofId,onId,img,false,0,0L));
				}
				 searchResultLv.setAdapter(adapter);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}

		
		searchResultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
	           public void onItemClick(AdapterView<?> arg0, View view, final int position,
	                   long arg3) {
				 
				 // A second tap during the spin cancels the pending state instead of opening a
				 // post twice.
				 if (loadingAnimate)
						loadingAnimate =false;
					else{
						
				int timeOut=0;
				if (Settings.getInt(getBaseContext(),R.integer.showIconInPostList) != 0){					
					loadingAnimate =true;
					// The 250 ms delay matches the spin duration in animateLv, so the post opens
					// after one full turn.
					timeOut=250;
					animateLv(view .findViewById(R.id.row_icon));
				}
				
				// The launch runs on a Timer thread after timeOut milliseconds, which is 0 when
				// icons are hidden.
				new Timer().schedule(new TimerTask() {           
		            @Override
		            public void run() {

		            	Intent intent= new Intent(SearchActivity.this,showContent.class);
		            	
		            	long onlineId = adapter.getItem(position).onId;      	
		            	long offlineId = adapter.getItem(position).ofId;
		            	
		            	intent.putExtra("onId", onlineId);
		    	 		intent.putExtra("ofId",offlineId);
		    	 		intent.putExtra("title",adapter.getItem(position).title);
		            	startActivity(intent);
		            	loadingAnimate =false;

	            }
	        }, timeOut);
		
				}
			 }
		});
		searchResultLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads when the last visible row is within 8 of the end. For example, 20 rows
				// with the first visible at 5 and 8 visible gives 13 + 8 = 21 > 20. The == test is
				// covered by the +8 test.
				if (Settings.getInt(getBaseContext(),R.integer.hasLamp) != 0 && Helper.isNetworkAvailable(SearchActivity.this) &&
						(firstVisibleItem + visibleItemCount == totalItemCount
								&& totalItemCount != 0 || firstVisibleItem + visibleItemCount+8 > totalItemCount
								&& totalItemCount != 0) && !endSearchResult && !flag_loading 
								&& !offlineSearch
								) {
					// Set before the request so the scroll events that follow don't start a
					// duplicate.
					startLoading();
					Log.d("adapter", "onScroll " );
						addToListView(firstVisibleItem + visibleItemCount -1);

				}
			}
		});	
		

		// Closes only the connection opened at the top of onCreate.
		db.close(); 
	}

	@Override
	public void onPause(){	
    	// Cancelling here drops the running request's result.
    	if (asyncTask != null && !asyncTask.isCancelled() ){	
    		asyncTask.cancel(true);
    		asyncTask = null;
    	}
    	super.onPause();   	
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("jsonCache", jsonCache.toString());   
		outState.putString("searchValue", searchValue);   

		super.onSaveInstanceState(outState);
	}

		
	/**
	 * Whether the current search has shown any row; a later empty page then only ends paging
	 * instead of showing notMatch.
	 */
	private boolean findPost=false;
	

	private void startLoading() {
		loading.setVisibility(View.VISIBLE);
		flag_loading =true;	
		
	}
	/**
	 * One full turn in 250 ms using nineoldandroids animators.
	 */
	protected void animateLv(View myView) {
	    AnimatorSet s = new AnimatorSet();
        s.playTogether(ObjectAnimator.ofFloat(myView, "rotation", 0, 360));
        s.setDuration(250).start();
	}
	/**
	 * Empty text only shows a notice. Otherwise a fresh adapter replaces the old list, and with no
	 * network or hasLamp at 0 the offline search runs without asking.
	 */
	public void searchBtn(View v){
		endSearchResult =false;
		findPost=false;
		searchValue=searchET.getText().toString() ; 
		if (searchValue.length() == 0 )
		{
			notic.setText(R.string.emptySearchField);
			notic.setVisibility(View.VISIBLE);		
		}
		else 
		{
			adapter =new PostListAdapter(this);
			searchResultLv.setAdapter(adapter);
			loading.setVisibility(View.VISIBLE);	
			if (!Helper.isNetworkAvailable(this) || Settings.getInt(getBaseContext(),R.integer.hasLamp) == 0 )
			{
				offlineSearch=true;
				offlineSearch(); 
	
			}
			else
			selectSearchType();
		}

	}
	private void selectSearchType()
	{
		
		// The dialog can't be dismissed without a choice. This local dialog is separate from the
		// field that failedRetrieve checks.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);

        alertDialog.setTitle(R.string.searchType);
        alertDialog.setMessage(getResources().getString(R.string.whatUWantSearchType));  
        alertDialog.setIcon(R.drawable.ic_launcher);              
        alertDialog.setButton(getResources().getString(R.string.offline), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		offlineSearch=true;
        		offlineSearch();           
            }
            
        }); 
		alertDialog.setButton2(getResources().getString(R.string.online), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        	
        		firstSearch =true;
        		offlineSearch=false;
        			OnlineSearch(url+Uri.encode(searchValue));
            }
        });
        alertDialog.show();
		
	}	
	 /**
	  * Searching "tea" binds "%tea%" to both placeholders, so rows whose title or content contains
	  * it match. The adapter is detached first and reattached after the rows are added.
	  */
	 private void offlineSearch()
	 {
		 
		 searchResultLv.setAdapter(null);
		 notic.setVisibility(View.VISIBLE);
		 DbHelper dbh = new DbHelper(this);
		    SQLiteDatabase db = dbh.open();	
		    
		    String sql ="select * from tbl_posts where title like ? or content like ? ";
		    String pattern = "%"+searchValue+"%";
		    
		    Cursor  c = db.rawQuery(sql , new String[]{pattern, pattern});
		    
		    // Each search saves only its own rows, so after no match a recreation restores none of an
		    // earlier search. Both branches close the cursor and the database.
		    jsonCache =new JSONArray();
		    if (c.getCount() == 0 ){ 
		    	notic.setText(getResources().getString(R.string.notMatch));
		    	loading.setVisibility(View.INVISIBLE); 
		    	c.close();
		    	db.close();

		    }
		    else 
		    {
				notic.setText(getResources().getString(R.string.toSearchType));
		    	
				c.moveToFirst();

		     do {
					
		    	String title = c.getString(c.getColumnIndex("title"))  ;
		    	long ofId = c.getLong(c.getColumnIndex("id"))  ;
		    	
		    	long onId = c.getLong(c.getColumnIndex("onlineId"));  
		    	String img= c.getString(c.getColumnIndex("img"))  ;
		    	// Read only for the cache row; PostItem doesn't receive it.
		    	Integer date= c.getInt(c.getColumnIndex("date"));

					adapter.add(new PostItem(title,ofId,onId,img,false,0,0L));
				JSONObject row = new JSONObject();
					try {					
						row.put("title", title);
						row.put("ofId", ofId);
						row.put("onId", onId);
						row.put("date", date);
						row.put("img", img);
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

                        jsonCache.put(row); 
		 				
		     }while (c.moveToNext());

				if (searchResultLv.getAdapter() == null) 
		 		searchResultLv.setAdapter(adapter);

			
			
			adapter.setNotifyOnChange(true);
			cancelLoading();
			c.close();
   			db.close();
 	    }
	 }

	/**
	 * running is reset so doInBackground performs the fetch. The timer fires once after the
	 * timeout resource in milliseconds. onPostExecute restamps currentRequestTime, so with a 10000
	 * ms timeout and a reply at 3000 ms the check sees 7000 and does nothing. With no reply it
	 * offers a retry and cancels the task.
	 */
	private void OnlineSearch(String surl){
		startLoading();
		  currentRequestTime  = System.currentTimeMillis();
		running = true;
		asyncTask = new DoSearch( getBaseContext()).execute(Helper.getValidUrl(this,surl,true));
		notic.setVisibility(View.GONE);
		
		
		new Timer().schedule(new TimerTask() {           
		    @Override
		    public void run() {
		    	// After the timeout, still no response means a retry is offered and the request is
		    	// cancelled.
		    	if ( System.currentTimeMillis()  - currentRequestTime  > Settings.getInt(getBaseContext(),R.integer.timeout) ){
		    		runOnUiThread(new Runnable() {  
		    			public void run() {
		    	    		if (asyncTask != null){
		    			// Called before cancel because failedRetrieve only shows its dialog for a
		    			// task that isn't cancelled yet.
		    			failedRetrieve(SearchActivity.this);
		    				asyncTask.cancel(true);
		    			cancelLoading();
		    			}
		    	    	}
		    		});
		    }
		    }
		}, Settings.getInt(getBaseContext(),R.integer.timeout));
	}
	private long currentRequestTime ;
	/**
	 * Fetches one result page off the UI thread; onPostExecute parses it and updates the list,
	 * cache and notices.
	 */
	public class DoSearch extends AsyncTask<String, Void, String> {
    	Context context;
    	public DoSearch(Context baseContext) {
    		context = baseContext;
    	}

    	@Override
        protected void onCancelled() {    		  		
    		  // Only the current request clears running; a newer one keeps it.
    		  if (asyncTask == this)
    			  running = false;
            }
		@Override
		protected String doInBackground(String... urls) {
			// A request cancelled before it starts returns null.
			if (running)
				return GET(urls[0]);
			else return null;
		}

		// fetch the body of the given url as a string
		public String GET(String url) {
			// Any exception leaves the result empty, which fails JSON parsing in onPostExecute and
			// shows notMatch.
			InputStream inputStream = null;
			String result ="";
			try {
				HttpClient httpclient = new DefaultHttpClient();

				// assign a HTTP request

				HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

				// receive a HTTP answer
				inputStream = httpResponse.getEntity().getContent();
				if (inputStream != null) {
					result = convertInputStreamToString(inputStream);

				}else
					result = "Did not work!";

			} catch (Exception e) {
				Log.d("InputStream", "" + e.getLocalizedMessage());
	}
		

    		return result;
    	}

    	// convert response body to string
    	private String convertInputStreamToString(InputStream inputStream)
    			throws IOException {
    		
    		// Lines are joined without separators, which leaves JSON content intact.
    		BufferedReader bufferedReader = new BufferedReader(
    				new InputStreamReader(inputStream));
    		
    		String result = "";
    		String line = "";
    		while ((line = bufferedReader.readLine()) != null) {
    			result += line;
    		
    		}  
    		inputStream.close();
    		return result;
    	}


			// when finish receive messages
    	@Override
    	protected void onPostExecute(String result) {
    		// Restamping marks a reply, so the pending timeout check finds less than the timeout
    		// elapsed.
    		currentRequestTime  = System.currentTimeMillis();
    	DbHelper dbh = new DbHelper(SearchActivity.this);
	    SQLiteDatabase db = dbh.open();	
    	
		try {
			
			if (firstSearch ){	 			

				searchResultLv.setAdapter(null);
				jsonCache = new JSONArray();
			}
			
			firstSearch =false;
			// Expects an object with a postList array. Each row's id becomes onId and is also
			// written into the row, so the cache holds onId as the restore code needs, while ofId
			// stays 0.
			JSONObject json = new JSONObject(result);

			Log.d("postList","postList "+json.getJSONArray("postList").length() );
			if (json.getJSONArray("postList").length() != 0 ){
				findPost =true;
				for (int i = 0; i < json.getJSONArray("postList").length() ;i++){

					JSONObject row = json.getJSONArray("postList").getJSONObject(i);					
					long onId= row.getInt("id");
					
					
					row.put("onId", onId);
					adapter.add(new PostItem(row.getString("title"),0L,onId,row.getString("img"),false,0,0L));

					jsonCache.put(row); 

				}
				notic.setText(R.string.toSearchType);
				notic.setVisibility(View.VISIBLE);
				

				
			}
			else {
				// An empty page ends paging through endSearchResult; notMatch appears only if no
				// earlier page found rows.
				if (!findPost)
				{
					notic.setText(R.string.notMatch);
					notic.setVisibility(View.VISIBLE);
				}
				endSearchResult =true;

			}

			if (searchResultLv.getAdapter() == null) 
		 		searchResultLv.setAdapter(adapter);

		adapter.setNotifyOnChange(true);
		 cancelLoading();
		   
		} catch ( JSONException e ) {
			notic.setText(R.string.notMatch);
			notic.setVisibility(View.VISIBLE);
			flag_loading =true;
			loading.setVisibility(View.INVISIBLE); 
			e.printStackTrace();
		}
		   
		 db.close();

    }

    }


	private void cancelLoading() {
		flag_loading =false;	
		loading.setVisibility(View.INVISIBLE);
	}

	protected void addToListView(int index) {
		Log.d("aaa","vvv ");
		if (!offlineSearch){
		String murl = url+Uri.encode(searchValue);		
		// The index is the number of rows already loaded, e.g. 20 rows gives &index=20; with no
		// rows (a retried first search) the first page is asked for.
		if (adapter != null &&  adapter.getCount() > 0) { 
			murl += "&index=" +adapter.getCount();
		}
		OnlineSearch(murl);
		}
		
	}
	/**
	 * Shows only for a live, uncancelled, running task. When the dialog is already showing no new
	 * one is made, so at most one is on screen. Yes retries from the adapter's current count
	 * through addToListView.
	 */
	private void failedRetrieve(final Context context){
		if (asyncTask != null && !asyncTask.isCancelled() && running)
		{
	        if ( alertDialog == null || !alertDialog.isShowing() ){
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCancelable(false);

	        alertDialog.setTitle(R.string.problemToConnect);
	        alertDialog.setMessage(getResources().getString(R.string.wantToTry));	       
	        alertDialog.setIcon(R.drawable.ic_action_user);	 
		alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	addToListView(adapter.getCount() -1);
		    }
		});
		alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		
        cancelLoading();
	    alertDialog.show();
	        }
		}
	}

}
