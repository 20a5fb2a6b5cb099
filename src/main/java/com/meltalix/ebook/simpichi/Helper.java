package com.meltalix.ebook.simpichi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Random;

/**
 * Shared helpers: settings-driven ads and fonts, server URLs, network state, the side menu and the
 * purchase payload.
 */
public class Helper {

	/** Draws against the ads probability setting, a percentage; 0 never shows ads. */
	public static boolean showAds(Context context) {
		// nextInt(100) gives 0 to 99, so a setting of 30 shows ads on about 30 of 100 calls, and
		// 100 or more always shows them.
		return new Random().nextInt(100) < Settings.getInt(context, R.integer.adsProbability);
	}

	/** Sets the font assets/fonts/NAME.ttf on a TextView; a null name takes the default font. */
	public static void changeFont(Activity activity, View view, String font) {
		if (font == null)
			font = getFont(activity);
		// A view that is not a TextView keeps its typeface.
		if (view instanceof TextView)
			((TextView) view).setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/" + font + ".ttf"));
	}

	public static String getFont(Activity activity) {
		return Settings.getString(activity, R.string.defaultFont);
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for an unknown version when the package can't be found.
			return 0;
		}
	}

	/**
	 * The server's base URL from the settings followed by the query, with the characters a URL
	 * can't hold (such as spaces in raw search text) percent-encoded.
	 */
	public static String getValidUrl(Context context, String query, boolean withServer) {
		// Characters in the allowed set pass through as they are, so the query keeps its ?, & and
		// = structure and any %-escapes already present; "search?q=red apple" becomes
		// "search?q=red%20apple".
		String url = Uri.encode(query, "?&=%/:+,");
		// Without the server, only the encoded query is returned.
		return withServer ? Settings.getString(context, R.string.serverUrl) + url : url;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}

	public static SlidingMenu renderSlideMenu(SlidingFragmentActivity sfa) {

		SlidingMenu sm = sfa.getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadowright);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setTouchmodeMarginThreshold(25);
		sm.setFadeDegree(0.9f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sfa.getSlidingMenu().setMode(SlidingMenu.RIGHT);

		// get width
		// check for > 300 and limit the menu width

		Display display = sfa.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density  = sfa.getResources().getDisplayMetrics().density;
		// Example: 1080 px at density 3.0 is 360 dp, which is over 300, so the menu gets 300 dp,
		// that is 900 px.
		float dpWidth  = outMetrics.widthPixels / density;
        Log.d("dpWidth", "dpWidth " + dpWidth);
		// On screens wider than 300 dp, the menu width is capped at 300 dp converted to pixels.
		if(dpWidth>300){
			Resources r = sfa.getResources();
			// The cap goes back to pixels with the same display metrics.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());
			sfa.getSlidingMenu().setBehindWidth((int) px);
		}
		// commitAllowingStateLoss lets this run from the broadcast receiver even after the state
		// has been saved.
		sfa.getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new slideMenuFragment()).commitAllowingStateLoss();
		return sm;
	}

	public static String getDeviceId(Context context) {
		// The name is written in full because this package has its own Settings class.
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	/** XORs the text with the repeated key and returns the bytes as Base64. */
	public static String xorEncrypt(String text, String key) {
		// Text and key are both turned into bytes with the platform default charset. A non-empty
		// text with an empty key throws ArithmeticException from i % 0.
		byte[] t = text.getBytes();
		byte[] k = key.getBytes();
		byte[] out = new byte[t.length];
		for (int i = 0; i < t.length; i++)
			out[i] = (byte) (t[i] ^ k[i % k.length]);
		// NO_WRAP keeps the Base64 text on one line.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static boolean hasPermission(Context context, String permission) {
		// Outside an IPC call, this checks the app's own permissions.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
