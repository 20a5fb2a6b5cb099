// The start command's launcher, standing in for the phone: it brings the content-server stand-in
// up, starts the manifest's launcher activity as a home screen would, follows the splash to the
// main screen, prints what that screen shows and saves its screenshot as target/main-screen.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer.start(ContentServer.PORT);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = start(launch);
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		// Under Robolectric a started activity is only recorded, not launched as on a phone, so
		// this launcher builds and sets up the intent the splash started itself; if none came
		// within the 200 polls, next stays null and start fails on it.
		Activity main = start(next);
		View list = null;
		for (int i = 0; i < 200 && list == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			list = find(main.findViewById(context.getResources().getIdentifier("pager", "id", context.getPackageName())));
		}
		View tabs = main.findViewById(context.getResources().getIdentifier("tabs", "id", context.getPackageName()));
		System.out.println("Main screen: " + main.getClass().getSimpleName());
		System.out.println("Tabs: " + texts(tabs, new StringBuilder()));
		System.out.println("Posts of the shown tab: " + texts(list, new StringBuilder()));
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main-screen.png");
	}

	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The post list shown on the pager's current page, once it has rows. */
	private static View find(View v) {
		if (v instanceof AbsListView && v.getGlobalVisibleRect(new Rect()) && ((AbsListView) v).getCount() > 0)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static String texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getGlobalVisibleRect(new Rect()) && ((TextView) v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		return sb.toString();
	}
}
