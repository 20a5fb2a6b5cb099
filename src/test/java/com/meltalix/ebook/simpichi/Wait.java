package com.meltalix.ebook.simpichi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import contentserver.ContentServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the main looper while background work (AsyncTasks, timers, the server) goes on. */
final class Wait {
	/**
	 * Idles the main looper before each check so posted work runs first; after 300 tries 30 ms
	 * apart, about 9 s of sleep, the test fails.
	 */
	static void until(BooleanSupplier done) {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/**
	 * The latest dialog of this type that this test's app has shown. A timer of a screen that an earlier
	 * test left behind may still show one, under that test's app.
	 */
	static <T extends Dialog> T latest(Class<T> type) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (type.isInstance(shown.get(i))
					&& shown.get(i).getContext().getApplicationContext() == RuntimeEnvironment.getApplication())
				return type.cast(shown.get(i));
		// No dialog of this type from this test's app gives null.
		return null;
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Lets the main looper run for this long. */
	static void idle(long millis) throws InterruptedException {
		// Sleeps 30 ms between idles so background threads can post; any positive time idles at
		// least once, 0 never.
		for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; Thread.sleep(30))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A server (port 0: any free port) that never answers: connections wait in its backlog, as no thread
	 * accepts them (a thread blocked in accept would keep the port bound after close); closing it drops them.
	 */
	static ServerSocket silent(int port) throws IOException {
		// Up to 50 unaccepted connections can queue; only loopback is bound.
		return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * Stops the content server and lets the request that start returns wait on a silent one past the
	 * timeout, until the request is cancelled. Taps Yes while that request is still held, as a user
	 * does, and the retry's request waits until the held one has ended. Once it has, starts the
	 * content server again and lets the retry run.
	 */
	static ContentServer timeOut(ContentServer server, Supplier<AsyncTask<String, Void, String>> start)
			throws Exception {
		server.stop();
		AsyncTask<String, Void, String> request;
		List<Runnable> retry = new ArrayList<>();
		// Binds the port only after stop has freed it.
		try (ServerSocket silent = silent(ContentServer.PORT)) {
			request = start.get();
			idle(9000);
			until(request::isCancelled);
			// Tasks the retry starts are held in the list, not run.
			ShadowPausedAsyncTask.overrideExecutor(retry::add);
			PostScreenTest.retryDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			until(() -> !retry.isEmpty());
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The silent socket is closed by now, which drops the held connection.
		until(() -> request.getStatus() == AsyncTask.Status.FINISHED);
		server = ContentServer.start(ContentServer.PORT);
		// The held tasks run only once the server is back.
		retry.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		return server;
	}
}
