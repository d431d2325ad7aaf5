/*
 * A runnable check with no asserts: it launches the main activity, reports what a user would see,
 * and saves the window's rendering for inspection. The view walk prints only leaf views that have
 * ids, and it recurses through groups.
 */
package mineRio.Android.GPhoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app the way a user does (README's start command): the device's part only. Prints the
 * toasts and the visible controls and writes a screenshot of the window to target/gphoto-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class GPhotoLauncher {
	@Test
	public void run() throws Exception {
		GPhotoMain a = Device.start();
		for (String t : Device.toasts())
			System.out.println("toast: " + t);
		System.out.println("activity finishing: " + a.isFinishing());
		View root = a.getWindow().getDecorView();
		list(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target folder must already exist, or FileOutputStream throws and the run fails.
		try (FileOutputStream out = new FileOutputStream("target/gphoto-start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/gphoto-start.png");
	}

	private static void list(View v) {
		// isShown is false when the view or any of its ancestors is not visible, so a hidden group
		// skips its whole subtree.
		if (!v.isShown())
			return;
		if (v.getId() != View.NO_ID && !(v instanceof ViewGroup)) {
			// Prints the id's bare entry name, without the package or the resource type.
			String name = v.getResources().getResourceEntryName(v.getId());
			String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
			System.out.println("visible: " + v.getClass().getSimpleName() + " " + name + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				list(((ViewGroup) v).getChildAt(i));
	}
}
