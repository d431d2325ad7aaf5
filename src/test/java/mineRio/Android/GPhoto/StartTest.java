/*
 * Covers launch: the splash comes first, then the main screen with a live camera preview. It also
 * covers launches that are disturbed during the splash or that find the camera taken. The second
 * test sets the static CameraShadow.inUse and always resets it in finally, since static state
 * outlives a single test.
 */
package mineRio.Android.GPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class StartTest {
	@Test
	public void splashThenMainScreenPreviewsAndTheExpiryCheckFinishes() {
		Device.insertCard();
		ActivityController<GPhotoMain> c = Robolectric.buildActivity(GPhotoMain.class, Device.launcherIntent()).create();
		GPhotoMain a = c.get();
		// Right after create only the splash is set, so the preview view does not exist yet.
		assertNull(a.findViewById(R.id.SurfaceViewPreview));
		c.start().resume().visible();
		Device.ready(a);
		assertNotNull(a.findViewById(R.id.BtnCap));
		assertTrue(shadowOf(Device.camera(a)).isPreviewing());
		// The expiry toast appears and the activity is finishing, even though the main screen came
		// up.
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_AppExpert)));
		assertTrue(a.isFinishing());
		// The main screen starts in effect mode with the first effect title.
		assertEquals(a.getString(R.string.camode_Effect) + "[" + a.getResources().getStringArray(R.array.effect_title)[0] + "]",
				((GPhotoMain.TopView) ReflectionHelpers.getField(a, "mTopView")).mPrevTipString);
	}

	@Test
	public void touchedOrPausedDuringTheSplashOrWithTheCameraInUseTheAppDoesNotCrash() {
		Device.insertCard();
		ActivityController<GPhotoMain> splash = Device.launchController(Device.launcherIntent());
		long t = SystemClock.uptimeMillis();
		// A touch, a Back press and a pause while the splash is still up must not throw.
		splash.get().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.pause().stop();

		CameraShadow.inUse = true;
		try {
			ActivityController<GPhotoMain> c = Device.launchController(Device.launcherIntent());
			GPhotoMain a = Device.ready(c.get());
			assertNull(Device.camera(a));
			assertTrue(Device.toasts().contains(a.getString(R.string.tips_CameraError)));
			c.pause();
			// Called directly with a null holder after pause, the callback must cope with a camera
			// that never opened.
			a.surfaceDestroyed(null);
			c.stop();
		} finally {
			CameraShadow.inUse = false;
		}
	}
}
