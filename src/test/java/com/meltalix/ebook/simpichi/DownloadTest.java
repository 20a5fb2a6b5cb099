/*
 * Robolectric tests of file downloads against a local ContentServer, reading tbl_downloads
 * directly to follow each download's status. They start, resume, stop and remove downloads from a
 * post screen and from DownloadList, check the bytes written and the requests made, swap in a
 * plain HTTP server that ignores Range, and check that a download waiting on its server doesn't
 * hold up a post, that an empty list closes its screen, and that a sound file can become the
 * notification and alarm sound.
 */
package com.meltalix.ebook.simpichi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Base URL of the content server's files, for download rows the tests insert themselves.
	 */
	static final String FILES = "http://127.0.0.1:8719/files/";
	/**
	 * JUnit builds a new instance for each test, so each test starts its own server and opens the
	 * database anew.
	 */
	ContentServer server = ContentServer.start(ContentServer.PORT);
	Application app = RuntimeEnvironment.getApplication();
	SQLiteDatabase db = new DbHelper(app).open();

	/**
	 * First column of the first row as text, or null when the query has no rows; the cursor is
	 * closed either way.
	 */
	String one(String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	long insertDownload(String title, int status, String url, String fileDir, int size) {
		ContentValues v = new ContentValues();
		v.put("fileTitle", title);
		v.put("status", status);
		v.put("url", url);
		v.put("fileDir", fileDir);
		v.put("totalSize", size);
		// A row with status 8, the status the tests wait for after a complete download, counts all
		// its bytes as downloaded; any other status starts at 0.
		v.put("downloaded", status == 8 ? size : 0);
		v.put("type", 1);
		// prTime orders the list; a test that needs a fixed order spreads these values afterwards.
		v.put("prTime", System.currentTimeMillis());
		return db.insert("tbl_downloads", null, v);
	}

	/** Waits for the list row with this title whose given button shows, and returns it. */
	static View row(Activity a, int list, String title, int button) {
		// Only rows the ListView has laid out as children are searched, so the wanted row must be
		// on screen.
		View[] found = new View[1];
		Wait.until(() -> {
			ListView lv = (ListView) a.findViewById(list);
			for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
				View r = lv.getChildAt(i);
				// The title alone is not enough: a row changes its buttons with the download's
				// state, so the wait lasts until the wanted button shows.
				if (title.equals(((TextView) r.findViewById(R.id.row_title)).getText().toString())
						&& r.findViewById(button).getVisibility() == View.VISIBLE)
					return (found[0] = r) != null;
			}
			return false;
		});
		return found[0];
	}

	@Test
	public void downloadOpenResumeAndRemoveAFileOfAPost() throws Exception {
		byte[] book = Files.readAllBytes(new File("stubs/server/files/book.bin").toPath());
		showContent post = PostScreenTest.open("The Long Book", "onId", 103);
		row(post, R.id.post_files, "The long book", R.id.download).findViewById(R.id.download).performClick();
		Wait.until(() -> "8".equals(one("select status from tbl_downloads")));
		String path = one("select fileDir from tbl_downloads");
		// The file lies under DownloadTask's download directory and holds the served bytes, and
		// one notification was posted.
		assertTrue(path, path.startsWith(DownloadTask.getDownloadPath(app)));
		assertArrayEquals(book, Files.readAllBytes(new File(path).toPath()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		row(post, R.id.post_files, "The long book", R.id.showFile).findViewById(R.id.showFile).performClick();
		// Opening a finished file starts an ACTION_VIEW intent on its file URI.
		Intent open = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(path)), open.getData());

		// paused with the first 100000 bytes on disk: resume asks for the rest (a whole body would overgrow the file)
		Files.write(new File(path).toPath(), Arrays.copyOf(book, 100000));
		db.execSQL("update tbl_downloads set status=4, downloaded=100000");
		// Requests to files are counted before the resume, so exactly one more shows a single
		// ranged request completed the file.
		int files = server.requests("files");
		DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
		row(list, R.id.downloadList, "The long book", R.id.resumeDl).findViewById(R.id.resumeDl).performClick();
		Wait.until(() -> "8".equals(one("select status from tbl_downloads")));
		assertArrayEquals(book, Files.readAllBytes(new File(path).toPath()));
		assertEquals(files + 1, server.requests("files"));
		// a server that ignores Range sends the whole file again: it replaces the part on disk
		Files.write(new File(path).toPath(), Arrays.copyOf(book, 100000));
		db.execSQL("update tbl_downloads set status=4, downloaded=100000");
		server.stop();
		// The replacement server binds the same port once the content server has stopped, and
		// answers every path with 200 and the whole file.
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", ContentServer.PORT), 0);
		whole.createContext("/", ex -> {
			ex.sendResponseHeaders(200, book.length);
			ex.getResponseBody().write(book);
			ex.close();
		});
		whole.start();
		try {
			DownloadList again = Robolectric.buildActivity(DownloadList.class).setup().get();
			row(again, R.id.downloadList, "The long book", R.id.resumeDl).findViewById(R.id.resumeDl).performClick();
			Wait.until(() -> "8".equals(one("select status from tbl_downloads")));
		} finally {
			whole.stop(0);
		}
		// The file equals the book, not 100000 bytes followed by the whole book again.
		assertArrayEquals(book, Files.readAllBytes(new File(path).toPath()));

		// The first DownloadList is still open and is used for removal; the dialog must ask with
		// confirmDel before the row and the file go.
		row(list, R.id.downloadList, "The long book", R.id.removeFile).findViewById(R.id.removeFile).performClick();
		AlertDialog confirm = Wait.latest(AlertDialog.class);
		assertEquals(app.getString(R.string.confirmDel), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> one("select count(*) from tbl_downloads").equals("0"));
		assertFalse(new File(path).exists());
		// the removed (last) row leaves the list
		Wait.until(() -> list.lv.getAdapter() == null || list.lv.getAdapter().getCount() == 0);
	}

	@Test
	public void downloadsScreenListsRefreshesStopsAndFails() throws Exception {
		insertDownload("Running file", 2, FILES + "book.bin", null, 307200);
		insertDownload("Missing file", 4, FILES + "missing.bin", null, 100);
		long done = insertDownload("Done file", 8, FILES + "notes.txt", "/nowhere/notes.txt", 10);
		// Adding the id makes the three prTime values distinct, with later rows newer.
		db.execSQL("update tbl_downloads set prTime=prTime+id");
		DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
		row(list, R.id.downloadList, "Done file", R.id.showFile);
		assertEquals(3, list.lv.getCount());

		db.execSQL("update tbl_downloads set fileTitle='Renamed file' where id=" + done);
		// Both wall time and the main looper's clock are moved past 2 s before the renamed row is
		// looked for.
		Thread.sleep(2100); // the list reloads at most every 2 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		row(list, R.id.downloadList, "Renamed file", R.id.showFile);

		// rows by prTime desc: the middle row's buttons change, not those of the row bound last
		View missing = row(list, R.id.downloadList, "Missing file", R.id.resumeDl);
		missing.findViewById(R.id.resumeDl).performClick();
		// The buttons switch as soon as resume is tapped, before the request for missing.bin has
		// failed.
		assertEquals(View.VISIBLE, missing.findViewById(R.id.stopDl).getVisibility());
		assertEquals(View.GONE, missing.findViewById(R.id.resumeDl).getVisibility());
		// The request for missing.bin fails: the row's status becomes 16 and the failedDl toast
		// shows.
		Wait.until(() -> "16".equals(one("select status from tbl_downloads where fileTitle='Missing file'")));
		Wait.until(() -> app.getString(R.string.failedDl).equals(ShadowToast.getTextOfLatestToast()));

		row(list, R.id.downloadList, "Running file", R.id.stopDl).findViewById(R.id.stopDl).performClick();
		// Stopping writes status 4 at once, and the row then offers resume.
		assertEquals("4", one("select status from tbl_downloads where fileTitle='Running file'"));
		row(list, R.id.downloadList, "Running file", R.id.resumeDl);
	}

	@Test
	public void postLoadsWhileADownloadWaitsOnItsServer() throws Exception {
		// The socket from Wait.silent is closed by try-with-resources when the test ends; its port
		// goes into the row's URL.
		try (ServerSocket silent = Wait.silent(0)) {
			insertDownload("Held file", 4, "http://127.0.0.1:" + silent.getLocalPort() + "/held.bin", null, 100);
			DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
			row(list, R.id.downloadList, "Held file", R.id.resumeDl).findViewById(R.id.resumeDl).performClick();
			Wait.until(() -> "1".equals(one("select status from tbl_downloads"))); // pending: connecting
			// While that download is still connecting, post 101 must open and show its text.
			assertTrue(PostScreenTest.shown(PostScreenTest.open("The Amber Lighthouse", "onId", 101)).contains("light the amber lamp"));
		}
	}

	@Test
	public void emptyDownloadsScreenTellsAndCloses() {
		DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
		// With no rows the screen toasts emptyDlList and finishes itself.
		assertEquals(app.getString(R.string.emptyDlList), ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}

	/** Fault: the notification and alarm buttons were bound the other way round. */
	@Test
	public void soundRowSetsNotificationAndAlarmSounds() throws Exception {
		// Setting default sounds needs WRITE_SETTINGS, granted on the shadow application.
		shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
		// Robolectric's FakeMediaProvider refuses the _data column that a pre-Q app writes
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			int rows;
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			// Inserts succeed with ids 1, 2, 3 and so on appended to the given URI; queries return
			// null and updates and deletes change nothing.
			public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, ++rows); }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		File tone = new File(app.getFilesDir(), "tone.wav");
		// The tone is copied into app storage so the row's fileDir names a real file.
		Files.copy(new File("stubs/server/files/tone.wav").toPath(), tone.toPath());
		insertDownload("Evening tone", 8, FILES + "tone.wav", tone.getPath(), 4844);
		insertDownload("Book", 8, FILES + "book.bin", tone.getPath() + ".bin", 307200);
		DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
		assertEquals(View.GONE, row(list, R.id.downloadList, "Book", R.id.showFile).findViewById(R.id.optionItems)
				.getVisibility());

		row(list, R.id.downloadList, "Evening tone", R.id.optionItems).findViewById(R.id.notifTarget).performClick();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// The notification target sets only the notification sound; the alarm stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		row(list, R.id.downloadList, "Evening tone", R.id.optionItems).findViewById(R.id.alarmTarget).performClick();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The alarm target sets the alarm sound and leaves the ringtone unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(app.getString(R.string.settingDone), ShadowToast.getTextOfLatestToast());
	}
}
