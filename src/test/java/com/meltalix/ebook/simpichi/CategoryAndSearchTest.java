/*
 * Robolectric tests of the category and search screens, run against a local ContentServer started
 * before each test and the app database opened through DbHelper. Category screens are opened by
 * local row or server id and checked online, offline, across pages and after a timeout; search
 * screens are driven through the field, the button and the type dialog, and checked offline,
 * across pages, after recreation and after a pause. Some tests keep AsyncTask work in a list to
 * decide when each request runs.
 */
package com.meltalix.ebook.simpichi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CategoryAndSearchTest {

	/**
	 * Reassigned from the result of Wait.timeOut in the timeout tests.
	 */
	ContentServer server;

	@Before
	public void startServer() {
		server = ContentServer.start(ContentServer.PORT);
	}

	/**
	 * Each call opens the app database through a new DbHelper, so rows inserted here are the rows
	 * the screens read.
	 */
	static SQLiteDatabase db() {
		return new DbHelper(RuntimeEnvironment.getApplication()).open();
	}

	/** PostCategory with the extras PostList puts for a type-1 row. */
	static PostCategory category(long ofId, long onId) {
		// The tests pass 0 for the id they don't use: category(0, 3) opens server category 3,
		// category(50, 0) the local row 50.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCategory.class)
				.putExtra("ofId", ofId).putExtra("onId", onId).putExtra("title", "Sound Shelf")
				.putExtra("img", "http://127.0.0.1:8719/img/cat.png");
		return Robolectric.buildActivity(PostCategory.class, intent).setup().get();
	}

	static String title(ListView list, int position) {
		return ((PostItem) list.getItemAtPosition(position)).title;
	}

	/** Taps a row (with its real row view) and returns the activity it starts (started on a timer). */
	static Intent tap(Activity activity, ListView list, int position) {
		// Clearing first makes sure the returned intent is the one this tap started.
		shadowOf(activity).clearNextStartedActivities();
		// getView builds a real row for the click, and the position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent[] next = new Intent[1];
		Wait.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void onlineCategoryListsStoresAndOpensPostByItsServerId() {
		SQLiteDatabase db = db();
		// Local row 301 shares its id with the server's post 301 in this category, so reading a
		// local row by that id would show the wrong text.
		db.execSQL("insert into tbl_posts(id,title,content) values(301,'Unrelated','<p>Unrelated row</p>')");
		PostCategory screen = category(0, 3);
		ListView list = (ListView) screen.findViewById(R.id.listView);
		Wait.until(() -> list.getAdapter() != null);
		assertEquals(3, list.getCount());
		assertEquals("Morning Birds", title(list, 0));
		assertEquals("Distant Drums", title(list, 2));

		// Opening category 3 stores its parent chain: category 2 "Gallery" under the root 0, then
		// category 3 under 2.
		Cursor c = db.rawQuery("select id,parent,title from tbl_category order by id", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("2 0 Gallery", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2));
		c.moveToNext();
		assertEquals("3 2 Sound Shelf", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2));
		// The category is also kept as a post row of type 1 with subtype 3 and onlineId 3, the
		// shape the offline test reads back.
		c = db.rawQuery("select type,subtype,title from tbl_posts where onlineId=3", null);
		assertTrue(c.moveToFirst());
		assertEquals("1 3 Sound Shelf", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2));

		// post 301's server id equals the unrelated local row's id: it must open the server's post
		Intent open = tap(screen, list, 0);
		assertEquals(showContent.class.getName(), open.getComponent().getClassName());
		// The row passes its server id as onId and 0 as ofId; the page loaded from that intent
		// must be the server's text, not local row 301.
		assertEquals(301L, open.getLongExtra("onId", -1));
		assertEquals(0L, open.getLongExtra("ofId", -1));
		showContent post = Robolectric.buildActivity(showContent.class, open).setup().get();
		Wait.until(() -> post.webView != null && shadowOf(post.webView).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(post.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Birdsong at dawn"));
		assertFalse(html.contains("Unrelated row"));
	}

	/** Fault: each online page set the list's adapter again, which took the list back to its top. */
	@Test
	public void nextOnlinePageKeepsTheCategoryListWhereItWas() {
		List<Runnable> held = new ArrayList<>();
		// Each AsyncTask started from here is kept in held instead of running, so the test runs
		// each page's request when it chooses.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			ListView list = (ListView) category(0, 1).findViewById(R.id.listView);
			held.remove(0).run(); // the first page
			// Ten rows from the first page and one new held task: the list has asked for the next
			// page.
			Wait.until(() -> list.getCount() == 10 && held.size() == 1);
			list.setSelection(4);
			Wait.until(() -> list.getFirstVisiblePosition() > 0);
			int first = list.getFirstVisiblePosition();
			held.remove(0).run(); // the next page
			// The second page adds four rows, 10 + 4 = 14, and the first visible row must stay
			// where it was.
			Wait.until(() -> list.getCount() == 14);
			assertEquals(first, list.getFirstVisiblePosition());
		} finally {
			// Passing null brings back the normal executor for the tests that follow.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void silentCategoryTimesOutIntoRetryDialogWhoseYesLoads() throws Exception {
		PostCategory[] screen = new PostCategory[1];
		// Wait.timeOut gets the running server and a supplier that opens category 3 and yields its
		// task; the server it returns is kept from then on.
		server = Wait.timeOut(server, () -> (screen[0] = category(0, 3)).asyncTask);
		ListView list = (ListView) screen[0].findViewById(R.id.listView);
		// After the retry dialog's yes, the three posts of category 3 must load.
		Wait.until(() -> list.getAdapter() != null && list.getCount() == 3);
		assertEquals("Morning Birds", title(list, 0));
	}

	@Test
	public void offlineCategoryListsLocalPostsOfItsSubtypeOrShowsEmptyMessage() {
		Wait.offline();
		SQLiteDatabase db = db();
		// Row 50 is a stored category with subtype 9 and server id 3; row 51 has subtype 10 and no
		// server id.
		db.execSQL("insert into tbl_posts(id,title,type,subtype,onlineId) values(50,'Shelf',1,9,3),(51,'Bare',1,10,0)");
		// Posts 60 and 61 are in category 9 and post 62 in category 4, so only the first two may
		// be listed.
		db.execSQL("insert into tbl_posts(id,title,categoryId) values(60,'Local A',9),(61,'Local B',9),(62,'Elsewhere',4)");
		PostCategory screen = category(50, 0);
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Offline the list is filled at once from the database, with no wait.
		assertEquals(2, list.getCount());
		assertEquals("Local A", title(list, 0));
		assertEquals("Local B", title(list, 1));
		assertEquals(View.GONE, screen.findViewById(R.id.message).getVisibility());
		// opened from an online list (only the server id) without network: the stored row is found by it
		ListView byServerId = (ListView) category(0, 3).findViewById(R.id.listView);
		// Server id 3 leads to row 50 through its onlineId, and its subtype 9 to the same two
		// posts.
		assertEquals(2, byServerId.getCount());
		assertEquals("Local A", title(byServerId, 0));

		PostCategory empty = category(51, 0);
		// Row 51's subtype 10 has no posts, so the message shows over an empty list.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.message).getVisibility());
		assertEquals(0, ((ListView) empty.findViewById(R.id.listView)).getCount());
	}

	/** Types the word, taps the search button and picks online in the type dialog. */
	static void searchOnline(SearchActivity screen, String word) {
		screen.searchET.setText(word);
		screen.findViewById(R.id.searchBtn).performClick();
		// The latest dialog must be the search type chooser; its negative button is the online
		// choice.
		AlertDialog type = Wait.latest(AlertDialog.class);
		assertEquals(screen.getString(R.string.searchType), shadowOf(type).getTitle().toString());
		type.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchNoticeForEmptyFieldAndOfflineSearchOverTitleAndContent() {
		// Row 1 matches "apple" by title in another case, row 2 only by content, row 3 not at all.
		db().execSQL("insert into tbl_posts(id,title,content) values(1,'Red Apple',''),(2,'Pie','<p>apple pie</p>'),(3,'Sky','blue')");
		Wait.offline();
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		TextView notice = (TextView) screen.findViewById(R.id.searchNotice);
		screen.findViewById(R.id.searchBtn).performClick();
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(screen.getString(R.string.emptySearchField), notice.getText().toString());

		screen.searchET.setText("apple");
		screen.findViewById(R.id.searchBtn).performClick();
		// Offline no type dialog appears and the database search runs at once.
		assertNull(Wait.latest(AlertDialog.class));
		assertEquals(2, screen.searchResultLv.getCount());
		assertEquals("Red Apple", title(screen.searchResultLv, 0));
		assertEquals("Pie", title(screen.searchResultLv, 1));

		// no match: a fresh screen tells so
		SearchActivity none = Robolectric.buildActivity(SearchActivity.class).setup().get();
		none.searchET.setText("pear");
		none.findViewById(R.id.searchBtn).performClick();
		TextView noMatch = (TextView) none.findViewById(R.id.searchNotice);
		assertEquals(View.VISIBLE, noMatch.getVisibility());
		assertEquals(none.getString(R.string.notMatch), noMatch.getText().toString());
	}

	@Test
	public void onlineSearchPagesOpensResultAndKeepsRowsAcrossRecreation() throws Exception {
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity screen = controller.get();
		// Search requests counted before this search, to show at least two pages were asked for.
		int requests = server.requests("search");
		searchOnline(screen, "the");
		ListView list = screen.searchResultLv;
		// the first page leaves fewer than 8 rows below the screen, so the list asks for the next
		Wait.until(() -> list.getCount() == 20);
		assertEquals("The Amber Lighthouse", title(list, 0));
		assertTrue(server.requests("search") >= requests + 2);
		// scrolled to the end: the last page is empty
		list.setSelection(19);
		Wait.until(() -> screen.endSearchResult);

		Intent open = tap(screen, list, 0);
		assertEquals(showContent.class.getName(), open.getComponent().getClassName());
		assertEquals(101L, open.getLongExtra("onId", 0));

		// jsonCache holds the rows loaded so far; its length must match the list's row count
		// before recreation.
		JSONArray saved = screen.jsonCache;
		controller.recreate();
		SearchActivity again = controller.get();
		assertNotSame(screen, again);
		assertEquals("the", again.searchET.getText().toString());
		assertEquals(list.getCount(), saved.length());
		// The restored list may hold more rows than were saved, but its first rows must match them
		// in order.
		assertTrue(again.searchResultLv.getCount() >= saved.length());
		for (int i = 0; i < saved.length(); i++)
			assertEquals(saved.getJSONObject(i).getString("title"), title(again.searchResultLv, i));
		// the restored list's next page is not a first search: a second recreation restores the rows too
		Wait.until(() -> again.endSearchResult);
		// Reaching the end of a restored list must not be reported as a search with no match.
		assertNotEquals(again.getString(R.string.notMatch), again.notic.getText().toString());
		controller.recreate();
		assertEquals(saved.length(), controller.get().searchResultLv.getCount());
	}

	@Test
	public void silentSearchTimesOutIntoRetryDialogWhoseYesAsksAgain() throws Exception {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// As in the category timeout test, Wait.timeOut gets the running server and a supplier
		// that starts the search and yields its task.
		server = Wait.timeOut(server, () -> {
			searchOnline(screen, "harbor");
			return screen.asyncTask;
		});
		Wait.until(() -> screen.searchResultLv.getCount() == 2);
	}

	@Test
	public void offlineSearchShowsItsNoticeAfterAnOnlineSearchEnded() {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		searchOnline(screen, "harbor");
		// The online search runs to its end first; the offline search after it must still show
		// notMatch.
		Wait.until(() -> screen.endSearchResult);
		Wait.offline();
		screen.searchET.setText("zzqx");
		screen.findViewById(R.id.searchBtn).performClick();
		assertEquals(View.VISIBLE, screen.notic.getVisibility());
		assertEquals(screen.getString(R.string.notMatch), screen.notic.getText().toString());
	}

	@Test
	public void newOnlineSearchWorksAfterPauseCancelledOne() {
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity screen = controller.get();
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add); // the request stays pending
		searchOnline(screen, "harbor");
		AsyncTask<String, Void, String> pending = screen.asyncTask;
		// One held task: the online request was started but has not run.
		assertEquals(1, held.size());
		controller.pause().resume(); // onPause cancels it
		// With the executor restored, the test waits for the held task to report FINISHED and
		// checks that it was cancelled.
		ShadowPausedAsyncTask.overrideExecutor(null);
		Wait.until(() -> pending.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(pending.isCancelled());

		// A new online search on the same screen must bring the single match for "velvet".
		searchOnline(screen, "velvet");
		Wait.until(() -> screen.searchResultLv.getCount() == 1);
		assertEquals("Velvet Night", title(screen.searchResultLv, 0));
		// an ampersand is part of the searched text, not a new parameter: no post holds "amber & lamp"
		searchOnline(screen, "amber & lamp");
		Wait.until(() -> screen.endSearchResult);
		assertEquals(0, screen.searchResultLv.getCount());
	}
}
