import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import cylerel.shared.persistent.PersistentConfig;
import resources.ViewIds;
import stubs.broker.StubBrokerServer;

/**
 * The start command's driver (build/start.sh), not a test: surefire runs it only when named. It does the host's
 * part of a launch and no more: the stand-in server starts on loopback and the app's server setting points at it;
 * Robolectric creates the application the manifest names; the launcher activity of the manifest starts; the main
 * looper runs for a while; then the screen is written as a PNG with its visible text beside it. With start.login
 * ("user:password"), those are typed into the login screen when it shows and Log In is pressed, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

	@Test
	public void start() throws Exception {
		try (StubBrokerServer server = StubBrokerServer.start(0, StubBrokerServer.defaultData())) {
			System.setProperty("cylerel.server", server.address());
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			// the stand-in server speaks plain TCP: the app's debug settings turn SSL off, as on a test device
			PersistentConfig.instance.setUseSsl(false);
			PersistentConfig.instance.putBoolean("FORCE_SHOW_SSL", true);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			String login = System.getProperty("start.login", "");
			// The looper runs in steps; a screen the app starts meanwhile is created as Android would, and shown.
			for (long ms = 0; ms < TimeUnit.SECONDS.toMillis(Long.getLong("start.seconds", 5)); ms += 100) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
				Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
				if (next == null) {
					next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				}
				if (next != null && next.getComponent() != null) {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					activity = Robolectric.buildActivity(screen, next).setup().get();
				}
				View user = activity.findViewById(ViewIds.username);
				if (login.contains(":") && user instanceof EditText && user.isShown()) {
					((EditText) user).setText(login.substring(0, login.indexOf(':')));
					((EditText) activity.findViewById(ViewIds.password)).setText(login.substring(login.indexOf(':') + 1));
					activity.findViewById(ViewIds.loginButton).performClick();
					login = "";
				}
			}
			File dir = new File(System.getProperty("start.out", "target/start"));
			dir.mkdirs();
			View root = activity.getWindow().getDecorView();
			int w = 1080, h = 1920;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			root.draw(new Canvas(bitmap));
			File png = new File(dir, "screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			File txt = new File(dir, "screen.txt");
			try (PrintWriter out = new PrintWriter(txt, "UTF-8")) {
				out.println(activity.getClass().getName());
				writeText(root, out);
			}
			System.out.println("start: server " + server.address() + ", screen " + png.getAbsolutePath() + ", text " + txt.getAbsolutePath());
		}
	}

	private static void writeText(View view, PrintWriter out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				writeText(group.getChildAt(i), out);
			}
		}
	}
}
