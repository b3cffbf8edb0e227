/*
 * Runs MainActivity through full setup with native graphics, so its views are really measured and
 * drawn. The decor view of the screen, and that of the dialog if one is showing, is painted onto
 * an ARGB bitmap and written as a PNG.
 */
package hf.paperworks.sketchyvolumebooster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android's launcher does and saves PNGs of the main screen and of the dialog
 * over it, if one shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Sets the package so the intent names this app alone.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("hf.paperworks.sketchyvolumebooster");
		Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		save(activity.getWindow().getDecorView(), "main-screen.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog is null if no dialog was ever made, and a dismissed dialog is skipped.
		if (dialog != null && dialog.isShowing()) {
			save(dialog.getWindow().getDecorView(), "dialog.png");
		}
	}

	private static void save(View view, String name) throws Exception {
		// Width and height come from layout; createBitmap throws if either is zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or the stream throws.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
