/*
 * Tests showContent, the post screen. Opened by online id, it fetches the post from the server and
 * stores it in tbl_posts with its category and files; opened by local id, it reads the database.
 * Either way the post shows in a WebView or TextView. Also covered are video posts, the popup
 * menu's zoom, share and next, favourites and the FavedPosts dialog, paid posts with and without
 * the pay permission, and retry when the server is down or silent. JUnit builds a new instance per
 * test, so each test starts the server and opens its own db connection through the field
 * initialisers. serverUp restarts the server after each test.
 */
package com.meltalix.ebook.simpichi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import contentserver.ContentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostScreenTest {
	/**
	 * The permission the paid-post test grants so its purchase flow starts instead of the
	 * missing-permission dialog.
	 */
	static final String PAY = "com.farsitel.bazaar.permission.PAY_THROUGH_BAZAAR";
	ContentServer server = ContentServer.start(ContentServer.PORT);
	Application app = RuntimeEnvironment.getApplication();
	SQLiteDatabase db = new DbHelper(app).open();

	@After
	public void serverUp() {
		ContentServer.start(ContentServer.PORT);
	}

	static showContent open(String title, String key, long id) {
		// The key is "onId" to load from the server or "ofId" to load the local row.
		return open(new Intent(RuntimeEnvironment.getApplication(), showContent.class).putExtra("title", title)
				.putExtra(key, id));
	}

	static showContent open(Intent intent) {
		return Robolectric.buildActivity(showContent.class, intent).setup().get();
	}

	static String shown(showContent a) {
		// Waits until the WebView exists and has had data loaded, then returns that HTML.
		Wait.until(() -> a.webView != null && shadowOf(a.webView).getLastLoadDataWithBaseURL() != null);
		return shadowOf(a.webView).getLastLoadDataWithBaseURL().data;
	}

	String one(String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			// Returns the first column of the first row, or null when there are no rows, which
			// tests use to assert absence.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	long insertPost(String title, String content, int faved, long favedTime) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("content", content);
		v.put("faved", faved);
		v.put("favedTime", favedTime);
		// The row is inserted without onlineId; the returned rowid is the local id tests pass as
		// ofId.
		return db.insert("tbl_posts", null, v);
	}

	@Test
	public void onlinePostIsStoredWithCategoryAndFilesAndShownInWebView() {
		int before = server.requests("postContent");
		showContent a = open("The Amber Lighthouse", "onId", 101);
		assertTrue(shown(a).contains("light the amber lamp"));
		// the server's HTML, under a file base, reads no other file and no other origin
		assertFalse(a.webView.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(a.webView.getSettings().getAllowUniversalAccessFromFileURLs());
		// One online open makes exactly one postContent request.
		assertEquals(before + 1, server.requests("postContent"));
		assertTrue(one("select content from tbl_posts where onlineId=101").contains("light the amber lamp"));
		assertEquals("The Amber Lighthouse", one("select title from tbl_posts where onlineId=101"));
		// The post's category is stored too, as id 1 titled Stories with sort 1.
		assertEquals("Stories", one("select title from tbl_category where id=1"));
		assertEquals("1", one("select sort from tbl_category where id=1"));

		showContent b = open("Evening Tone", "onId", 102);
		shown(b);
		String local = one("select id from tbl_posts where onlineId=102");
		// Post 102's file is kept under its local post id with title, onlineId 501 and address.
		assertEquals("Evening tone (WAV)", one("select title from tbl_post_file where postId=" + local));
		assertEquals("501", one("select onlineId from tbl_post_file where postId=" + local));
		assertEquals("http://127.0.0.1:8719/files/tone.wav", one("select address from tbl_post_file where postId=" + local));
	}

	@Test
	public void offlinePostIsShownWithoutServerInWebViewAndTextView() {
		long id = insertPost("Stored tale", "<p>A <b>stored</b> tale.</p>", 0, 0);
		int before = server.requests("postContent");
		showContent a = open("Stored tale", "ofId", id);
		assertTrue(shown(a).contains("<p>A <b>stored</b> tale.</p>"));
		// Opening by ofId makes no server request.
		assertEquals(before, server.requests("postContent"));
		assertEquals("Stored tale", ((TextView) a.findViewById(R.id.postTitle)).getText().toString());

		View page = LayoutInflater.from(a).inflate(R.layout.post_content_text_view, null);
		// The text view strips tags, turning <p>A <b>stored</b> tale.</p> into "A stored tale.".
		a.showContentInTextView(page);
		assertEquals("A stored tale.", ((TextView) page.findViewById(R.id.showContentView)).getText().toString().trim());
	}

	@Test
	public void videoOnlyPostShowsVideoTab() {
		showContent a = open("Harbor Clip", "onId", 201);
		// mv is set once the video tab is built; it is a VideoView pointed at the clip file.
		Wait.until(() -> a.mv != null);
		assertEquals("http://127.0.0.1:8719/files/clip.mp4", shadowOf((VideoView) a.mv).getVideoURIString());
	}

	@Test
	public void menuZoomsSharesAndOpensNextPost() throws Exception {
		long id = insertPost("First", "<p>Share this tale.</p>", 0, 0);
		// Type 0 rows are posts and type 1 rows categories; Next from position 0 skips the Stories
		// category row.
		JSONArray list = new JSONArray()
				.put(new JSONObject().put("title", "First").put("ofId", id).put("onId", 0).put("type", 0))
				.put(new JSONObject().put("title", "Stories").put("ofId", 0).put("onId", 1).put("type", 1))
				.put(new JSONObject().put("title", "Evening Tone").put("ofId", 0).put("onId", 102).put("type", 0));
		showContent a = open(new Intent(app, showContent.class).putExtra("title", "First").putExtra("ofId", id)
				.putExtra("postList", list.toString()).putExtra("position", 0));
		shown(a);

		// Zooming in moves textZoom from 100 to 120 in SETTING and in the WebView; zooming out
		// brings it back to 100.
		menu(a, R.id.btnZoomIn);
		assertEquals(120, app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).getInt("textZoom", 100));
		assertEquals(120, a.webView.getSettings().getTextZoom());
		menu(a, R.id.btnZoomOut);
		assertEquals(100, app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).getInt("textZoom", 0));

		menu(a, R.id.btnShare);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the post content with tags removed.
		assertEquals("Share this tale.", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

		menu(a, R.id.btnNext);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(showContent.class.getName(), next.getComponent().getClassName());
		assertEquals(102, next.getLongExtra("onId", 0));
		assertEquals("Evening Tone", next.getStringExtra("title"));
		assertEquals(2, next.getIntExtra("position", 0)); // where it stands in the list, past the category row
		// Opening the next post finishes this screen.
		assertTrue(a.isFinishing());
	}

	static void menu(showContent a, int button) {
		// Finding btnPrev confirms the latest popup is the post menu before the button is clicked.
		a.findViewById(R.id.menu).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertNotNull(popup.getContentView().findViewById(R.id.btnPrev));
		popup.getContentView().findViewById(button).performClick();
	}

	@Test
	public void favouriteIsStoredAndFavouritesDialogListsNewestFirst() {
		long tale = insertPost("Tale", "<p>Tale</p>", 0, 0);
		showContent a = open("Tale", "ofId", tale);
		shown(a);
		new FavedPosts().show(a.getSupportFragmentManager(), "FavedPosts");
		// With no favourites, FavedPosts shows only the emptyList toast.
		Wait.until(() -> app.getString(R.string.emptyList).equals(ShadowToast.getTextOfLatestToast()));

		CheckBox fave = (CheckBox) a.findViewById(R.id.faveChecked);
		long before = System.currentTimeMillis();
		// Checking stores faved 1 with the current time as favedTime; unchecking stores 0.
		fave.performClick();
		assertEquals("1", one("select faved from tbl_posts where id=" + tale));
		assertTrue(Long.parseLong(one("select favedTime from tbl_posts where id=" + tale)) >= before);
		fave.performClick();
		assertEquals("0", one("select faved from tbl_posts where id=" + tale));

		// Two favourites faved at 1000 and 3000; the newer also gets onlineId 108, so its tap
		// intent must carry both ids.
		long older = insertPost("Older", "<p>o</p>", 1, 1000);
		long newer = insertPost("Newer", "<p>n</p>", 1, 3000);
		db.execSQL("update tbl_posts set onlineId=108 where id=" + newer);
		// opening a favourite keeps the time it was faved
		showContent o = open("Older", "ofId", older);
		shown(o);
		assertTrue(((CheckBox) o.findViewById(R.id.faveChecked)).isChecked());
		// favedTime stays 1000 after opening, not reset to now.
		assertEquals("1000", one("select favedTime from tbl_posts where id=" + older));
		// The dialog lists favourites newest favedTime first, so Newer (3000) precedes Older
		// (1000).
		new FavedPosts().show(a.getSupportFragmentManager(), "FavedPosts");
		Wait.until(() -> Wait.latest(Dialog.class) != null && Wait.latest(Dialog.class).isShowing());
		ListView lv = Wait.latest(Dialog.class).findViewById(R.id.faved_posts_dialog);
		Wait.until(() -> lv.getChildCount() == 2);
		assertEquals("Newer", ((TextView) lv.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Older", ((TextView) lv.getChildAt(1).findViewById(R.id.row_title)).getText().toString());

		// Tapping Newer opens showContent with its ofId, onId 108 and title.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent[] next = new Intent[1];
		Wait.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(showContent.class.getName(), next[0].getComponent().getClassName());
		assertEquals(newer, next[0].getLongExtra("ofId", 0));
		assertEquals(108, next[0].getLongExtra("onId", 0));
		assertEquals("Newer", next[0].getStringExtra("title"));
	}

	static Dialog dialogTitled(String title) {
		// Polls until the latest Dialog is showing with the given dlgTitle text, then returns it.
		Wait.until(() -> {
			Dialog d = Wait.latest(Dialog.class);
			return d != null && d.isShowing() && title.equals(text(d, R.id.dlgTitle));
		});
		return Wait.latest(Dialog.class);
	}

	static String text(Dialog d, int id) {
		TextView tv = d.findViewById(id);
		// Null for a dialog without that view, so polling past other dialogs does not throw.
		return tv == null ? null : tv.getText().toString();
	}

	@Test
	public void paidPostWithPermissionStaysLockedAfterFailedPurchase() {
		// With the permission, the server's buy dialog (okCancel) appears; OK here leads to the
		// s_billing_problemToPay okDialog.
		shadowOf(app).grantPermissions(PAY);
		showContent a = open("Premium Secrets", "onId", 104);
		Dialog buy = dialogTitled("Paid post");
		assertTrue(buy instanceof okCancelDialog);
		assertEquals("Buy to read", text(buy, R.id.dlgQuestion));
		buy.findViewById(R.id.dlgOK).performClick();
		Dialog failed = dialogTitled(app.getString(R.string.s_billing_problemToPay));
		assertTrue(failed instanceof okDialog);
		// After the failed purchase the post is neither shown nor stored.
		assertNull(a.webView);
		assertNull(one("select id from tbl_posts where onlineId=104"));

		// A local post locked by an appBilling row whose foreignKey is its id; that row's title
		// and value become the buy dialog's title and question.
		long id = insertPost("Locked", "<p>Locked tale</p>", 0, 0);
		ContentValues v = new ContentValues();
		v.put("refrence", "appBilling");
		v.put("foreignKey", id);
		v.put("key", "locked_sku");
		v.put("title", "Locked title");
		v.put("value", "Locked description");
		db.insert("tbl_params", null, v);
		v.clear();
		v.put("refrence", "appBilling");
		v.put("key", "rsa_bazaar");
		v.put("value", "MIGfMA0");
		db.insert("tbl_params", null, v);
		showContent b = open("Locked", "ofId", id);
		Dialog lockedBuy = dialogTitled("Locked title");
		assertEquals("Locked description", text(lockedBuy, R.id.dlgQuestion));
		assertNull(b.webView);
	}

	@Test
	public void paidPostWithoutPermissionClosesScreen() {
		// Without the permission, the s_billing_existProblem dialog explains it, and OK closes the
		// screen without showing the post.
		showContent a = open("Premium Secrets", "onId", 104);
		Dialog d = dialogTitled(app.getString(R.string.s_billing_existProblem));
		assertEquals(app.getString(R.string.s_billing_hasnt_premission), text(d, R.id.dlgQuestion));
		d.findViewById(R.id.dlgOK).performClick();
		assertTrue(a.isFinishing());
		assertNull(a.webView);
	}

	@Test
	public void serverDownAsksToRetry() {
		// With the server down the first open shows the retry dialog; No finishes the screen.
		server.stop();
		showContent a = open("The Amber Lighthouse", "onId", 101);
		AlertDialog no = retryDialog(null);
		no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Wait.until(a::isFinishing);

		// Passing the old dialog makes retryDialog wait for the new screen's dialog, not the one
		// already shown.
		showContent b = open("The Amber Lighthouse", "onId", 101);
		AlertDialog yes = retryDialog(no);
		server = ContentServer.start(ContentServer.PORT);
		yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shown(b).contains("light the amber lamp"));
		// The restarted server counts only the retried request.
		assertEquals(1, server.requests("postContent"));
		assertFalse(b.isFinishing());
	}

	@Test
	public void silentServerTimesOutIntoRetryDialogWhoseYesLoads() throws Exception {
		showContent[] a = new showContent[1];
		// The supplier opens the screen and returns its request task for Wait.timeOut to follow;
		// the returned server replaces the field.
		server = Wait.timeOut(server, () -> (a[0] = open("The Amber Lighthouse", "onId", 101)).asyncTask);
		assertTrue(shown(a[0]).contains("light the amber lamp"));
	}

	static AlertDialog retryDialog(AlertDialog previous) {
		// Excluding previous keeps a dialog that is still the latest one shown from passing as the
		// new retry dialog.
		Wait.until(() -> Wait.latest(AlertDialog.class) != null
				&& Wait.latest(AlertDialog.class) != previous);
		AlertDialog d = Wait.latest(AlertDialog.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.problemToConnect),
				shadowOf(d).getTitle().toString());
		return d;
	}
}
