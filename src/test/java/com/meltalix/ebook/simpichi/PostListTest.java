/*
 * Tests the PostList tab fragments. Online, posts page in through morePostCat requests until an
 * empty page stops paging. Gallery is a grid and Stories a list, and a row tap opens showContent
 * or PostCategory with the extras they read. Failed or silent page requests lead to the retry
 * dialog. Offline, posts page from tbl_posts 40 at a time. Also covered are row recycling colours
 * and the no-network message below the rows. A server is started before every test; onlineMain
 * waits until both tabs exist and Gallery has finished paging.
 */
package com.meltalix.ebook.simpichi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltalix.ebook.view.ExpandableHeightGridView;

import contentserver.ContentServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PostListTest {

	/**
	 * Reassigned when a test restarts the server, so request counts are read from the live one.
	 */
	ContentServer server;

	@Before
	public void startServer() {
		server = ContentServer.start(ContentServer.PORT);
	}

	static ViewPager pager(MainActivity main) {
		return (ViewPager) main.findViewById(R.id.pager);
	}

	/** The tab's PostList fragment (the pager adapter hands back the one it made). */
	static PostList tab(MainActivity main, int position) {
		ViewPager pager = pager(main);
		return (PostList) pager.getAdapter().instantiateItem(pager, position);
	}

	/** MainActivity online, both tabs built, the shown (last) Gallery tab done paging. */
	static MainActivity onlineMain() {
		return onlineMain(Robolectric.buildActivity(MainActivity.class).setup());
	}

	static MainActivity onlineMain(ActivityController<MainActivity> controller) {
		MainActivity main = controller.get();
		// getChildCount()==2 means both pages' views are attached; tab 1's finishedPostCat means
		// Gallery has stopped paging before the test acts.
		Wait.until(() -> pager(main).getAdapter() != null && pager(main).getChildCount() == 2
				&& tab(main, 1).finishedPostCat);
		return main;
	}

	/** Moves the list to its last row and lets the fragment's scroll check run. */
	static void scrollToEnd(PostList tab) {
		// setSelection alone fires no scroll check here, so the test waits for the last row to be
		// visible and then calls OnScroll itself.
		int last = tab.postView.getCount() - 1;
		tab.postView.setSelection(last);
		Wait.until(() -> tab.postView.getLastVisiblePosition() == last);
		tab.OnScroll();
	}

	@Test
	public void onlineTabsPageAndOpenPostOrCategory() throws Exception {
		MainActivity main = onlineMain();
		PostList stories = tab(main, 0), gallery = tab(main, 1);
		assertTrue(gallery.postView instanceof ExpandableHeightGridView);
		// Gallery is a three-column grid of 5 items; Stories is a list of 10 whose paging is not
		// finished.
		assertEquals(3, ((GridView) gallery.postView).getNumColumns());
		assertEquals(5, gallery.adapter.getCount());
		assertTrue(stories.postView instanceof ListView);
		assertEquals(10, stories.adapter.getCount());
		assertFalse(stories.finishedPostCat);

		int requests = server.requests("morePostCat");
		// Showing the Stories page loads its next page (10 to 14, ending with Maple Street).
		pager(main).setCurrentItem(0);
		Wait.until(() -> stories.adapter.getCount() == 14);
		assertEquals("Maple Street", stories.adapter.getItem(13).title);
		// scrolled to the end: the next page is empty and paging stops
		scrollToEnd(stories);
		Wait.until(() -> stories.finishedPostCat);
		assertEquals(14, stories.adapter.getCount());
		// Two page requests: the one that brought rows 11 to 14 and the empty one that ended
		// paging.
		assertEquals(requests + 2, server.requests("morePostCat"));

		shadowOf(main).clearNextStartedActivities();
		stories.postView.performItemClick(null, 1, 1);
		Intent post = shadowOf(main).getNextStartedActivity();
		assertEquals(showContent.class.getName(), post.getComponent().getClassName());
		// The tapped row at position 1 passes its onId 102, its title, the position, and all 14
		// rows as a JSON postList.
		assertEquals(102L, post.getLongExtra("onId", 0));
		assertEquals("Evening Tone", post.getStringExtra("title"));
		assertEquals(1, post.getIntExtra("position", -1));
		JSONArray list = new JSONArray(post.getStringExtra("postList"));
		assertEquals(14, list.length());
		assertEquals(114, list.getJSONObject(13).getLong("onId"));

		// Gallery row 0 is a category, so it opens PostCategory with onId 3, its title and image
		// address.
		gallery.postView.performItemClick(null, 0, 0);
		Intent cat = shadowOf(main).getNextStartedActivity();
		assertEquals(PostCategory.class.getName(), cat.getComponent().getClassName());
		assertEquals(3L, cat.getLongExtra("onId", 0));
		assertEquals("Sound Shelf", cat.getStringExtra("title"));
		assertEquals("http://127.0.0.1:8719/img/cat.png", cat.getStringExtra("img"));
	}

	@Test
	public void pageFailingAfterRowTapStillOffersRetry() {
		MainActivity main = onlineMain();
		PostList stories = tab(main, 0);
		pager(main).setCurrentItem(0);
		Wait.until(() -> stories.adapter.getCount() == 14);
		// the tap finds the finished page request, as the user leaves the list and comes back
		stories.postView.performItemClick(null, 1, 1);
		// Stopping after the tap makes the next page request fail; the dialog must still appear
		// and the loading view must be INVISIBLE.
		server.stop();
		scrollToEnd(stories);
		Wait.until(() -> stories.alertDialog != null && stories.alertDialog.isShowing());
		assertEquals(View.INVISIBLE, stories.loading.getVisibility());
	}

	@Test
	public void silentPageTimesOutIntoRetryDialogWhoseYesLoadsIt() throws Exception {
		MainActivity main = onlineMain();
		PostList stories = tab(main, 0);
		// Keeping the first page task lets the wait tell when showing the tab has started a new
		// page request.
		AsyncTask<String, Void, String> firstPage = stories.asyncTask;
		server = Wait.timeOut(server, () -> {
			pager(main).setCurrentItem(0);
			Wait.until(() -> stories.asyncTask != firstPage);
			return stories.asyncTask;
		});
		Wait.until(() -> stories.adapter.getCount() == 14);
		assertFalse(stories.alertDialog.isShowing());
	}

	@Test
	public void offlineTabPagesFortyPostsFromDatabase() {
		Wait.offline();
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).open();
		// One top-level category with 45 posts dated 1 to 45, so date order is the reverse of
		// insert order.
		db.execSQL("insert into tbl_category(id,title,template,parent,sort) values(7,'Local',1,0,1)");
		for (int i = 1; i <= 45; i++)
			db.execSQL("insert into tbl_posts(id,title,categoryId,date) values(" + i + ",'Post " + i + "',7," + i + ")");
		// This connection is closed before the activity opens the database itself.
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until(() -> pager(main).getAdapter() != null && pager(main).getChildCount() == 1
				&& tab(main, 0).adapter != null);
		PostList tab = tab(main, 0);
		// The first offline page holds 40 rows, newest date first, so Post 45 is row 0.
		assertEquals(40, tab.adapter.getCount());
		assertEquals("Post 45", tab.adapter.getItem(0).title);

		// Scrolling loads the remaining 5 rows and ends paging: 45 rows with Post 1 last.
		scrollToEnd(tab);
		Wait.until(() -> tab.finishedPostCat);
		assertEquals(45, tab.adapter.getCount());
		assertEquals("Post 1", tab.adapter.getItem(44).title);
	}

	@Test
	public void recycledRowOfUnvisitedPostIsNotGrey() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PostListAdapter adapter = new PostListAdapter(activity, 0, 1);
		// The boolean sets whether the post was seen; only the seen one starts grey (#777777).
		adapter.add(new PostItem("Seen", 1, 0, "", true, 0, 0));
		adapter.add(new PostItem("New", 2, 0, "", false, 0, 0));
		ListView parent = new ListView(activity);
		View row = adapter.getView(0, null, parent);
		TextView title = (TextView) row.findViewById(R.id.row_title);
		assertEquals(Color.parseColor("#777777"), title.getCurrentTextColor());
		// The same row view is reused for the unseen post, so the adapter must reset the colour,
		// or the grey would carry over.
		assertSame(row, adapter.getView(1, row, parent));
		assertEquals("New", title.getText().toString());
		assertNotEquals(Color.parseColor("#777777"), title.getCurrentTextColor());
	}

	@Test
	public void noNetworkShowsMessageBelowRowsAndFailedPageOffersRetry() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = onlineMain(controller);
		PostList stories = tab(main, 0);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after going offline.
		NetworkInfo network = cm.getActiveNetworkInfo();
		Wait.offline();
		pager(main).setCurrentItem(0);
		// Without network, showing the tab reveals the message and its messageTarget.
		Wait.until(() -> stories.getView().findViewById(R.id.message).getVisibility() == View.VISIBLE);
		View target = stories.getView().findViewById(R.id.messageTarget);
		assertEquals(View.VISIBLE, target.getVisibility());
		Wait.until(() -> !target.isLayoutRequested());
		assertTrue(stories.postView.getHeight() > 0);
		// The target lies below the list, which still has height, so the message shows under the
		// rows rather than over them.
		assertTrue(target.getTop() >= stories.postView.getBottom());
		// the wifi receiver made while the tab shows is registered, so pausing unregisters it
		controller.pause().resume();

		// network back but the server gone: the page request fails and the retry dialog shows
		shadowOf(cm).setActiveNetworkInfo(network);
		server.stop();
		stories.OnScroll();
		Wait.until(() -> stories.alertDialog != null && stories.alertDialog.isShowing());
		assertEquals(main.getString(R.string.wantToTry), shadowOf(stories.alertDialog).getMessage());
		// Once the retry dialog shows, the no-network target is hidden.
		assertEquals(View.GONE, stories.getView().findViewById(R.id.messageTarget).getVisibility());

		// No: the failed request's timeout watchdog brings no second dialog
		AlertDialog first = stories.alertDialog;
		// No dismisses the dialog; idling past the timeout watchdog must leave this same dialog as
		// stories.alertDialog, hidden.
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Wait.idle(10500);
		assertSame(first, stories.alertDialog);
		assertFalse(first.isShowing());

		// Yes asks again
		stories.OnScroll();
		Wait.until(() -> stories.alertDialog != first && stories.alertDialog.isShowing());
		// Restarting before Yes lets the reloaded page fill the list to 14.
		server = ContentServer.start(ContentServer.PORT);
		stories.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> stories.adapter.getCount() == 14);
		assertTrue(server.requests("morePostCat") >= 1);
	}
}
