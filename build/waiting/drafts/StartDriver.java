package cylerel.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import cylerel.activity.image.StartupActivity;

/**
 * The start command's driver (README): does the host's part of a launch and no more. Android would create the
 * application named in the manifest (Robolectric does, from AndroidManifest.xml), then start the launcher
 * activity; this lets the main looper run for a while, then writes the screen as a PNG and its visible text.
 * Not a test: surefire runs it only when named (-Dtest=StartDriver).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		ShadowLooper.idleMainLooper(Long.getLong("start.seconds", 5), java.util.concurrent.TimeUnit.SECONDS);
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
		System.out.println("start: screen " + png.getAbsolutePath() + ", text " + txt.getAbsolutePath());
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
