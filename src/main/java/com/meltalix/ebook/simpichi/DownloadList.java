/*
 * Shows the download list from DownloadTask.getDownloads and keeps it current. onCreate opens the
 * database, calls DownloadTask.updatePausedDownloads and loads the first cursor. It then starts a
 * Handler loop that refreshes at most every two seconds while the activity is in front. onPause
 * closes the connection and stops the loop, and onResume restarts both. As a DownloadEvents
 * listener, it also refreshes when a download starts, progresses, pauses, finishes, changes status
 * or is removed. Each refresh swaps in a new cursor and rebuilds the adapter on the UI thread.
 */
package com.meltalix.ebook.simpichi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

@SuppressWarnings("deprecation")
@TargetApi(9)
public class DownloadList extends Activity implements DownloadEvents{

	ListView lv;
	SQLiteDatabase  db;
	DbHelper dbh ;
	Cursor cursor;
	FlieListAdapter adapter;
	
	Handler handler;
	Runnable updateData;
	Handler downloadHandler;
	Runnable downloadRun;
	int lastAdapterSize = 0;
	/**
	 * Time of the last throttled refresh, shared by the loop and onPublishProgress; 0 means none
	 * yet.
	 */
	long lastUpdateTime = 0;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.download_list);
		dbh = new DbHelper(getBaseContext());
		db = dbh.open();
		DownloadTask.updatePausedDownloads(db);
		cursor = DownloadTask.getDownloads(db);
		lv = (ListView) findViewById(R.id.downloadList);
		runCycle();
	}
	private void runCycle() {
		// With no downloads, the activity closes instead of starting the loop.
		if(!checkListEmpty()){
			downloadHandler = new Handler();	
			downloadRun = new Runnable() {   
				@Override
				public void run() {
					// After a refresh at t=0, a progress call at t=1500 is skipped, and the loop
					// refreshes at t=2000 or later.
					if(System.currentTimeMillis() - lastUpdateTime > 2000 || lastUpdateTime == 0){
						updateDlPr();
						lastUpdateTime = System.currentTimeMillis();
					}
					downloadHandler.postDelayed(this, 2000);
				}
			};
			// Delay 0 runs the first refresh on the next pass of the message queue.
			downloadHandler.postDelayed(downloadRun, 0);
		}
	}
	
	private void updateAdapter(){
		if(cursor.getCount() != 0){
			cursor.moveToFirst();
			// A new adapter is filled from every cursor row on each call, so old items never
			// linger.
			adapter = new FlieListAdapter(this,db);
			
			int savedPosition = lv.getFirstVisiblePosition();
			View firstVisibleView = lv.getChildAt(0);
			// Top offset of the first visible row, negative when it is partly scrolled off.
			// Together with savedPosition it restores the scroll after setAdapter, e.g. row 3 at
			// -40 px.
			int i = firstVisibleView == null ? 0 : firstVisibleView.getTop();
			
			do{
				Log.d("moveToFirst", "moveToFirst "+cursor.getInt(cursor.getColumnIndex("status")));
				adapter.add(
					new DownloadFileItem(
						cursor.getString(cursor.getColumnIndex("fileTitle")),
						cursor.getInt(cursor.getColumnIndex("totalSize")), 
						cursor.getInt(cursor.getColumnIndex("downloaded")),
						cursor.getInt(cursor.getColumnIndex("fileId")),
						cursor.getInt(cursor.getColumnIndex("status")),
						cursor.getLong(cursor.getColumnIndex("id")),
						cursor.getInt(cursor.getColumnIndex("postId")),
						cursor.getString(cursor.getColumnIndex("url")),
						cursor.getString(cursor.getColumnIndex("fileDir")),
						cursor.getInt(cursor.getColumnIndex("type"))));
			}while (cursor.moveToNext());
			
			Log.d("moveToFirst", "moveToFirst adapter "+adapter.getCount());
			
			lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			if(savedPosition>=0){
				lv.setSelectionFromTop(savedPosition, i);
			}
		}
	}
	private boolean checkListEmpty(){
		boolean stop = false;
		if(cursor.getCount() == 0){
			Toast.makeText(this, R.string.emptyDlList, Toast.LENGTH_SHORT).show();
			// The default back action finishes the activity.
			super.onBackPressed();
			stop = true;
		}
		return stop;
	}
	/**
	 * This method check database if is open reopen it
	 */
	protected void checkDb(){
		if(db == null || !db.isOpen()){
			db = dbh.open();
		}
	}
	@Override
	protected void onResume() {
		// After onCreate the loop already exists, so it is not started twice; after onPause it is
		// null and gets restarted.
		if(downloadHandler == null){
			runCycle();
		}
		checkDb();
		super.onResume();
	}
	@Override
	public void onPause(){
		Log.d("onPause", "onPause showContent");
		if(db!=null && db.isOpen()){
			db.close();
		}
		if(downloadHandler != null){
			downloadHandler.removeCallbacks(downloadRun);
			downloadHandler = null;
		}
		super.onPause();
	}
	private void updateDlPr(){
		checkDb();
		// A new cursor replaces the old one, which is closed, on each refresh; an empty result
		// clears the list.
		Cursor old = cursor;
		cursor = DownloadTask.getDownloads(db);
		if (old != null)
			old.close();
		 if(cursor != null && cursor.getCount() != 0){
			 // Callbacks may arrive off the UI thread, so list changes are posted to it.
			 runOnUiThread(new Runnable() {
			     public void run() {
			    	 updateAdapter();
			     }
			});
		 }else{
			 Log.d("cursor", "cursor Error");
			 runOnUiThread(new Runnable() {
			     public void run() {
			    	 lv.setAdapter(null);
			     }
			});
		 }
	}
	
	@Override
	public void onRemoveDownloadFile(long dlId) {
		Log.d("onRemoveDownloadFile", "onRemoveDownloadFile");
		updateDlPr();
	}
	
	@Override
	public void onPublishProgress(long postId, long dlId) {
		if(getBaseContext() != null){
			Log.d("onPublishProgress", "onPublishProgress "+postId);
			// Only progress shares the throttle; the other callbacks refresh at once.
			if(System.currentTimeMillis() - lastUpdateTime > 2000 || lastUpdateTime == 0){
				updateDlPr();
				lastUpdateTime = System.currentTimeMillis();
			}
		}
	}
	@Override
	public void onUpdateStatus(long postId) {
		Log.d("onUpdateStatus", "onUpdateStatus");
		updateDlPr();
	}
	@Override
	public void onPaused(long dlId) {
		Log.d("onPaused", "onPaused");
		updateDlPr();
	}
	@Override
	public void onPostExecute(long dlId) {
		updateDlPr();
	}
	@Override
	public void onStartDownload(long dlId) {
		updateDlPr();
	}
}
