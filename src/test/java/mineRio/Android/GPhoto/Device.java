/*
 * Plays the launcher, window system and storage for the activity. It mounts a fake card, resolves
 * and launches the launcher activity, waits out the splash, delivers the preview surface callbacks
 * and triggers a shot through the autofocus callback. The usual order is insertCard, start (launch
 * then ready), shoot, then waitForSaved. Every wait runs the main looper through waitFor, which
 * fails the test after 15 seconds.
 */
package mineRio.Android.GPhoto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Plays the device's part for the launcher and the tests: card, launch, splash, surface, camera shots. */
final class Device {
	static Intent launcherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("mineRio.Android.GPhoto");
		// Takes the first activity that answers MAIN/LAUNCHER in the app's package; with no match,
		// get(0) throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	static void insertCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the card's StatFs with 100000 blocks, 50000 of them free and available, so
		// space queries find room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	/** Starts the app as the launcher does: the splash shows. */
	static GPhotoMain launch(Intent intent) {
		return launchController(intent).get();
	}

	/** As launch, keeping the controller for the tests that pause or close the app. */
	static ActivityController<GPhotoMain> launchController(Intent intent) {
		// Earlier tests' activities are never destroyed; when collected, their scene templates'
		// finalizers free the one native template. Let that happen before this activity loads one.
		System.gc();
		System.runFinalization();
		// Every launch puts the ramp JPEG back, so a test wanting another picture sets it after
		// starting.
		CameraShadow.jpeg = jpeg(640, 480);
		return Robolectric.buildActivity(GPhotoMain.class, intent).setup();
	}

	/** Waits out the splash and hands the main screen its preview surface, as the window system does. */
	static GPhotoMain ready(GPhotoMain a) {
		// The preview surface view exists only once the main screen has replaced the splash.
		waitFor(() -> a.findViewById(R.id.SurfaceViewPreview) != null);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.SurfaceViewPreview)).getFakeSurfaceHolder();
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		// Iterates over a copy so that a callback changing the holder's list cannot disturb the
		// loop; each callback gets creation, then a change at the display size.
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.RGBA_8888, dm.widthPixels, dm.heightPixels);
		}
		// Runs what the surface callbacks posted, such as starting the preview.
		idle();
		return a;
	}

	static GPhotoMain start(Intent intent) {
		return ready(launch(intent));
	}

	/** Presses Shoot, lets the focus succeed and waits for the shown picture. */
	static void shoot(GPhotoMain a) {
		a.findViewById(R.id.BtnCap).performClick();
		// The shot proceeds only after autofocus reports success, and the shadow camera never
		// calls that callback on its own.
		shadowOf(camera(a)).invokeAutoFocusCallback(true, camera(a));
		waitForPicture(a);
	}

	/** Waits until the taken picture is shown with its Save / Cancel / Share bar. */
	static void waitForPicture(GPhotoMain a) {
		waitFor(() -> a.findViewById(R.id.LinearLayoutTaked).getVisibility() == View.VISIBLE);
	}

	static Camera camera(GPhotoMain a) {
		return ReflectionHelpers.getField(a, "mCamera");
	}

	static GPhotoMain start() {
		insertCard();
		return start(launcherIntent());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as worker threads post their results to it. */
	static void waitFor(BooleanSupplier condition) {
		// Each round runs the main looper, checks the condition, then sleeps 20 ms so worker
		// threads can progress before their results are posted.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static List<String> toasts() {
		List<String> list = new ArrayList<>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			list.add(String.valueOf((CharSequence) ReflectionHelpers.getField(Shadow.extract(t), "text")));
		return list;
	}

	/** A JPEG with a left-to-right colour ramp, as a camera would deliver it. */
	static byte[] jpeg(int w, int h) {
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, ((x * 255 / w) << 16) | ((y * 255 / h) << 8) | 0x40);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the save folder holds n pictures and the newest (not an original) is registered with the media scanner. */
	static File waitForSaved(GPhotoMain a, int n) {
		// A one-element array so the lambda can set it. The newest file ignores _org originals,
		// and it counts only when a media-scan broadcast carries its file URI.
		File[] newest = new File[1];
		waitFor(() -> {
			File[] files = savedPictures(a);
			if (files.length != n)
				return false;
			for (File f : files)
				if (!f.getName().endsWith("_org.jpg") && (newest[0] == null || f.lastModified() > newest[0].lastModified()))
					newest[0] = f;
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(newest[0]).equals(i.getData()))
					return true;
			return false;
		});
		return newest[0];
	}

	static Location location(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static File[] savedPictures(GPhotoMain a) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		File[] files = dir.listFiles((d, n) -> n.endsWith(".jpg"));
		// A missing folder lists as null and is returned as no pictures.
		return files == null ? new File[0] : files;
	}
}
