/*
 * Downloads one file per task into a folder on external storage named after the app's package,
 * either over HTTP with byte-range resume or by copying from the app's assets, and tracks each
 * download in a row of tbl_downloads. The constructor opens the database, inserts or reuses a row,
 * posts a notification and takes a partial wake lock. doInBackground then checks the row's status
 * before and during the transfer, so a pause takes effect when something else changes that status.
 * Progress goes through publishProgress to a throttled row and notification update, and
 * onPostExecute turns the returned string into paused, retried, failed or successful. The context
 * is cast to DownloadEvents for every event, and the static helpers pause, remove, open or list
 * downloads through a database the caller passes in.
 */
package com.meltalix.ebook.simpichi;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

class DownloadTask extends AsyncTask<String, Integer, String> {

	public static final int TYPE_ASSETS = 2;
	public static final int TYPE_DOWNLOAD = 1;
	public static final int TYPE_UNKNOWN = 0;
	static String databaseName = "downloads";
	public static final int TYPE_POST = 3;
	/**
	 * Status codes are the distinct values 1, 2, 4, 8 and 16 stored in the status column; the
	 * queries here compare them with = and in(...), not as bit flags.
	 */
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_RUNNING = (1 << 1);
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_PAUSED = (1 << 2);
	public static final int STATUS_FAILED = (1 << 4);
	/**
	 * Row id in tbl_downloads, and after a cast to int also the notification id and PendingIntent
	 * request code; it is -1 until a row is inserted, and is set back to -1 when another pending
	 * or running row has the same url.
	 */
	long dlId = -1;
	int type = 0;
	/**
	 * Bytes already on disk from an earlier attempt; used as the Range start, and added to total
	 * when the row's downloaded column is written.
	 */
	long downloaded = 0;
	/**
	 * Fallback labels, replaced with localized strings in the constructor.
	 */
	public String STATUS_PENDING_TEXT = "Pending ";
	public String STATUS_RUNNING_TEXT = "Downloading ";
	public String STATUS_PAUSED_TEXT = "PAUSED Download";
	public String STATUS_SUCCESSFUL_TEXT = "Successful Download ";
	public String STATUS_FAILED_TEXT = "Failed Download ";
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private File file;
	String downloadPath;
	String fileTitle;
	private Context context;
	/**
	 * Read from the existing row in insertDownloadRow; the constructor argument of the same name
	 * only goes into the inserted values.
	 */
	private long totalSize = 0;
	private long startTime = 0;
	private String fileDir;
	SQLiteDatabase db;
	DbHelper dbh;
	ContentValues values = new ContentValues();
	/**
	 * lastProgress and proggressTime drive the throttle in updateProgress.
	 */
	int lastProgress = 0;
	long proggressTime = 0;
	Intent intent;
	/**
	 * Written in onCancelled on the UI thread and read in doInBackground on a worker thread, hence
	 * volatile.
	 */
	private volatile boolean running = true;
	String url;
	long postId;
	/**
	 * Bytes received in this attempt only; the progress percentage is total over fileLength.
	 */
	long total = 0;
	/**
	 * Number of automatic restarts after an unexpected end of stream, copied into each new task so
	 * restarts stop at 100.
	 */
	int errorCount = 0;
	/**
	 * Content-Length of the reply, or -1 when the server sends none; for a 206 reply it counts
	 * only the remaining bytes.
	 */
	int fileLength;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Runs on the calling thread: creates the download folder, opens the database through
	 * DbHelper, and lets insertDownloadRow insert or update the row, post the notification and
	 * take the wake lock before the listener hears of the start.
	 */
	public DownloadTask(Context context, String url, String fileTitle, Intent intent, long postId, long dlId,
			long totalSize, int type, SQLiteDatabase db) {
		Log.d("DownloadTask", "DownloadTask");
		this.context = context;
		downloadPath = getDownloadPath(context);
		File downloadDir = new File(downloadPath);
		downloadDir.mkdirs();
		this.fileTitle = fileTitle;
		this.intent = intent;
		this.postId = postId;
		this.dlId = dlId;
		this.url = url;

		STATUS_PENDING_TEXT = context.getResources().getString(R.string.pending);
		STATUS_RUNNING_TEXT = context.getResources().getString(R.string.downloading);
		STATUS_SUCCESSFUL_TEXT = context.getResources().getString(R.string.succDl);
		STATUS_FAILED_TEXT = context.getResources().getString(R.string.failedDl);
		STATUS_PAUSED_TEXT = context.getResources().getString(R.string.pausedDl);

		dbh = new DbHelper(context);
		this.db = dbh.open();

		values.put("fileTitle", fileTitle);
		values.put("status", STATUS_PENDING);
		values.put("postId", postId);
		values.put("totalSize", totalSize);
		values.put("url", url);
		insertDownloadRow(values);
		DownloadEvents downloadEventsListener = (DownloadEvents) context;
		downloadEventsListener.onStartDownload(dlId);
	}

	/**
	 * Builds "<external storage root>/<package name>/" with a trailing separator, so
	 * updateFileName can append a file name directly.
	 */
	public static String getDownloadPath(Context context) {
		final String downloadFolder = context.getApplicationContext().getPackageName();
		return Environment.getExternalStorageDirectory().getPath() + File.separator + downloadFolder + File.separator;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		startTime = System.currentTimeMillis();
		Log.d("aaaaaaaa", "aaaaaaaaaaaaaaaaa onPreExecute" + startTime);
		Log.d("onPreExecute", "onPreExecute");
	}

	/**
	 * Marks the row pending again with totalSize = fileLength + downloaded; for example, 300 bytes
	 * on disk plus a 206 reply of 700 bytes stores 1000. If checkFileExists finds a finished copy
	 * for this url, it marks the row successful, scans the file, cancels the notification and the
	 * task, and returns false so doInBackground stops before reading the stream.
	 */
	private boolean updateDownloadRow() {
		Log.d("updateDownloadRow", "updateDownloadRow ");
		final ContentValues values = new ContentValues();
		values.put("status", STATUS_PENDING);
		values.put("totalSize", fileLength + downloaded);
		values.put("url", url);

		// check if file exists!
		if (checkFileExists(url)) {
			Log.d("checkFileExists", "checkFileExists true");
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					values.put("downloaded", fileLength);
					values.put("status", STATUS_SUCCESSFUL);
					Log.d("values", "checkFileExists values dlId " + dlId + " " + values.toString());
					db.update("tbl_downloads", values, "id=" + dlId, null);
				}
			});
			setNotDesc(STATUS_SUCCESSFUL_TEXT);
			// file was set by updateFileName just before this method is called.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel((int) dlId);
			cancel(true);
			return false;
		}
		db.update("tbl_downloads", values, "id=" + dlId, null);
		return true;
	}

	/**
	 * Stamps prTime, makes sure a row exists for this download, then builds the notification and
	 * takes the wake lock. When it returns early because of a duplicate, no notification or wake
	 * lock is set up and dlId stays -1, so allowToDownload later refuses to start.
	 */
	protected void insertDownloadRow(ContentValues values) {
		values.put("prTime", System.currentTimeMillis());
		Log.d("insertDownloadRow", "insertDownloadRow " + values.toString());
		// A new download is skipped when a pending or running row already has this url.
		if (dlId == -1) {
			Cursor c = db.rawQuery(
					"select status from tbl_downloads where  status in(" + STATUS_PENDING + "," + STATUS_RUNNING
							+ ") and url=? limit 1 ",
					new String[] { url });
			if (c.getCount() != 0) {
				c.close();
				return;
			}
			dlId = db.insert("tbl_downloads", null, values);
			c.close();
		} else {

			// An existing id is given up when another pending or running row has the same url;
			// otherwise the row is reused, or re-inserted if the id is gone.
			Cursor cc = db.rawQuery("select status from tbl_downloads where status in(" + STATUS_PENDING + ","
					+ STATUS_RUNNING + ") and (id!=" + dlId + " and url=?) limit 1 ", new String[] { url });
			if (cc.getCount() > 0) {
				dlId = -1;
				cc.close();
				return;
			}
			cc.close();
			Cursor c = db.rawQuery(
					"select downloaded,totalSize,fileDir from tbl_downloads where id=" + dlId, null);
			if (c.getCount() == 0) {
				dlId = db.insert("tbl_downloads", null, values);
			} else {
				c.moveToFirst();
				// update tbl_downloads db
				Log.d("insertDownloadRow", "insertDownloadRow dlId" + dlId);
				// The resume offset is the size of the partial file; a 40000-byte file makes
				// downloaded 40000, which later becomes the header "bytes=40000-".
				if (c.getString(c.getColumnIndex("fileDir")) != null) {
					file = new File(c.getString(c.getColumnIndex("fileDir")));
					if (file.exists()) {
						downloaded = (int) file.length();
					}
				}
				totalSize = c.getLong(c.getColumnIndex("totalSize"));
				
				values.put("downloaded", downloaded);
				db.update("tbl_downloads", values, "id=" + dlId, null);

			}
			c.close();
		}
		if (context != null) {
			DownloadEvents downloadEventsListener = (DownloadEvents) context;
			downloadEventsListener.onUpdateStatus(postId);
		}

		// The row id is the PendingIntent request code, so each download gets its own pending
		// intent, and FLAG_UPDATE_CURRENT replaces the extras of one that already exists for that
		// id.
		intent.putExtra("dlId", (int) dlId);
		String postTitle = "";
		final Cursor c = db.rawQuery("select title from tbl_posts where id=" + postId + " limit 1", null);
		// If the post row is missing, getString on the empty cursor throws, the exception is
		// swallowed and the title stays empty.
		try {
			c.moveToFirst();
			postTitle = c.getString(c.getColumnIndex("title"));
		} catch (Exception e) {
		}
		c.close();

		intent.putExtra("title", postTitle);
		final PendingIntent pIntent = PendingIntent.getActivity(context, (int) dlId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(fileTitle).setContentIntent(pIntent).setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setProgress(100, 0, false);
		mNotifyManager.notify((int) dlId, mBuilder.build());
		setNotDesc(STATUS_PENDING_TEXT);
		// A partial wake lock keeps the CPU running with the screen off; onPostExecute or
		// onCancelled releases it.
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
	}

	/**
	 * Returns true when any row with this url has a nonzero downloaded value equal to its
	 * totalSize and a fileDir that exists on disk. For example, 5000 of 5000 with the file present
	 * matches, while 4000 of 5000 moves on to the next row.
	 */
	public Boolean checkFileExists(String url) {
		checkDb();
		Cursor c = db.rawQuery("select * from tbl_downloads where url = ?", new String[] { url });
		if (c.getCount() == 0) {
			Log.d("file", "checkFileExists Cursor");
			c.close();
			return false;
		} else {
			c.moveToFirst();
			do {
				Log.d("downloaded", "downloaded " + c.getFloat(c.getColumnIndex("downloaded")));
				Log.d("downloaded", "totalSize " + c.getFloat(c.getColumnIndex("totalSize")));
				if (c.getFloat(c.getColumnIndex("downloaded")) != 0
						&& c.getFloat(c.getColumnIndex("downloaded")) == c.getFloat(c.getColumnIndex("totalSize"))) {
					String fileDir = c.getString(c.getColumnIndex("fileDir"));
					Log.d("fileDir", "fileDir " + fileDir);
					File file = new File(fileDir);
					if (file.exists()) {
						Log.d("file", "checkFileExists exists");
						c.close();
						return true;
					}
				}
			} while (c.moveToNext());
			Log.d("file", "checkFileExists Nothing");
			c.close();
			return false;
		}
	}

	/**
	 * Runs on the UI thread with the percentage passed to publishProgress.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		updateProgress(progress[0]);
	}

	/**
	 * onPostExecute closes the database before calling this, so checkDb reopens it before the
	 * write.
	 */
	private void updateStatus(int status) {
		Log.d("updateStatus", "updateStatus " + status);
		checkDb();
		values = new ContentValues();
		values.put("status", status);
		db.update("tbl_downloads", values, "id=" + dlId, null);
		if (context != null) {
			DownloadEvents downloadEventsListener = (DownloadEvents) context;
			downloadEventsListener.onUpdateStatus(postId);
		}
	}

	/**
	 * Writes to the row and the notification only on the first call, when more than a second has
	 * passed, or when the percentage changes. The stored downloaded value counts the whole file:
	 * 40000 bytes from an earlier attempt plus 10000 now gives 50000.
	 */
	private void updateProgress(int progress) {
		if (System.currentTimeMillis() - proggressTime > 1000 || proggressTime == 0 || lastProgress != progress) {
			checkDb();
			DownloadEvents downloadEventsListener = (DownloadEvents) context;
			downloadEventsListener.onPublishProgress(postId, dlId);
			setNotDesc(STATUS_RUNNING_TEXT);
			mBuilder.setProgress(100, progress, false);
			mNotifyManager.notify((int) dlId, mBuilder.build());
			values = new ContentValues();
			values.put("downloaded", (total + downloaded ));
			values.put("status", STATUS_RUNNING);
			proggressTime = System.currentTimeMillis();
			values.put("prTime", proggressTime);
			db.update("tbl_downloads", values, "id=" + dlId, null);
		}
		lastProgress = progress;
	}

	private void checkDb() {
		if (db == null || !db.isOpen()) {
			db = dbh.open();
		}
	}

	/**
	 * Runs on the UI thread after cancel(); AsyncTask then skips onPostExecute, so the wake lock
	 * and database are released here. The release call throws if no lock was created, and that is
	 * swallowed.
	 */
	@Override
	protected void onCancelled() {
		running = false;
		try {
			mWakeLock.release();
		} catch (Exception e) {
		}

		db.close();
	}

	/**
	 * The result tells onPostExecute what happened: null means done, "stop" means the row is no
	 * longer pending or running, and any other string is an error text.
	 */
	@Override
	protected String doInBackground(String... sUrl) {
		if (running) {
			if (!allowToDownload()) {
				Log.d("doInBackground allowToDownload", "Not allowToDownload");
				return "stop";
			}
			// The partial file from a previous attempt already holds the full size, so the task
			// ends as a success without connecting.
			if (totalSize == downloaded && downloaded > 0) {
				return null;
			}
			Log.d("doInBackground", "doInBackground");
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			url = sUrl[0];
			updateStatus(STATUS_PENDING);

			try {
				AssetManager assetManager;
				if (sUrl[0].contains("assets://")) {
					url = sUrl[0];
					updateFileName(null);
					if (!updateDownloadRow()) {
						Log.d("updateDownloadRow file Exists", "updateDownloadRow file Exists");
						cancel(true);
						return null;
					}
					assetManager = context.getAssets();
					InputStream is;
					try {
						is = assetManager.open(url.replace("assets://", ""));
						Log.d("newFileAddress", "newFileAddress " + url.replace("assets://", ""));
						OutputStream os = new FileOutputStream(file.getAbsolutePath());
						byte[] buff = new byte[1024];
						int len;
						while ((len = is.read(buff)) > 0) {
							os.write(buff, 0, len);
						}
						os.flush();
						os.close();
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						return "Error Copy To sdCard..";
					}
					return null;
				}
				URL url = new URL(sUrl[0]);
				Log.d("this.url ", "this.url " + this.url);
				connection = (HttpURLConnection) url.openConnection();
				Log.d("downloaded", "downloaded1 " + downloaded);
				// On resume the offset is read again from the file, and the server answers with
				// 206 and the rest of the file or with 200 and all of it.
				if (downloaded > 0) {
					downloaded = (int) file.length();
					connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
				}

				// On API levels above 13 the connection is asked not to be kept alive.
				if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					connection.setRequestProperty("Connection", "close");
				}
				// An empty Accept-Encoding asks for an uncompressed body, so Content-Length counts
				// the same bytes that are written to the file.
				connection.setRequestProperty("Accept-Encoding", "");

				// connect is tried up to four times; a last failure is only printed, and
				// getResponseCode below then tries to connect again itself.
				try {
					connection.connect();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						connection.connect();
					} catch (Exception e1) {
						e.printStackTrace();
						try {
							connection.connect();
						} catch (Exception e2) {
							e.printStackTrace();
							try {
								connection.connect();
							} catch (Exception e3) {
								e.printStackTrace();
							}
						}
					}
				}

				// If all six attempts throw, response stays -1; the extra getResponseCode call in
				// the check below can then throw, and the outer catch turns that exception into
				// the result text.
				int response = -1;
				try {
					response = connection.getResponseCode();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						response = connection.getResponseCode();
					} catch (Exception e1) {
						e1.printStackTrace();
						try {
							response = connection.getResponseCode();
						} catch (Exception e2) {
							e2.printStackTrace();
							try {
								response = connection.getResponseCode();
							} catch (Exception e3) {
								e3.printStackTrace();
								try {
									response = connection.getResponseCode();
								} catch (Exception e4) {
									e4.printStackTrace();
									try {
										response = connection.getResponseCode();
									} catch (Exception e5) {
										e5.printStackTrace();
									}
								}
							}
						}
					}
				}
				// Only 200, 304 and 206 go on; anything else marks the row failed and returns a
				// text such as "Server returned HTTP 404 Not Found".
				if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_NOT_MODIFIED
						|| connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

				} else {
					updateStatus(STATUS_FAILED);
					Log.d("error", "error Server returned HTTP " + connection.getResponseCode() + " "
							+ connection.getResponseMessage());
					return "Server returned HTTP " + connection.getResponseCode() + " "
							+ connection.getResponseMessage();
				}
				// A 200 reply to a Range request carries the whole file, so it is written from the start.
				if (response == HttpURLConnection.HTTP_OK)
					downloaded = 0;
				// updateFileName takes the extension from this header when it names a file.
				String disposition = connection.getHeaderField("Content-Disposition");
				updateFileName(disposition);
				fileLength = connection.getContentLength();
				// The row is checked again because it may have been paused while the connection
				// was made.
				if (!allowToDownload()) {
					Log.d("allowToDownload", "allowToDownload");
					return "stop";
				}
				if (!updateDownloadRow()) {
					Log.d("updateDownloadRow file Exists", "updateDownloadRow file Exists");
					cancel(true);
					return null;
				}
				input = connection.getInputStream();
				// With no resume offset the file is truncated; otherwise new bytes are appended to
				// the partial file.
				if (downloaded == 0) {
					output = new FileOutputStream(file);
				} else {
					output = new FileOutputStream(file, true);
				}

				byte[] data = new byte[4096];
				while (true) {
					int count = input.read(data);
					if (count == -1)
						break;
					// The cancel check runs once per 4096-byte read, closing the stream before
					// leaving.
					if (isCancelled()) {
						connection.disconnect();
						output.close();
						return null;
					}
					total += count;
					// Each chunk costs one status query; this is how a pause from stopFileByDlId
					// stops a running transfer.
					if (!allowToDownload()) {
						Log.d("allowToDownload", "allowToDownload");
						connection.disconnect();
						output.close();
						return "stop";
					}
					// The product is computed as a long before the cast, so large files do not
					// overflow: 500000 of 2000000 bytes gives 25. No progress is published when
					// the length is unknown.
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Names the target md5(url) plus the extension in the download folder, so the same url always
	 * maps to the same file, and stores that path in the row's fileDir. A bare "attachment" header
	 * carries no name, so it is treated as absent.
	 */
	private void updateFileName(String disposition) {
		if (disposition != null && disposition.equals("attachment")) {
			disposition = null;
		}
		String extension;
		if (disposition != null) {
			// The extension is the text after the last dot with quotes removed, lowercased:
			// filename="Book.PDF" gives "pdf".
			extension = disposition.substring(disposition.lastIndexOf(".") + 1).replace("\"", "").replace("'", "");
			extension = extension.toLowerCase(Locale.ENGLISH);
		} else {
			// The extension is taken from the last path segment, without the query.
			String name = url.replaceFirst("[?#].*", "");
			String[] filenameArray = name.substring(name.lastIndexOf("/") + 1).split("\\.");
			extension = filenameArray[filenameArray.length - 1];
		}
		Log.d("extension", "extension " + extension);
		fileDir = downloadPath + md5(url) + "." + extension;

		ContentValues values = new ContentValues();
		values.put("fileDir", fileDir);

		Log.d("fileDir", "fileDir " + fileDir);
		file = new File(fileDir);
		db.update("tbl_downloads", values, "id=" + dlId, null);
	}

	/**
	 * Hex form of the MD5 digest of the string's bytes in the platform charset. toHexString drops
	 * leading zeros, so a byte 0x0a gives "a", and the names of files already on disk depend on
	 * this exact form.
	 */
	public String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * True only when dlId is set and its row is pending or running; a duplicate download (dlId -1)
	 * or a row paused from outside makes it false.
	 */
	private boolean allowToDownload() {
		Log.d("allowToDownload", "dlId " + dlId);
		if (dlId != -1) {
			checkDb();
			Cursor c = db.rawQuery(
					"select status from tbl_downloads where  status in(" + STATUS_PENDING + "," + STATUS_RUNNING
							+ ") and id=" + dlId + " limit 1 ",
					null);
			if (c.getCount() > 0) {
				c.close();
				return true;
			} else {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Runs on the UI thread with the doInBackground result. The database is closed first, and
	 * updateStatus reopens it through checkDb.
	 */
	@Override
	protected void onPostExecute(String result) {
		Log.d("onPostExecute", "onPostExecute " + result);
		try {
			mWakeLock.release();
		} catch (Exception e) {
		}
		db.close();
		if (result != null) {
			if (result.equals("stop")) {
				updateStatus(STATUS_PAUSED);
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel((int) dlId);
			} else if (result.equals("java.io.IOException: unexpected end of stream") && errorCount < 100) {
				errorCount++;
				checkDb();
				DownloadTask downloadTask = new DownloadTask(context, url, fileTitle, intent, postId, dlId, totalSize,
						type, db);
				downloadTask.errorCount = errorCount;
				// From API 11 the restart goes on the thread pool, so it runs in parallel with
				// other downloads instead of waiting on the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				else
					downloadTask.execute(url);
			} else {
				setNotDesc(STATUS_FAILED_TEXT);
				updateStatus(STATUS_FAILED);
				Log.d("onPreExecute error", "onPreExecute " + result);
				Toast.makeText(context, context.getResources().getString(R.string.failedDl), Toast.LENGTH_SHORT).show();
				mBuilder.setProgress(0, 0, false);
				mNotifyManager.notify((int) dlId, mBuilder.build());
			}
		} else {
			// A null result also covers a completed asset copy and a file that was already
			// complete.
			setNotDesc(STATUS_SUCCESSFUL_TEXT);
			updateStatus(STATUS_SUCCESSFUL);
			Toast.makeText(context, context.getResources().getString(R.string.succDl), Toast.LENGTH_SHORT).show();
			mBuilder.setProgress(0, 0, false);
			mNotifyManager.notify((int) dlId, mBuilder.build());
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		}
		DownloadEvents downloadEventsListener = (DownloadEvents) context;
		downloadEventsListener.onPostExecute(dlId);
		db.close();
	}

	/**
	 * Only changes the builder; the text appears on the next notify for this id.
	 */
	private void setNotDesc(String msg) {
		mBuilder.setContentText(msg + " " + fileTitle);
	}

	/**
	 * Deletes the file and its rows, cancels the notification and tells the listener. The passed
	 * database is closed unless no row has this id, in which case the method returns before
	 * reaching the close.
	 */
	public static void removeFile(Context context, long dlId, SQLiteDatabase db) {
		Log.d("removeFile", "removeFile");
		try {
			Cursor c = getDlCursor(dlId, db);
			if (c.getCount() == 0) {
				c.close();
				return;
			}
			Log.d("removeFileBydlId", "removeFileBydlId dlId " + dlId);
			c.moveToFirst();
			final String fileDir = c.getString(c.getColumnIndex("fileDir"));
			Log.d("removeFileBydlId", "removeFileBydlId fileDir " + fileDir);
			if (fileDir != null) {
				File file = new File(fileDir);
				if (file.exists()) {
					file.delete();
				}
			}
			// When fileDir is null only the row with this id matches, since = never matches NULL
			// in SQL.
			db.execSQL("delete from tbl_downloads where id=" + dlId + " or fileDir=?", new Object[] { fileDir });
			try {
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel((int) dlId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DownloadEvents downloadEventsListener = (DownloadEvents) context;
			downloadEventsListener.onRemoveDownloadFile(dlId);
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Cancels the notification and marks the row paused with a fresh prTime unless it already
	 * succeeded; returns true only in that case. A running task sees the change at its next chunk
	 * and returns "stop". The passed database is closed on every path except an exception.
	 */
	public static boolean stopFileByDlId(Context context, long dlId, SQLiteDatabase db) {
		Log.d("stopFileBydlId", "stopFileBydlId " + dlId);
		try {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel((int) dlId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Cursor c = db.rawQuery("select status from tbl_downloads where id=" + dlId, null);
			if (c.getCount() == 0) {
				db.close();
				c.close();
			} else {
				Log.d("stopFileByDlId", "stopFileByDlId dlId " + dlId);
				c.moveToFirst();
				if ((c.getInt(c.getColumnIndex("status")) == STATUS_SUCCESSFUL)) {
					c.close();
					db.close();
				} else {
					ContentValues values = new ContentValues();
					values.put("status", STATUS_PAUSED);
					values.put("prTime", System.currentTimeMillis());
					db.update("tbl_downloads", values, "id=" + dlId, null);
					DownloadEvents downloadEventsListener = (DownloadEvents) context;
					downloadEventsListener.onPaused(dlId);
					c.close();
					db.close();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Returns null if the query throws; the caller owns the cursor and must close it.
	 */
	public static Cursor getDlCursor(long dlId, SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from tbl_downloads where id=" + dlId + " limit 1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Lists every download, newest prTime first, with fileId from the tbl_post_file row whose
	 * address equals the url, or null when none matches.
	 */
	public static Cursor getDownloads(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select tbl_downloads.*,tbl_post_file.id as fileId from tbl_downloads  "
					+ "left join tbl_post_file  on tbl_post_file.address = tbl_downloads.url order by tbl_downloads.prTime desc",
					null);
		} catch (Exception e) {
			Log.d("getCursor", "getCursor");
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Returns STATUS_FAILED when the row is missing, because getInt on an empty cursor throws and
	 * the exception is caught.
	 */
	public static int getDlStatus(Integer dlId, SQLiteDatabase db) {
		int status = STATUS_FAILED;
		try {
			Cursor c = db.rawQuery("select status from tbl_downloads where id=" + dlId, null);
			c.moveToFirst();
			status = c.getInt(c.getColumnIndex("status"));
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	static File copyToSdCard(Context context, String fileAddress, long dlId, SQLiteDatabase db) {
		String newFileAddress = fileAddress.replace("assets://", "");
		String storePath = getDownloadPath(context);
		File fileDir = new File(storePath);
		if (!fileDir.isDirectory()) {
			fileDir.mkdirs();
		}
		File file = new File(fileDir, newFileAddress.replace("/", "_"));
		if (file.exists()) {
			return file;
		}

		AssetManager assetManager = context.getAssets();
		InputStream is;
		try {
			is = assetManager.open(newFileAddress);
			newFileAddress = newFileAddress.replace("/", "_");
			Log.d("newFileAddress", "newFileAddress " + newFileAddress);
			OutputStream os = new FileOutputStream(file.getAbsolutePath());
			byte[] buff = new byte[1024];
			int len;
			while ((len = is.read(buff)) > 0) {
				os.write(buff, 0, len);
			}
			os.flush();
			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		String filePath = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put("fileDir", filePath);
		Log.d("fileDir", "fileDir " + filePath);
		file = new File(filePath);
		db.update("tbl_downloads", values, "id=" + dlId, null);

		return file;
	}

	/**
	 * Opens the downloaded file with ACTION_VIEW and closes the passed database on the normal
	 * paths; asset urls are copied to storage first. If no app handles the type, a dialog offers a
	 * chooser built from an intent without a type.
	 */
	public static void openFilebyDlId(final Context context, final SQLiteDatabase db, final long dlId) {
		Log.d("openFilebyDlId", "openFilebyDlId dlId:" + dlId);
		final Cursor c = getDlCursor(dlId, db);
		if (c.getCount() == 0) {
			c.close();
			db.close();
			return;
		}
		c.moveToFirst();
		try {
			File file;
			Intent install = new Intent(Intent.ACTION_VIEW);
			String url = c.getString(c.getColumnIndex("url"));
			if (url.contains("assets://")) {
				file = copyToSdCard(context, url, dlId, db);
			} else {
				file = new File(c.getString(c.getColumnIndex("fileDir")));
			}

			if (!file.exists()) {
				Toast.makeText(context, R.string.fileRemoved, Toast.LENGTH_SHORT).show();
				c.close();
				db.close();
			} else {
				try {
					NotificationManager mNotificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel((int) dlId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The extension is everything after the last dot of the absolute path; an unknown
				// extension yields a null MIME type, and the intent then carries none.
				final String[] filenameArray = file.getAbsolutePath().split("\\.");
				final String extension = filenameArray[filenameArray.length - 1];
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				final String fileType = mime.getMimeTypeFromExtension(extension);
				install.setDataAndType(Uri.fromFile(file), fileType);
				try {
					context.startActivity(install);
				} catch (Exception e) {
					e.printStackTrace();
					View.OnClickListener okListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent install = new Intent(android.content.Intent.ACTION_VIEW);
							install.setData(Uri.fromFile(file));
							Intent chooser = Intent.createChooser(install,
									context.getResources().getString(R.string.selectOne));
							context.startActivity(chooser);
						}
					};
					new okDialog(context, file.toString(),
							context.getResources().getString(R.string.noCompatibilityApp), okListener, true, null)
									.show();
				}
				Log.d("load", "load file ");
				c.close();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Marks pending or running rows as paused when their prTime is more than 80 seconds old; rows
	 * with prTime 0 are left alone. With now at 1000000 ms, a row stamped at 900000 is 100 seconds
	 * old and is paused.
	 */
	public static void updatePausedDownloads(SQLiteDatabase db) {
		Log.d("updatePausedDownloads", "updatePausedDownloads");
		db.execSQL("update tbl_downloads set status=" + STATUS_PAUSED + " where (status =" + STATUS_RUNNING
				+ " or status =" + STATUS_PENDING + ") and (prTime<" + (System.currentTimeMillis() - 80000)
				+ " and prTime>0)");
		Log.d("s", "sssssssss update tbl_downloads set status=" + STATUS_PAUSED + " where (status =" + STATUS_RUNNING
				+ " or status =" + STATUS_PENDING + ") and prTime<" + (System.currentTimeMillis() - 80000));
	}

	/**
	 * Returns the row's fileDir, or null when there is no row or the query fails.
	 */
	public static String getFilePath(SQLiteDatabase db, long dlId) {
		String filePath = null;
		try {
			final Cursor c = db.rawQuery(
					"select * from tbl_downloads where id=" + dlId + " limit 1", null);
			c.moveToFirst();
			if (c.getCount() != 0) {
				filePath = c.getString(c.getColumnIndex("fileDir"));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}
}
