/*
 * Tests the side menu entries, the messages list of stored notifications and the header buttons
 * that open the menu. Also tests the alarm-driven notification poll: it stores notifications and
 * their posts, posts system notifications that open showContent, reopens the menu, and adds
 * nothing when the same notifications come back. Most tests start offline through offlineMain so
 * tabs come from the database. The poll test instead starts the ContentServer and counts its
 * notification requests. started waits for started intents, and count reads row counts.
 */
package com.meltalix.ebook.simpichi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MenuAndNotificationTest {

	static MainActivity offlineMain() {
		// Must come before building the activity so its first load already sees no network.
		Wait.offline();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static View menu(MainActivity m, int id) {
		return m.getSlidingMenu().findViewById(id);
	}

	/** Side menu entries start activities from Timer threads. */
	static Intent started(Activity a) {
		// A one-element array lets the lambda keep the intent it polled; getNextStartedActivity
		// removes intents from the queue, so the first non-null one must be kept.
		Intent[] i = new Intent[1];
		Wait.until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	static int count(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		return c.getInt(0);
	}

	@Test
	public void sideMenuEntriesAct() {
		// Download starts DownloadList, and Star starts a VIEW intent for this package's store
		// page.
		MainActivity m = offlineMain();
		menu(m, R.id.slideDownload).performClick();
		assertEquals(DownloadList.class.getName(), started(m).getComponent().getClassName());
		menu(m, R.id.slideStar).performClick();
		Intent rate = started(m);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + m.getPackageName(), rate.getDataString());

		// Messages toggles the staticIc panel: the first click hides it and the second shows it
		// again.
		View panel = menu(m, R.id.staticIc);
		menu(m, R.id.slideMessages).performClick();
		Wait.until(() -> panel.getVisibility() == View.GONE);
		menu(m, R.id.slideMessages).performClick();
		Wait.until(() -> panel.getVisibility() == View.VISIBLE);

		// About both adds the QuickContactFragment and shows an okDialog titled aboutTitle; these
		// appear asynchronously, so all conditions are polled together.
		menu(m, R.id.slideAbout).performClick();
		Wait.until(() -> m.getSupportFragmentManager().findFragmentByTag("QuickContactFragment") != null
				&& Wait.latest(Dialog.class) instanceof okDialog && Wait.latest(Dialog.class).isShowing()
				&& ((okDialog) Wait.latest(Dialog.class)).dlgTitleV.getText().toString().equals(m.getString(R.string.aboutTitle)));
		assertEquals(m.getString(R.string.aboutContent), ((okDialog) Wait.latest(Dialog.class)).dlgQuestionV.getText().toString());

		menu(m, R.id.slideExit).performClick();
		Wait.until(m::isFinishing);
	}

	@Test
	public void messagesListOpensPostAndHeaderOpensMenu() {
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).open();
		// Posts 5 and 6 exist, but notification 3 points at post 99, which has none.
		db.execSQL("insert into tbl_posts(id,title) values(5,'Old post'),(6,'New post')");
		db.execSQL("insert into tbl_notifications(id,title,description,postId,date) values"
				+ "(1,'Old','d1',5,100),(2,'New','d2',6,200),(3,'Lost','d3',99,300)");
		MainActivity m = offlineMain();
		ListView lv = (ListView) menu(m, R.id.messagesLv);
		// Only notifications with a matching post are listed, newest date first, so row 0 is New
		// (200) and Lost never shows.
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("New", ((TextView) row.findViewById(R.id.row_not_title)).getText().toString());
		assertEquals("d2", ((TextView) row.findViewById(R.id.row_not_desc)).getText().toString());
		// The tap opens showContent with ofId set to the local post id 6.
		lv.performItemClick(row, 0, 0);
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals(showContent.class.getName(), open.getComponent().getClassName());
		assertEquals(6L, open.getLongExtra("ofId", 0));

		assertFalse(m.getSlidingMenu().isMenuShowing());
		// Both the header logo and the first child of homeTitleBar open the menu; showContent
		// closes it between the two checks.
		m.findViewById(R.id.headerLogoTarget).performClick();
		assertTrue(m.getSlidingMenu().isMenuShowing());
		m.getSlidingMenu().showContent();
		((ViewGroup) m.findViewById(R.id.homeTitleBar)).getChildAt(0).performClick(); // homeBtn
		assertTrue(m.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void alarmPollStoresNotificationsPostsThemAndOpensMenu() {
		ContentServer server = ContentServer.start(ContentServer.PORT);
		Context app = RuntimeEnvironment.getApplication();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until(() -> ((ViewPager) m.findViewById(R.id.pager)).getAdapter() != null);
		// The activity scheduled a repeating RTC_WAKEUP alarm every 600000 ms (ten minutes) whose
		// intent targets the receiver.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(600000, alarm.interval);
		assertEquals(AlarmManagerBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		int polls = server.requests("notification");
		// Calling onReceive directly runs one poll without advancing the clock.
		new AlarmManagerBroadcastReceiver().onReceive(app, new Intent(app, AlarmManagerBroadcastReceiver.class));
		SQLiteDatabase db = new DbHelper(app).open();
		// Both conditions are polled together, since storing the notifications and opening the
		// menu finish at different times.
		Wait.until(() -> count(db, "tbl_notifications") == 2 && m.getSlidingMenu().isMenuShowing());
		assertEquals(polls + 1, server.requests("notification"));
		// Each notification is joined to its post, with that post's file ids joined by
		// group_concat; each row becomes title|post title|onlineId|file ids.
		Cursor c = db.rawQuery("select n.title, p.title, p.onlineId, p.id,"
				+ " (select group_concat(f.id) from tbl_post_file f where f.postId=p.id)"
				+ " from tbl_notifications n join tbl_posts p on p.id=n.postId order by n.id", null);
		TreeMap<String, Long> stored = new TreeMap<>();
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('|').append(c.getString(4)).append(';');
			// Maps notification title to local post id, so it can be compared with the ids the
			// posted notifications carry.
			stored.put(c.getString(0), c.getLong(3));
		}
		assertEquals("Welcome|Welcome Letter|401|541;New stories|New Stories Added|402|542;", rows.toString());
		// latestNotId now records 2, the last notification id stored.
		assertEquals(2, app.getSharedPreferences("SETTING", 0).getInt("latestNotId", 0));

		TreeMap<String, Long> posted = new TreeMap<>();
		// Every posted notification's tap intent must open showContent for the same post that was
		// stored under its title.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(showContent.class.getName(), tap.getComponent().getClassName());
			posted.put(n.extras.getString(Notification.EXTRA_TITLE), tap.getLongExtra("ofId", 0));
		}
		assertEquals(stored, posted);

		// the rebuilt side menu lists both messages
		Wait.until(() -> {
			ListView lv = (ListView) menu(m, R.id.messagesLv);
			return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == 2;
		});

		// a second poll that gets the same notifications again adds nothing and announces nothing
		m.getSlidingMenu().showContent();
		// Resetting latestNotId to 0 makes the second poll receive the same two notifications
		// again.
		app.getSharedPreferences("SETTING", 0).edit().putInt("latestNotId", 0).commit();
		new AlarmManagerBroadcastReceiver().onReceive(app, new Intent(app, AlarmManagerBroadcastReceiver.class));
		// AsyncTask.execute is serial: this marker finishes after the poll's onPostExecute ran
		boolean[] done = {false};
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		Wait.until(() -> done[0]);
		// The second poll did reach the server, yet it opened no menu and stored and posted
		// nothing new.
		assertEquals(polls + 2, server.requests("notification"));
		assertFalse(m.getSlidingMenu().isMenuShowing());
		assertEquals(2, count(db, "tbl_notifications"));
		assertEquals(2, count(db, "tbl_posts"));
		assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	@Test
	public void notificationBroadcastAfterPauseAndResumeOpensMenuWithItsTabs() {
		// A single offline category gives exactly one tab, which the side list must match after
		// the broadcast.
		MainScreenTest.category(7, "Poems", 0, 1);
		Wait.offline();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Wait.until(() -> "Poems".equals(MainScreenTest.tabs(c.get())));
		// Pausing and resuming before the broadcast checks that the GOT_NOTIFICATION receiver
		// still works after the pause.
		c.pause().resume();
		LocalBroadcastManager.getInstance(c.get()).sendBroadcast(new Intent("GOT_NOTIFICATION"));
		// The local broadcast is delivered through the main looper, so it has to be idled before
		// the menu state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().getSlidingMenu().isMenuShowing());
		ListView side = (ListView) menu(c.get(), R.id.slidetabListView);
		assertNotNull(side.getAdapter());
		assertEquals(1, side.getAdapter().getCount());
	}
}
