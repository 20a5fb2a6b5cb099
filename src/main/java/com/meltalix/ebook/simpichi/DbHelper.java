/*
 * Supplies the app's SQLite database, which is copied from a bundled asset rather than built by
 * SQL. The constructor works out the database directory. If a file exists, it checks that file's
 * version against R.integer.sqlVersion and replaces the file from the asset through onUpgrade on
 * mismatch; if none exists, it copies the asset. open hands out a shared read-write connection in
 * myDataBase that callers close when done.
 */
package com.meltalix.ebook.simpichi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbHelper extends SQLiteOpenHelper{
	
	private String DB_PATH;
	private static String DB_NAME ="viam.sql";
	public SQLiteDatabase myDataBase; 
	Context mycontext;
	
	public DbHelper(Context context) {
        // The version given to the base class is the same value checkdatabase compares against.
        super(context, DB_NAME, null, getVersion(context));
		// The directory where getReadableDatabase creates the database file.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent()+"/";
		
		mycontext = context;

		boolean dbexist = checkdatabase();
		if (dbexist) {
			System.out.println("Database exist");
		} else {
			System.out.println("Database doesn't exist");
			try { copyDatabase(); } 
			catch (IOException e) { e.printStackTrace(); 
			}
 
		}
	}	
	public void openDataBase(){
		myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,SQLiteDatabase.OPEN_READONLY);

	}
	public void copyDatabase() throws IOException{
	 try { 
		 Log.d("copyDatabase","copyDatabase");
		 // Opening through the base class first creates the database directory and file, so the
		 // FileOutputStream below has somewhere to write.
		 myDataBase = this.getReadableDatabase();
	     InputStream myinput = mycontext.getAssets().open(DB_NAME);
	     String outfilename = DB_PATH + DB_NAME;
	     OutputStream myoutput = new FileOutputStream(outfilename);
	     byte[] buffer = new byte[1024];
	     int length;
	        // Copies in 1024-byte chunks until read returns 0 or -1.
	        while ((length = myinput.read(buffer)) > 0) {
	        	myoutput.write(buffer, 0, length);
	        }
	        myoutput.flush();
	        myoutput.close();
	        myinput.close();  
	        // Stamps the expected version so the next constructor finds a match and skips the
	        // copy.
	        myDataBase.setVersion(getVersion(mycontext));
	      } catch (IOException e) {
	        // Because of this wrapping, the constructor's IOException handler never sees a copy
	        // failure.
	        throw new RuntimeException(e);
	      }
	}
	private static int getVersion(Context context) {
        return Settings.getInt(context, R.integer.sqlVersion);
    }
	
	private boolean checkdatabase() {
		boolean checkdb = false;
		try {
			String myPath = DB_PATH + DB_NAME;
			File dbfile = new File(myPath);
			checkdb = dbfile.exists();
			if(checkdb){
				SQLiteDatabase checkdbs = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
				 // Any difference, up or down, triggers full replacement; a file at version 3 with
				 // the resource at 4 calls onUpgrade(…, 3, 4).
				 if(checkdbs.getVersion() != getVersion(mycontext)){
					 onUpgrade(checkdbs,checkdbs.getVersion(),getVersion(mycontext));
				 }
				 checkdbs.close();
			}
		     
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");
		}
	
		// Reports only whether the file existed, even if it was just replaced.
		return checkdb;
 	}

	public SQLiteDatabase open(){
		// Reuses the current connection if it is open, otherwise opens a new one read-write.
		if(myDataBase == null || !myDataBase.isOpen()){
			myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return myDataBase;
	}
	
	 @Override
	 public synchronized void close() {
		 try{
			 myDataBase.close();
			 super.close();
		 }catch(Exception e) { e.printStackTrace(); }
	 }
     
	 @Override
	 public void onCreate(SQLiteDatabase db) {
		 
	 }

	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 String myPath = DB_PATH + DB_NAME;
		 System.out.println("Database Upgraded");
	     File dbfile = new File(myPath);
	     // All local data in the old file is discarded before the asset is copied in.
	     dbfile.delete();
	     try { copyDatabase(); } 
 		 catch (IOException e) { e.printStackTrace(); }
	 }
}
