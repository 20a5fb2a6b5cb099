/*
 * Polls a server for new notifications and turns each unseen one into stored rows and a system
 * notification. Each broadcast reads the last handled notification id from the "SETTING"
 * preferences. When the network is up, it starts getNotification with that id in the URL. On the
 * main thread that task opens the database into the outer db field and passes every array entry to
 * checkNotifiedPrev. That method stores the notification, upserts its post and files, shows it,
 * advances latestNotId and sends a local GOT_NOTIFICATION broadcast. The helpers share the db,
 * settings and context fields, so they work only after onReceive and while that connection is
 * open.
 */
package com.meltalix.ebook.simpichi;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Extra key set to false by SetAlarm and to true by setOnetimeTimer.
	 */
	final public static String ONE_TIME = "onetime";
	SharedPreferences settings;	
	SQLiteDatabase  db;
	DbHelper dbh ;
	/**
	 * Repeat interval in milliseconds: 60000 × 10 = 600000.
	 */
	long alarmTime = (60000 * 10);
	Context context;

	@Override
	public void onReceive(Context context, Intent intent){
		this.context = context;

		Bundle extras = intent.getExtras();
		// checkNotifiedPrev writes latestNotId to this same preferences file, so each poll resumes
		// after the newest stored notification.
		settings = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        if (intent != null && intent.getAction() != null) {
        	if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        	}
        }

        if (extras != null) {
          Boolean onetime = extras.getBoolean(ONE_TIME, Boolean.FALSE);
        }
        
		
        // Defaults to 0 when nothing has been stored, so the first poll sends latestNotId=0; after
        // notification 42 is saved, the query becomes ?module=notification&latestNotId=42.
        int latestNotId = settings.getInt("latestNotId", 0);
        if(Helper.isNetworkAvailable(context)){
        	String url = Helper.getValidUrl(context, "?module=notification&latestNotId="+latestNotId, true);
			new getNotification(context).execute(url);
        }
		
		
	}
	
	// Setup a recurring alarm every ten minutes
	public void SetAlarm(Context context)
	{
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
	    i.putExtra(ONE_TIME, Boolean.FALSE);

	    // Request code 0 and flags 0 identify this PendingIntent. CancelAlarm and setOnetimeTimer
	    // build one with the same component and code, and intent matching ignores extras, so all
	    // three refer to the same pending broadcast.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	    // Fires first at the current time, then every alarmTime milliseconds, and wakes the device
	    // because of RTC_WAKEUP.
	    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmTime , pi); 
	}

	public void CancelAlarm(Context context)
	{
	    Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
	    // Matches the PendingIntent from SetAlarm because the component and request code are the
	    // same; extras play no part in the match.
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}

	public void setOnetimeTimer(Context context){
	  AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	  Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
	  i.putExtra(ONE_TIME, Boolean.TRUE);
	  PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	  am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
	}
	
	/**
	 * Runs one GET for the URL given to execute and parses the response on the main thread; it
	 * keeps its own context but writes the outer db and dbh fields.
	 */
	public class getNotification extends AsyncTask<String, Void, String> {
		Context context;
		public getNotification(Context baseContext){
			context = baseContext;
		}
		@Override
		protected String doInBackground(String... params) {
	        String url = params[0];
	        return AsyncTaskHelper.GET(url);
		}
		@Override
		protected void onPostExecute(String result) {
	        try {
				JSONObject jObject = new JSONObject(result);
		        // A body that is not JSON or has no "notifications" key throws JSONException and
		        // lands in the catch below before the database is opened.
		        JSONArray notifications = jObject.getJSONArray("notifications");
		        
				// The connection must be open before checkNotifiedPrev, addPostValues and
				// addFilePost run, since they all use db.
				dbh = new DbHelper(context);
				db = dbh.open();
		        if(notifications.length()>0){
		        	// Entries are handled in array order, so latestNotId ends at the id of the
		        	// last new entry; new ids 40 then 41 leave 41 stored.
		        	for(int z=0;z<notifications.length();z++){
		        		checkNotifiedPrev(notifications.getJSONObject(z));
		        	}
		        }
				// The connection closes on success, and in the handler if parsing throws.
				db.close();
	        	Log.d("notification", "notification");
			} catch (JSONException e) {
				if (db != null && db.isOpen())
					db.close();
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns true when the id is already in tbl_notifications and does nothing else. Returns
	 * false after handling a new one, and also when id, title, description, date, autoCancel or
	 * post is missing, which is detected before anything is written.
	 */
	public boolean checkNotifiedPrev(JSONObject jsonObject) {
    	try {
			String notId = jsonObject.getString("id");
			// A matching row means this notification was handled in an earlier poll.
			Cursor c = db.rawQuery("select id from tbl_notifications where id=?", new String[]{notId});
        	if(c.getCount() > 0){
        		c.close();
        		return true;
        	}else{
        		c.close();
        		String notTitle = jsonObject.getString("title");
        		String notDesc = jsonObject.getString("description");
        		String notDate = jsonObject.getString("date");
        		String notAutoCancel = jsonObject.getString("autoCancel");
        		JSONObject post = jsonObject.getJSONObject("post");
        		
        		// The post is stored first because the notification row keeps the local post id
        		// returned here.
        		long postId = addPostValues(post,notDate);
        		ContentValues values = new ContentValues();
    	        values.put("id", notId);
    	        values.put("title", notTitle);
    	        values.put("description", notDesc);
    	        values.put("postId", postId);
    	        values.put("date", notDate);
    	        values.put("autoCancel", notAutoCancel);

    	        db.insert("tbl_notifications", null, values);
    			setNotification(jsonObject,postId);
    			
    			SharedPreferences.Editor editor = settings.edit();
    			// The next onReceive sends this value, so the server is asked only for
    			// notifications after it.
    			editor.putInt("latestNotId", Integer.valueOf(notId));
    			editor.commit();
    			
    			Intent intent = new Intent("GOT_NOTIFICATION");
    			intent.setAction("GOT_NOTIFICATION");
    			intent.putExtra("MESSAGE", "A NOTIFICATION RECEIVED.");
    			// Only receivers registered in this app's process for GOT_NOTIFICATION get this.
    			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    			
        		return false;
        	}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
    }
	
	/**
	 * Inserts or updates the post keyed by its server id and returns the local tbl_posts id. It
	 * returns 0 if id, title, img or content is missing, since the row is not yet written then.
	 */
	private long addPostValues(JSONObject post, String date){
		long postId = 0;
		try {
			String onlineId = post.getString("id");
			String title = post.getString("title");
			String img = post.getString("img");
			String content = post.getString("content");
			content = postHelper.sanString(content);
			// Looking up by onlineId makes a post delivered again update its row instead of adding
			// another.
			Cursor postC = db.rawQuery("select id from tbl_posts where onlineId=?", new String[]{onlineId});
	        ContentValues values = new ContentValues();
	        values.put("onlineId", onlineId);
	        values.put("allowToSurfOnline", 1);
	        values.put("title", title);
	        values.put("date", date);
	        values.put("img", img);
	        values.put("lastVisited", System.currentTimeMillis());
	        values.put("content", content);
	        Log.d("values", "values "+content);
	        postC.moveToFirst();
	        if(postC.getCount() == 0){
	        	postId = db.insert("tbl_posts", null, values);
	        }else{
	        	// For an existing row, its local id is reused and every listed column is
	        	// overwritten, lastVisited included.
	        	postId = postC.getInt(postC.getColumnIndex("id"));
	        	db.update("tbl_posts", values, "id="+postId, null);
	        }
	        postC.close();
	        
	        // All file rows of the post are removed and then rebuilt from "files", so the stored
	        // list follows the latest payload; a JSON error partway keeps only the rows added
	        // before it.
	        db.execSQL("delete from tbl_post_file where postId="+postId);
	        JSONArray postFile = post.getJSONArray("files");
	        Log.d("filles", "files "+ postFile.toString());
	        if(postFile.length() > 0){
    	        for (int i = 0; i < postFile.length(); i++) {
    	        	JSONObject row = postFile.getJSONObject(i);
    	        	
    	        	String fileTitleRow = row.getString("title");
    	        	String fileIdRow = row.getString("id");
    	        	String fileSizeRow = row.getString("size");
    	        	String fileTypeRow = row.getString("type");
    	        	String fileIndexRow = row.getString("fileIndex");
    	        	String fileAddressRow = row.getString("address");
    	        	
    	        	addFilePost( fileTitleRow,  fileIdRow,  fileSizeRow,  fileTypeRow,  fileIndexRow,  fileAddressRow,postId);
    	        }
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return postId;
	}
	private void addFilePost(String fileTitleRow, String fileIdRow, String fileSizeRow,
			String fileTypeRow,String fileIndexRow, String fileAddressRow, long postId) {
		ContentValues values = new ContentValues();
        values.put("id", fileIdRow);
        values.put("title", fileTitleRow);
        values.put("type", fileTypeRow);
        values.put("fileIndex", fileIndexRow);
        values.put("address", fileAddressRow);
        values.put("size", fileSizeRow);
        values.put("postId", postId);
        Log.d("values", "valuesf "+values.toString());
        db.insert("tbl_post_file", null, values);
		
	}

	@SuppressLint("NewApi")
	public void setNotification(JSONObject jsonObject, long postId){
		// Notification.Builder needs API 11 or later; on older devices the notification is stored
		// but not shown.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			try {
				int notId = jsonObject.getInt("id");
    			Log.d("notPostId", "notPostId "+postId +" notId:"+notId);
    			JSONObject post = jsonObject.getJSONObject("post");
    			String postTitle = post.getString("title");
    			Intent notificationIntent = new Intent(context, showContent.class);
    			notificationIntent.putExtra("notId", notId);
    			notificationIntent.putExtra("ofId", postId);
    			notificationIntent.putExtra("title", postTitle);
    			// The notification id doubles as the request code, so each notification gets its
    			// own PendingIntent; FLAG_ONE_SHOT lets it fire once.
    			PendingIntent pIntent = PendingIntent.getActivity(context, notId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
    			
    			String notTitle = jsonObject.getString("title");
    			String notDesc = jsonObject.getString("description");
    			boolean canCancel = false;
    			String notAutoCancel = jsonObject.getString("autoCancel");
    			
    			// Only the exact string "1" makes the notification dismiss when tapped; "0" or
    			// anything else keeps it.
    			if(notAutoCancel.equals("1")){
    				canCancel = true;
    			}
    			
    			Notification n  = new Notification.Builder(context)
    			.setContentTitle(notTitle)
    			.setContentText(notDesc).setSmallIcon(R.drawable.ic_launcher)
    			.setContentIntent(pIntent)
    			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    			.setAutoCancel(canCancel).getNotification();
    			
    			NotificationManager notificationManager = 
    			  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    			
    			// A later notify with the same server id replaces this notification.
    			notificationManager.notify(notId, n); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    
		}
	}
}
