/*
 * Finds the activity the launcher would open, builds it through its full start-up and drains the
 * main looper so posted work has run. The decor view is then measured and laid out at a fixed 1080
 * by 1920, the same size that bounds the text walk and the bitmap. printText walks the view tree
 * depth first, printing each non-empty TextView that is shown and overlaps that width.
 */
package com.bellero.new_sport_ble;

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

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does, prints the text its first screen shows and saves a
 * picture of it to target/screen.png. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent names the launcher activity, whose class is loaded because
		// buildActivity needs a Class.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent
				.getComponent().getClassName());
		// setup runs create, start and resume, so the views exist before the looper is idled.
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		// Without an explicit measure and layout every view would have zero size, and nothing
		// could be drawn or located.
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printText(decor);

		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory has to exist, or FileOutputStream throws.
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static void printText(View view) {
		int[] at = new int[2];
		// at[0] is the left edge in window pixels, so a view starting at 1080 or ending at or
		// before 0 lies outside the screen width.
		view.getLocationInWindow(at);
		// Hidden views, and pages that the pager keeps beside the screen, show nothing.
		if (!view.isShown() || at[0] >= 1080 || at[0] + view.getWidth() <= 0) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
