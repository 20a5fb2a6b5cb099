/*
 * Tests MainActivity's main screen under Robolectric. Tabs load either from the local
 * ContentServer or, offline, from tbl_category, and the side list mirrors the pager. The tests
 * also cover the cache row in tbl_params, the lamp that toggles online and offline data, the retry
 * dialog on a failed connection, the one-time changes dialog, the rating dialog on back, and the
 * ad switch. Each test builds its own activity through main(). Tab loading runs on background
 * tasks, so results are polled with Wait.until rather than read at once.
 */
package com.meltalix.ebook.simpichi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;
import ir.adad.Adad;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Running around every test means a test that stops the server still begins and ends with
	 * start having been called on the same port.
	 */
	@Before
	@After
	public void serverUp() {
		ContentServer.start(ContentServer.PORT);
	}

	/**
	 * Gives tests a handle whose requests(name) counters they read before and after an action,
	 * proving whether a request was made.
	 */
	static ContentServer server() {
		return ContentServer.start(ContentServer.PORT);
	}

	static MainActivity main() {
		// setup() drives the activity through create, start and resume, so its tab load has begun
		// but usually not finished when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The pager's page titles, comma separated. */
	static String tabs(MainActivity m) {
		// The adapter is null before tabs arrive and after an empty reply; the loop guard then
		// yields "", so a Wait.until on titles keeps polling instead of throwing. Two pages titled
		// Stories and Gallery give "Stories,Gallery".
		PagerAdapter a = ((ViewPager) m.findViewById(R.id.pager)).getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; a != null && i < a.getCount(); i++)
			s.append(i > 0 ? "," : "").append(a.getPageTitle(i));
		return s.toString();
	}

	static void category(int id, String title, int parent, int sort) {
		// Opens its own DbHelper connection on the application context for each row; parent 0 rows
		// are the ones the offline tab test expects as tabs, and sort decides their order.
		new DbHelper(RuntimeEnvironment.getApplication()).open().execSQL(
				"insert into tbl_category(id,title,parent,sort) values(?,?,?,?)", new Object[] {id, title, parent, sort});
	}

	static AlertDialog retry(MainActivity m) {
		// Waits on the activity's own alertDialog field, then checks the problemToConnect title so
		// another AlertDialog can't pass as the retry dialog.
		Wait.until(() -> m.alertDialog != null && m.alertDialog.isShowing());
		assertEquals(m.getString(R.string.problemToConnect), shadowOf(m.alertDialog).getTitle().toString());
		return m.alertDialog;
	}

	@Test
	public void onlineTabsFromRootMirroredInSideListAndCached() throws Exception {
		// Counting before the activity exists lets the later check prove the tabs came from a
		// fresh request.
		int roots = server().requests("root");
		MainActivity m = main();
		Wait.until(() -> "Stories,Gallery".equals(tabs(m)));
		assertTrue(server().requests("root") > roots);
		assertFalse(m.forceOffline);
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		// The pager opens on its last page, Gallery, not on page 0.
		assertEquals(1, pager.getCurrentItem());

		ListView side = (ListView) m.getSlidingMenu().findViewById(R.id.slidetabListView);
		Wait.until(() -> side.getAdapter() != null);
		assertEquals(2, side.getAdapter().getCount());
		// The side list runs in reverse of the pager: its row 0 is Gallery, pager page 1, and row
		// 1 is Stories.
		View row = side.getAdapter().getView(0, null, side);
		assertEquals("Gallery", ((TextView) row.findViewById(R.id.tabTitle)).getText().toString());
		// a recycled row shows its new position's title
		assertEquals("Stories", ((TextView) side.getAdapter().getView(1, row, side).findViewById(R.id.tabTitle)).getText().toString());
		m.getSlidingMenu().showMenu();
		// Side row 1 maps to pager page 0, so with two tabs side position p selects page
		// count-1-p; the click also closes the menu.
		side.performItemClick(null, 1, 1);
		assertEquals(0, pager.getCurrentItem());
		assertFalse(m.getSlidingMenu().isMenuShowing());

		// The online reply is kept as exactly one row with refrence='cache', holding JSON whose
		// tabs array lists tabTitle values in pager order.
		Cursor c = m.db.rawQuery("select value from tbl_params where refrence='cache'", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Stories", new JSONObject(c.getString(0)).getJSONArray("tabs").getJSONObject(0).getString("tabTitle"));
	}

	/** Fault: a reply without tabs left the pager's titles null, and showing the pager crashed. */
	@Test
	public void replyWithoutTabsIsAnEmptyList() {
		MainActivity m = main();
		Wait.until(() -> "Stories,Gallery".equals(tabs(m)));
		// Runs the tab task by hand against another module of the local server, whose reply
		// carries no tabs; the screen must drop its adapter and show the emptyList toast.
		AsyncTask<String, Void, String> reply = m.new getAndroidTab(m).execute("http://127.0.0.1:8719/?module=billing");
		Wait.until(() -> reply.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(((ViewPager) m.findViewById(R.id.pager)).getAdapter());
		assertEquals(m.getString(R.string.emptyList), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineTabsAreTopCategoriesBySortDesc() {
		// Two top-level rows and one child of 7: offline tabs take parent 0 rows by sort
		// descending, so Essays (5) precedes Poems (1) and Child is left out.
		category(7, "Poems", 0, 1);
		category(8, "Essays", 0, 5);
		category(9, "Child", 7, 9);
		Wait.offline();
		MainActivity m = main();
		Wait.until(() -> "Essays,Poems".equals(tabs(m)));
		assertTrue(m.forceOffline);
		// The lamp shows the switch_surf drawable while the screen is in forced offline mode.
		assertEquals(R.drawable.switch_surf, shadowOf(m.lamp.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void lampSwitchesInAllFourCases() {
		category(7, "Poems", 0, 1);
		MainActivity m = main();
		Wait.until(() -> "Stories,Gallery".equals(tabs(m)));
		// The count taken here lets the second click prove the cached reply was reused without a
		// new root request.
		int roots = server().requests("root");
		// online with network -> offline data
		m.lamp.performClick();
		Wait.until(() -> "Poems".equals(tabs(m)) && m.forceOffline);
		// offline with network and a fresh cache row -> online tabs from the cache, no request
		m.lamp.performClick();
		Wait.until(() -> "Stories,Gallery".equals(tabs(m)) && !m.forceOffline);
		assertEquals(roots, server().requests("root"));
		// online without network -> offline data
		Wait.offline();
		m.lamp.performClick();
		Wait.until(() -> "Poems".equals(tabs(m)) && m.forceOffline);
		// offline without network -> hint only
		m.lamp.performClick();
		// With neither network nor a way online, the click only shows the toSeeNeedNet hint and
		// leaves forceOffline set.
		assertEquals(m.getString(R.string.toSeeNeedNet), ShadowToast.getTextOfLatestToast());
		assertTrue(m.forceOffline);
	}

	@Test
	public void retryDialogNoGoesOfflineYesLoadsOnline() throws Exception {
		category(7, "Poems", 0, 1);
		// The server is stopped before the activity starts, so its very first tab request fails
		// into the retry dialog.
		server().stop();
		MainActivity m = main();
		// The negative button (No) switches to database tabs.
		retry(m).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Wait.until(() -> "Poems".equals(tabs(m)) && m.forceOffline);
		// the failed request's timeout watchdog stays quiet
		Wait.idle(10500);
		assertFalse(m.alertDialog.isShowing());
		// the lamp tries online again (no cache row): the request fails into a new retry dialog
		m.lamp.performClick();
		AlertDialog again = retry(m);
		// Restarting before pressing Yes lets the retried request succeed.
		ContentServer.start(ContentServer.PORT);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> "Stories,Gallery".equals(tabs(m)) && !m.forceOffline);
	}

	@Test
	public void silentServerTimesOutIntoRetryDialogWhoseYesLoadsAfterAGoodLoad() throws Exception {
		MainActivity m = main();
		Wait.until(() -> "Stories,Gallery".equals(tabs(m)));
		m.lamp.performClick();
		Wait.until(() -> m.forceOffline);
		// Without the cache row, the next lamp click has to make a real request.
		m.db.execSQL("delete from tbl_params where refrence='cache'");
		// The supplier clicks the lamp and returns the request task the click started, so
		// Wait.timeOut can follow that request.
		Wait.timeOut(server(), () -> {
			m.lamp.performClick();
			Wait.until(() -> m.getTabRequest != null);
			return m.getTabRequest;
		});
		// Idling afterwards shows the tabs stay loaded and no retry dialog comes back.
		Wait.idle(3000);
		assertEquals("Stories,Gallery", tabs(m));
		assertFalse(m.alertDialog.isShowing());
	}

	@Test
	public void changesDialogShowsOnceUntilOk() {
		Wait.offline();
		MainActivity m = main();
		// The first start shows an okDialog with the changes text.
		okDialog d = (okDialog) Wait.latest(Dialog.class);
		assertTrue(d.isShowing());
		assertEquals(m.getString(R.string.disable_latestChangesContent), d.dlgQuestionV.getText().toString());
		d.okV.performClick();
		assertFalse(d.isShowing());
		// A second start after OK adds no okDialog, so one shown okDialog across both starts shows
		// the OK was remembered.
		main();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof okDialog).count());
	}

	@Test
	public void backShowsRatingDialogAndSecondBackExits() {
		Wait.offline();
		MainActivity m = main();
		// The first back press shows both the commentTitle rating dialog and the double-back
		// toast; Yes opens the store view for this package without finishing.
		m.onBackPressed();
		AlertDialog rate = Wait.latest(AlertDialog.class);
		assertEquals(m.getString(R.string.commentTitle), shadowOf(rate).getTitle().toString());
		assertEquals(m.getString(R.string.doubleBackToExitPressedOnce), ShadowToast.getTextOfLatestToast());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + m.getPackageName(), market.getDataString());
		assertFalse(m.isFinishing());
		m.onBackPressed();
		assertTrue(m.isFinishing());

		// Don't show: stored, finishes, and the next start's back shows no rating dialog
		MainActivity m2 = main();
		m2.onBackPressed();
		Wait.latest(AlertDialog.class).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m2.isFinishing());
		MainActivity m3 = main();
		// The latest AlertDialog staying the same object proves m3's back press showed no rating
		// dialog.
		AlertDialog before = Wait.latest(AlertDialog.class);
		m3.onBackPressed();
		assertSame(before, Wait.latest(AlertDialog.class));
		// after 2 s the first press is forgotten
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		m3.onBackPressed();
		assertFalse(m3.isFinishing());
	}

	@Test
	public void adsSwitchedOffAtZeroProbability() {
		// Starting from enabled makes the assertion show that the activity's own start turned ads
		// off.
		Adad.setDisabled(false);
		Wait.offline();
		main();
		assertTrue(Adad.isDisabled());
	}
}
