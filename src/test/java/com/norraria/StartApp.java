/*
 * Runs as a single Robolectric test and reads the launcher from the manifest instead of naming it,
 * so it follows whatever activity the manifest declares.
 */
package com.norraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: does the host's part of starting the app. AppTestBase starts the stub
 * API server; Robolectric builds the application and the manifest's launcher activity; the texts on
 * its screen are printed and a screenshot is saved as target/start.png. Then the activity is closed again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
	/**
	 * The screen size used for measuring, for layout and for the bitmap alike.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass fails at once if the launcher named in the manifest is not an activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		// Idling lets work posted during setup finish before the window is read.
		shadowOf(Looper.getMainLooper()).idle();

		View root = controller.get().getWindow().getDecorView();
		// Measuring and laying out the decor view by hand gives every view a size within 480 by
		// 800 before texts are read and drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, WIDTH, HEIGHT);
		printTexts(root);

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// With native graphics mode, the draw renders real pixels into the bitmap.
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, where target must already exist or the
		// stream fails to open.
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");

		// Taking the activity through pause, stop and destroy runs its teardown as leaving the app
		// would.
		controller.pause().stop().destroy();
	}

	/**
	 * Each visible text, or the hint of an empty field, on a line of its own.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty field prints its hint, and a field with neither prints nothing.
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null) {
				System.out.println(text);
			}
		}
		// Children are printed depth-first in order, so the lines follow the view tree.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
