/*
 * Robolectric checks of the app's start and its main screen: the splash screen hands over to
 * MainActivity and finishes, the main screen copes with no network and an empty database, the menu
 * key opens the side menu, and every layout resource inflates.
 */
package com.meltalix.ebook.simpichi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void splashHandsOverToMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, so the assertion can
		// read it afterwards.
		Wait.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		Wait.until(splash::isFinishing);
	}

	@Test
	public void offlineMainWithEmptyDatabaseShowsEmptyList() {
		Wait.offline();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.emptyList), ShadowToast.getTextOfLatestToast());
		assertTrue(main.forceOffline);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tabs).getVisibility());
	}

	@Test
	public void menuKeyOpensSideMenu() {
		Wait.offline();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// The key event goes straight to onKeyDown; finding slideAbout shows the menu fragment was
		// put into the menu.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertNotNull(main.getSlidingMenu().findViewById(R.id.slideAbout));
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each field of R.layout holds a layout id, read by reflection; the field name is the
		// failure message, so a layout that fails to inflate is named.
		for (Field f : R.layout.class.getFields())
			assertNotNull(f.getName(), LayoutInflater.from(main).inflate(f.getInt(null), null));
	}
}
