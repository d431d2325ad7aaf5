/*
 * Robolectric tests that drive GPhotoMain's camera controls through clicks, key events and sensor
 * samples against CameraShadow. CameraShadow.extraParams adds camera parameters per test, and
 * BareCamera removes the flash and focus lists to test the fallback tips. Helpers open the menu,
 * pick rows in the latest PropertyDialog list and send keys, idling the main looper after each.
 * Private settings and TopView state are checked through reflection.
 */
package mineRio.Android.GPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Camera settings, zoom, keys, focus modes and the stability shot (jobs 9 to 12). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class CameraSettingsTest {
	/** A camera that lists no flash and no focus modes (Robolectric's lists them). */
	@Implements(Camera.class)
	public static class BareCamera extends CameraShadow {
		@Implementation
		protected Camera.Parameters getParameters() {
			// Starts from CameraShadow's parameters and removes only the flash and focus keys, so
			// every other parameter stays as in the other tests.
			Camera.Parameters pm = super.getParameters();
			pm.remove("flash-mode-values");
			pm.remove("flash-mode");
			pm.remove("focus-mode-values");
			return pm;
		}
	}

	@After
	public void reset() {
		CameraShadow.extraParams = "";
	}

	@Test
	public void settingDialogsListWhatTheCameraSupportsAndSetTheChoice() {
		// Semicolon-separated key=value pairs added to the shadow camera's parameters.
		CameraShadow.extraParams = "whitebalance-values=auto,daylight;focus-mode-values=auto,macro;effect-values=mono,sepia";
		GPhotoMain a = Device.start();
		Camera camera = Device.camera(a);
		a.findViewById(R.id.BtnMenu).performClick();
		assertTrue(a.findViewById(R.id.BtnWhiteBalance).isShown());
		assertTrue(a.findViewById(R.id.BtnFlash).isShown());
		assertTrue(a.findViewById(R.id.BtnFocusMode).isShown());

		a.findViewById(R.id.BtnWhiteBalance).performClick();
		// Two rows, auto and daylight, so row 1 selects daylight.
		assertEquals(2, rows());
		pick(1);
		assertEquals("daylight", camera.getParameters().get("whitebalance"));

		// The camera lists flash auto,on,off: row 2 is "off", index 0 of the app's flash values.
		a.findViewById(R.id.BtnFlash).performClick();
		assertEquals(3, rows());
		pick(2);
		assertEquals("off", camera.getParameters().get("flash-mode"));

		a.findViewById(R.id.BtnFocusMode).performClick();
		assertEquals(2, rows());
		pick(1);
		assertEquals("macro", camera.getParameters().get("focus-mode"));

		// Normal mode's colour filter: the camera's list with "none" put first.
		a.findViewById(R.id.BtnMode).performClick();
		pick(3);
		a.findViewById(R.id.BtnPrivate02).performClick();
		// Three rows: none, mono and sepia. Row 2 is sepia.
		assertEquals(3, rows());
		pick(2);
		assertEquals("sepia", camera.getParameters().get("effect"));
	}

	@Test
	@Config(shadows = BareCamera.class)
	public void cameraWithoutTheListsOrZoomGivesTips() {
		GPhotoMain a = Device.start();
		a.findViewById(R.id.BtnMenu).performClick();
		a.findViewById(R.id.BtnWhiteBalance).performClick();
		a.findViewById(R.id.BtnFlash).performClick();
		a.findViewById(R.id.BtnFocusMode).performClick();
		((SeekBar) a.findViewById(R.id.SeekZoomBar)).setProgress(50);
		a.findViewById(R.id.BtnMode).performClick();
		pick(3);
		a.findViewById(R.id.BtnPrivate02).performClick();
		// White balance, flash and the colour filter each give the same no-support tip. Focus mode
		// and zoom have their own tips.
		assertEquals(3, Collections.frequency(Device.toasts(), a.getString(R.string.tips_CameraNoSupport)));
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_NoSupportFocusMode)));
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_CameraNotSupportZoom)));
		// No list dialog may open when the camera offers nothing to list.
		assertFalse(ShadowDialog.getLatestDialog() instanceof DynamicPropertyDialog);
	}

	@Test
	public void aCameraWithoutFlashAfterOneWithFlashListsNoFlash() {
		// A CameraParamExt given new parameters must drop the flash support it found in the
		// earlier ones.
		Camera.Parameters pm = Camera.open().getParameters();
		CameraParamExt ext = new CameraParamExt();
		ext.setParams(pm);
		assertTrue(ext.CheckSupportedFlash("on"));
		pm.remove("flash-mode-values");
		pm.remove("flash-mode");
		ext.setParams(pm);
		assertFalse(ext.CheckSupportedFlash("on"));
	}

	@Test
	public void deNoiseOkPassesTheValuesOnAndCancelKeepsThem() {
		GPhotoMain a = Device.start();
		a.findViewById(R.id.BtnMenu).performClick();
		a.findViewById(R.id.BtnDeNoise).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dlgden_rb_use).performClick();
		d.findViewById(R.id.btnDlgDenDefault_2).performClick();
		d.findViewById(R.id.btn_dlgden_ok).performClick();
		Device.idle();
		// Choosing "use" and default 2 gives 15 and 8.
		assertDeNoise(a, true, 15, 8);

		a.findViewById(R.id.BtnDeNoise).performClick();
		// The same dialog object is reused on reopening, so d still refers to it.
		d.findViewById(R.id.dlgden_rb_nouse).performClick();
		d.findViewById(R.id.btnDlgDenDefault_3).performClick();
		d.findViewById(R.id.btn_dlgden_cancel).performClick();
		Device.idle();
		assertDeNoise(a, true, 15, 8);
	}

	@Test
	public void zoomBySeekBarAndKeysAndTheFirstZoomAfterAFocusRestartsThePreview() {
		// Maximum zoom 30. The checks below show that half the seek bar gives 15, and each key
		// press moves the zoom by 3.
		CameraShadow.extraParams = "zoom-supported=true;max-zoom=30;zoom=0";
		GPhotoMain a = Device.start();
		Camera camera = Device.camera(a);
		((SeekBar) a.findViewById(R.id.SeekZoomBar)).setProgress(50);
		assertEquals("15", camera.getParameters().get("zoom"));
		// Volume down and DPAD right zoom in, while volume up and DPAD left zoom out.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("18", camera.getParameters().get("zoom"));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("21", camera.getParameters().get("zoom"));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("18", camera.getParameters().get("zoom"));
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("15", camera.getParameters().get("zoom"));

		key(a, KeyEvent.KEYCODE_FOCUS);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// After a focus, the first zoom key leaves the zoom at 15, and the next press lands at 21.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("15", camera.getParameters().get("zoom"));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("21", camera.getParameters().get("zoom"));
	}

	@Test
	public void cameraKeyShootsBackCancelsThePictureCentreKeyFocusesToShoot() {
		GPhotoMain a = Device.start();
		Camera camera = Device.camera(a);
		key(a, KeyEvent.KEYCODE_CAMERA);
		// The camera key shoots without requesting focus first.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		Device.waitForPicture(a);
		key(a, KeyEvent.KEYCODE_BACK);
		// Back discards the taken picture and returns to preview.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.LinearLayoutTaked).getVisibility());
		assertTrue(a.IsPreviewState());

		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Device.waitForPicture(a);
	}

	@Test
	public void backClosesTheMenuThenTheAdDialogEndsTheAppOrOpensTheStore() {
		GPhotoMain a = Device.start();
		a.findViewById(R.id.BtnMenu).performClick();
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.LinearLayoutGobalMenu).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog() instanceof GAdDialog);

		// The flag is cleared so the later isFinishing checks only reflect this test's ad dialog
		// buttons.
		shadowOf(a).resetIsFinishing();
		key(a, KeyEvent.KEYCODE_BACK);
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad instanceof GAdDialog && ad.isShowing());
		assertNotNull(ad.findViewById(R.id.adview));
		// Cancel keeps the app running, OK finishes it, and Buy opens a store search. The same ad
		// dialog instance is reused for each back press.
		ad.findViewById(R.id.addlg_cancel).performClick();
		Device.idle();
		assertFalse(a.isFinishing());
		key(a, KeyEvent.KEYCODE_BACK);
		ad.findViewById(R.id.addlg_ok).performClick();
		Device.idle();
		assertTrue(a.isFinishing());

		key(a, KeyEvent.KEYCODE_BACK);
		ad.findViewById(R.id.addlg_buy).performClick();
		Device.idle();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://search"));
	}

	@Test
	public void autoFocusShootsOnSuccessAndAFailedFocusGivesControlBack() {
		GPhotoMain a = Device.start();
		Camera camera = Device.camera(a);
		chooseFocus(a, 0);
		a.findViewById(R.id.BtnCap).performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// A failed focus returns control, so the next click must request focus again.
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		a.findViewById(R.id.BtnCap).performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Device.waitForPicture(a);
	}

	@Test
	public void noneShootsAtOnceTwoStepFocusesThenShootsTouchFocusesWhereTapped() {
		GPhotoMain a = Device.start();
		Camera camera = Device.camera(a);
		// Row 1 shoots at once, row 2 focuses on the first press and shoots on the second, and row
		// 3 focuses where the screen is tapped.
		chooseFocus(a, 1);
		a.findViewById(R.id.BtnCap).performClick();
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		Device.waitForPicture(a);
		a.findViewById(R.id.btnCancel).performClick();

		chooseFocus(a, 2);
		a.findViewById(R.id.BtnCap).performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(a.getString(R.string.focuscomplete), top(a).mTakeTipString);
		a.findViewById(R.id.BtnCap).performClick();
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		Device.waitForPicture(a);
		a.findViewById(R.id.btnCancel).performClick();

		chooseFocus(a, 3);
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		assertEquals(100, top(a).mFocusX);
		assertEquals(200, top(a).mFocusY);
		assertEquals(a.getString(R.string.nowisfocusing), top(a).mTakeTipString);
	}

	@Test
	public void stabilityShotWaitsForStillnessMenuKeyCancelsShakingGivesUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("chk_use_stability", true).commit();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer must exist for the stability shot to have samples.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		GPhotoMain a = Device.start();

		shootAndFocus(a);
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_StartStabilityTake)));
		// The menu key cancels the pending stability shot. The samples that follow must not take a
		// picture, and the cap button comes back.
		key(a, KeyEvent.KEYCODE_MENU);
		sample(a, 0);
		Thread.sleep(700);
		sample(a, 0);
		assertTrue(a.findViewById(R.id.BtnCap).isShown());

		shootAndFocus(a);
		// Two equal samples 700 ms apart count as still, which triggers the picture.
		sample(a, 1);
		Thread.sleep(700);
		sample(a, 1);
		Device.waitForPicture(a);
		a.findViewById(R.id.btnCancel).performClick();

		long start = System.currentTimeMillis();
		shootAndFocus(a);
		// Alternating values keep the device shaking. Sixty tries at 200 ms gives 12 seconds, and
		// the cancel tip must not come before 10.
		for (int i = 0; !Device.toasts().contains(a.getString(R.string.tips_CancelStabilityTake)) && i < 60; i++) {
			sample(a, i % 2);
			Thread.sleep(200);
		}
		assertTrue(System.currentTimeMillis() - start >= 10000);
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_CancelStabilityTake)));
		assertTrue(a.findViewById(R.id.BtnCap).isShown());
	}

	private static void shootAndFocus(GPhotoMain a) {
		Camera camera = Device.camera(a);
		a.findViewById(R.id.BtnCap).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
	}

	private static void sample(GPhotoMain a, float shake) {
		// Uses the int-sensor form of onSensorChanged. Shake goes on the x axis, with 9.8 as
		// gravity on z.
		a.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { shake, 0, 9.8f });
	}

	/**
	 * Opens the menu, picks the focus row, then clicks the menu button again to close it.
	 */
	private static void chooseFocus(GPhotoMain a, int row) {
		a.findViewById(R.id.BtnMenu).performClick();
		a.findViewById(R.id.BtnFocus).performClick();
		pick(row);
		a.findViewById(R.id.BtnMenu).performClick();
	}

	private static GPhotoMain.TopView top(GPhotoMain a) {
		return ReflectionHelpers.getField(a, "mTopView");
	}

	private static void key(GPhotoMain a, int code) {
		// Only onKeyDown is sent, then the main looper runs any work the key posted.
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		Device.idle();
	}

	private static ListView list() {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.PropertyList);
		// An exact 480x800 measure makes the list create row views, which performItemClick and the
		// row count need.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static int rows() {
		return list().getAdapter().getCount();
	}

	private static void pick(int row) {
		shadowOf(list()).performItemClick(row);
		Device.idle();
	}

	private static void assertDeNoise(GPhotoMain a, boolean used, int percent, int sharpen) {
		assertEquals(used, ReflectionHelpers.getField(a, "mSetting_DeNoiseUsed"));
		assertEquals(percent, (int) ReflectionHelpers.getField(a, "mSetting_DeNoisePercent"));
		assertEquals(sharpen, (int) ReflectionHelpers.getField(a, "mSetting_DeN_SharpenPercent"));
	}
}
