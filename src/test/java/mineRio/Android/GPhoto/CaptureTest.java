/*
 * Drives the main camera activity end to end under Robolectric, with CameraShadow as the camera.
 * Each test stores preferences, starts the activity through Device, shoots, then presses Save,
 * Share or Cancel. It checks the shown picture, the tips, toasts, intents and the JPEG files
 * written to the card's DCIM/Camera folder. Saved files are decoded and their pixels compared with
 * a tolerance, since JPEG coding shifts colours.
 */
package mineRio.Android.GPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class CaptureTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Clears only jpeg and takeFails. Device.launchController sets jpeg again on every start
	 * anyway, while inUse and extraParams keep whatever a test gave them.
	 */
	@After
	public void resetCamera() {
		CameraShadow.jpeg = null;
		CameraShadow.takeFails = false;
	}

	@Test
	public void effectShotShowsItsNameSharesSavesWithOriginalAndARandomOneCancels() {
		// With chk_saveorgimage on, one Save writes the effect picture and a second file with _org
		// before .jpg, which is why waitForSaved later expects two pictures.
		settings().putBoolean("chk_saveorgimage", true).commit();
		GPhotoMain a = Device.start();
		pick(a, R.id.BtnPrivate02, 2); // black and white
		Device.shoot(a);
		assertNotNull(shown(a));
		String[] names = a.getResources().getStringArray(R.array.effect_title);
		// The tip is the chosen effect's title followed by the compare hint.
		assertEquals(names[2] + a.getString(R.string.tips_prevCompare), top(a).mPrevTipString);
		// Press and hold shows the original behind the effect picture.
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.LayoutImageView).getVisibility());
		a.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.LayoutImageView).getVisibility());

		a.findViewById(R.id.btnSharePic).performClick();
		// Share opens a chooser wrapping an ACTION_SEND intent whose stream is a file URI; that
		// file must decode at the shown picture's width.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shared.getName().endsWith(".Share.jpg"));
		assertEquals(shown(a).getWidth(), BitmapFactory.decodeFile(shared.getPath()).getWidth());
		shared.delete();

		a.findViewById(R.id.btnSavePic).performClick();
		// The Shoot button is back at once while writing goes on in the background, so the file is
		// waited for rather than checked directly.
		assertEquals(View.VISIBLE, a.findViewById(R.id.BtnCap).getVisibility());
		File saved = Device.waitForSaved(a, 2);
		assertTrue(new File(saved.getPath().replace(".jpg", "_org.jpg")).exists());
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		// 640 is the width of the ramp JPEG from Device.jpeg, so the effect is saved at the
		// camera's full size.
		assertEquals(640, picture.getWidth());
		// At (500, 100) the ramp is about red 199, green 53, blue 64; after black and white the
		// three channels must agree within 8.
		int c = picture.getPixel(500, 100);
		assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8);

		pick(a, R.id.BtnPrivate02, 0); // random
		Device.shoot(a);
		String tip = top(a).mPrevTipString;
		// Removing the hint leaves the effect title, which must be one of the titles after index
		// 0, so random never lands on its own entry.
		assertTrue(tip, Arrays.asList(names).subList(1, names.length).contains(tip.replace(a.getString(R.string.tips_prevCompare), "")));
		a.findViewById(R.id.btnCancel).performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.LinearLayoutTaked).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.BtnCap).getVisibility());
		// Cancel writes nothing, so the count stays at the two files from the earlier save.
		assertEquals(2, Device.savedPictures(a).length);
	}

	@Test
	public void withoutACardShareAndSaveSaySoAndWriteNothing() {
		// Started without insertCard, so external storage is not mounted.
		GPhotoMain a = Device.start(Device.launcherIntent());
		Device.shoot(a);
		a.findViewById(R.id.btnSharePic).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_cantsaveinshare)));
		// Share shows its own toast plus one no-card toast; Save adds a second no-card toast.
		assertEquals(1, count(a.getString(R.string.tips_nosdcard)));
		a.findViewById(R.id.btnSavePic).performClick();
		assertEquals(2, count(a.getString(R.string.tips_nosdcard)));
		// Any posted save work runs before the whole card is searched for JPEG files.
		Device.idle();
		assertEquals(0, jpegsUnder(Environment.getExternalStorageDirectory()));
	}

	@Test
	public void sceneFrameIsComposedIntoTheTemplateAndTheShotSavedAtTemplateSize() throws Exception {
		mode(1);
		GPhotoMain a = Device.start();
		// The scene template loads off the main thread, so the preview frame is fed only once it
		// is ready.
		Device.waitFor(() -> a.mSceneTemp.mIsLoaded);
		GPhotoMain.CustomView view = ReflectionHelpers.getField(a, "mCustomView");
		assertEquals(View.VISIBLE, view.getVisibility());
		Camera.Size size = Device.camera(a).getParameters().getPreviewSize();
		assertEquals(320, size.width);
		// The red NV21 frame goes through the preview callback; the composed result lands in the
		// custom view's mImgData.
		shadowOf(Device.camera(a)).invokePreviewCallback(redFrame(size.width, size.height));
		Device.waitFor(() -> view.mImgData != null);
		// Samples the middle row at six tenths of the width, a point the test expects to show the
		// camera frame, which must read as red.
		int inside = view.mImgData[view.mHeight / 2 * view.mWidth + view.mWidth * 6 / 10];
		assertTrue(Color.red(inside) > 240 && Color.green(inside) < 150);
		int frame = BitmapFactory.decodeStream(a.getAssets().open("test_template.png")).getPixel(0, 0);
		// The top-left pixel must keep the template's own colour, showing that the template is
		// drawn over the frame.
		assertNear(frame, view.mImgData[0]);

		Device.shoot(a);
		assertEquals(a.getString(R.string.camode_Scene), top(a).mPrevTipString);
		assertEquals(a.mSceneTemp.mMidWidth, shown(a).getWidth());
		a.findViewById(R.id.btnSavePic).performClick();
		Bitmap picture = BitmapFactory.decodeFile(Device.waitForSaved(a, 1).getPath());
		assertEquals(640, picture.getWidth());
		assertEquals(480, picture.getHeight());
		// The shot is saved at 640 by 480 and its corner keeps the template colour.
		assertNear(frame, picture.getPixel(2, 2));
	}

	@Test
	public void funnyMirrorSavesMirroredHalvesAndGhostTakesTheCardsPngElseTheBundledOne() throws Exception {
		mode(2);
		GPhotoMain a = Device.start();
		pick(a, R.id.BtnPrivate01, 8); // left half mirrored right
		Device.shoot(a);
		assertEquals(a.getResources().getStringArray(R.array.funny_title)[8], top(a).mPrevTipString);
		a.findViewById(R.id.btnSavePic).performClick();
		Bitmap mirrored = BitmapFactory.decodeFile(Device.waitForSaved(a, 1).getPath());
		// Row 8 mirrors the left half onto the right, so on a 640 wide picture x 100 and 639 - 100
		// = 539 must match.
		assertNear(mirrored.getPixel(100, 240), mirrored.getPixel(539, 240));

		pick(a, R.id.BtnPrivate01, 5); // ghost
		File bundled = new File(a.getApplicationInfo().dataDir, "test_ghost.png");
		assertFalse(bundled.exists());
		Device.shoot(a);
		// With no ghost folder on the card, the first ghost shot copies the bundled ghost PNG into
		// the app's data folder.
		assertTrue(bundled.exists());
		assertEquals("", top(a).mPrevTipString);
		a.findViewById(R.id.btnCancel).performClick();

		// a ghost folder that can't be listed (here a file): the bundled ghost again
		File ghosts = new File(Environment.getExternalStorageDirectory(), "camera360/ghost");
		ghosts.getParentFile().mkdirs();
		assertTrue(ghosts.createNewFile());
		Device.shoot(a);
		a.findViewById(R.id.btnCancel).performClick();
		ghosts.delete();
		// A real folder holding one blue PNG makes the ghost come from the card.
		ghosts.mkdirs();
		Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(new File(ghosts, "blue.png"))) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Device.shoot(a);
		a.findViewById(R.id.btnSavePic).performClick();
		Bitmap ghost = BitmapFactory.decodeFile(Device.waitForSaved(a, 2).getPath());
		// Samples every eighth pixel. The ramp's own blue is 0x40 (64), so a maximum above 95
		// shows the blue ghost was blended in.
		int maxBlue = 0;
		for (int y = 0; y < ghost.getHeight(); y += 8)
			for (int x = 0; x < ghost.getWidth(); x += 8)
				maxBlue = Math.max(maxBlue, Color.blue(ghost.getPixel(x, y)));
		assertTrue("blue " + maxBlue, maxBlue > 95);
	}

	@Test
	public void normalShotIsSavedAsTaken() {
		mode(3);
		GPhotoMain a = Device.start();
		Device.shoot(a);
		a.findViewById(R.id.btnSavePic).performClick();
		Bitmap picture = BitmapFactory.decodeFile(Device.waitForSaved(a, 1).getPath());
		// Normal mode leaves the ramp as it is: at (500, 100) that is about red 199, green 53,
		// blue 64, within the tolerance of assertNear.
		assertNear(Color.rgb(500 * 255 / 640, 100 * 255 / 480, 0x40), picture.getPixel(500, 100));
	}

	@Test
	public void normalAutoSaveWritesAtOnceAndPreviewIsBack() {
		settings().putBoolean("chk_normal_autosave", true).commit();
		mode(3);
		GPhotoMain a = Device.start();
		a.findViewById(R.id.BtnCap).performClick();
		shadowOf(Device.camera(a)).invokeAutoFocusCallback(true, Device.camera(a));
		// With chk_normal_autosave the taken bar never appears, the preview restarts and the file
		// is still written.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.LinearLayoutTaked).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.BtnCap).getVisibility());
		assertTrue(shadowOf(Device.camera(a)).isPreviewing());
		Device.waitForSaved(a, 1);
	}

	@Test
	public void tiltShiftBandFollowsTheDragAndStaysSharpInTheSavedPicture() {
		mode(4);
		GPhotoMain a = Device.start();
		// Set after Device.start, because every launch puts the ramp JPEG back.
		CameraShadow.jpeg = stripes(640, 480);
		a.findViewById(R.id.BtnPrivate01).performClick(); // band across the width
		// Position and size are percentages of PicViewWidth, read before the drag.
		int w = ReflectionHelpers.getField(a, "PicViewWidth");
		int pos = ReflectionHelpers.getField(a, "mSetting_TilfShiftPosBL");
		int size = ReflectionHelpers.getField(a, "mSetting_TilfShiftSizeBL");
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 164, 200, 0));
		// 64 px right moves the centre; 100 px up widens the band by 100 / 5 = 20 percent of the width.
		int newPos = (pos * w / 100 + 64) * 100 / w;
		int newSize = (size * w / 100 + w * 20 / 100) * 100 / w;
		assertEquals(newPos, (int) ReflectionHelpers.getField(a, "mSetting_TilfShiftPosBL"));
		assertEquals(newSize, (int) ReflectionHelpers.getField(a, "mSetting_TilfShiftSizeBL"));

		Device.shoot(a);
		a.findViewById(R.id.btnSavePic).performClick();
		Bitmap picture = BitmapFactory.decodeFile(Device.waitForSaved(a, 1).getPath());
		// Converts the percentages to the 640 wide picture; with 63 and 40 the centre is x 403 and
		// the half-width is 128.
		int centre = newPos * 640 / 100, half = newSize * 640 / 200;
		// Sixteen pixels around the centre cross two 8 pixel stripes, so a sharp band gives a
		// black-to-white spread above 200.
		assertTrue(contrast(picture, centre - 8) > 200);
		// Both windows of 16 pixels lie wholly outside the band, 24 to 39 pixels past its right
		// edge and 25 to 40 past its left, where blur must flatten the stripes.
		assertTrue(contrast(picture, centre + half + 24) < 160);
		assertTrue(contrast(picture, centre - half - 40) < 160);
	}

	@Test
	public void autoSaveCountsDownOnTheShownPictureThenSavesIt() {
		settings().putBoolean("chk_autosave", true).commit();
		GPhotoMain a = Device.start();
		Device.shoot(a);
		List<String> counts = new ArrayList<>();
		// Records each new non-empty countdown tip in order until the auto-saved toast appears,
		// then expects 5 down to 1 and an empty tip afterwards.
		Device.waitFor(() -> {
			String tip = top(a).mTakeTipString;
			if (!tip.isEmpty() && !counts.contains(tip))
				counts.add(tip);
			return Device.toasts().contains(a.getString(R.string.tips_AutoSaved));
		});
		assertEquals(Arrays.asList("5", "4", "3", "2", "1"), counts);
		assertEquals("", top(a).mTakeTipString);
		Device.waitForSaved(a, 1);
	}

	@Test
	public void captureIntentWritesTheGivenFileElseReturnsAScaledBitmap() {
		// Start(Intent) does not mount the card, so it is mounted here.
		Device.insertCard();
		File out = new File(app.getCacheDir(), "out.jpg");
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClass(app, GPhotoMain.class);
		GPhotoMain a = Device.start(new Intent(capture).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
		Device.shoot(a);
		a.findViewById(R.id.btnSavePic).performClick();
		// With EXTRA_OUTPUT the picture goes to the given file and the result is RESULT_OK.
		Device.waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
		assertNotNull(BitmapFactory.decodeFile(out.getPath()));

		GPhotoMain b = Device.start(capture);
		Device.shoot(b);
		b.findViewById(R.id.btnSavePic).performClick();
		Device.waitFor(() -> shadowOf(b).getResultCode() == Activity.RESULT_OK);
		Bitmap data = shadowOf(b).getResultIntent().getParcelableExtra("data");
		// Without EXTRA_OUTPUT the result intent carries a bitmap in "data", scaled from 640 to
		// 512 wide.
		assertEquals(512, data.getWidth());
	}

	@Test
	public void aShotThatFailsWithTheTakeSoundOffGivesTheRingerBack() {
		settings().putBoolean("chk_open_take_sound", false).commit();
		GPhotoMain a = Device.start();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int ringer = audio.getRingerMode();
		// Set after start so only the shot throws; the ringer mode must match what it was before,
		// and the Shoot button must return.
		CameraShadow.takeFails = true;
		a.findViewById(R.id.BtnCap).performClick();
		shadowOf(Device.camera(a)).invokeAutoFocusCallback(true, Device.camera(a));
		assertEquals(ringer, audio.getRingerMode());
		assertEquals(View.VISIBLE, a.findViewById(R.id.BtnCap).getVisibility());
	}

	@Test
	public void captureIntentWhoseResultNeverComesStopsWaitingWhenTheAppCloses() throws Exception {
		Device.insertCard();
		// a folder stands where the picture is to be written, so the result never decodes
		assertTrue(new File(app.getApplicationInfo().dataDir, "temp_intent.jpg/x").mkdirs());
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClass(app, GPhotoMain.class);
		ActivityController<GPhotoMain> c = Device.launchController(capture);
		GPhotoMain a = Device.ready(c.get());
		Device.shoot(a);
		// A snapshot of the threads before saving, so only the ImgProcessThreads that the save
		// starts are checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		a.findViewById(R.id.btnSavePic).performClick();
		c.pause().stop().destroy();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof ImgProcessThread && !before.contains(t)) {
				// Each new worker must end within 5 seconds of the activity being destroyed.
				t.join(5000);
				assertFalse(t.isAlive());
			}
	}

	/**
	 * The name Android uses for an app's default shared preferences. Commit before starting the
	 * activity so it reads the values when it is created.
	 */
	private SharedPreferences.Editor settings() {
		return app.getSharedPreferences("mineRio.Android.GPhoto_preferences", 0).edit();
	}

	/** The mode dialog's row (1 scene, 2 funny, 3 normal, 4 tilt-shift) as kept from the last run. */
	private void mode(int row) {
		// Must run before Device.start for the mode to take effect.
		app.getSharedPreferences("GPhoto_PREF", 0).edit().putInt("mSetting_CameraModeIndex", row).commit();
	}

	/**
	 * Opens a button's property dialog and clicks a row. Measuring and laying the list out 4000 px
	 * tall gives it child views for the rows before the click; idle then runs what the click
	 * posted.
	 */
	private static void pick(GPhotoMain a, int button, int row) {
		a.findViewById(button).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.PropertyList);
		list.measure(0, 0);
		list.layout(0, 0, 320, 4000);
		shadowOf(list).performItemClick(row);
		Device.idle();
	}

	private static Bitmap shown(GPhotoMain a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ImagePreview)).getDrawable()).getBitmap();
	}

	private static GPhotoMain.TopView top(GPhotoMain a) {
		return ReflectionHelpers.getField(a, "mTopView");
	}

	/**
	 * Counts exact matches among all toasts shown so far in the test.
	 */
	private static int count(String text) {
		int n = 0;
		for (String t : Device.toasts())
			if (t.equals(text))
				n++;
		return n;
	}

	/**
	 * listFiles returns null for a missing or unreadable folder, which counts as no files.
	 */
	private static int jpegsUnder(File dir) {
		int n = 0;
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files)
			n += f.isDirectory() ? jpegsUnder(f) : f.getName().endsWith(".jpg") ? 1 : 0;
		return n;
	}

	/**
	 * Each channel must be within 12; the message shows both colours in hex.
	 */
	private static void assertNear(int expected, int actual) {
		assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
				Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
	}

	/** A uniform NV21 frame that converts to pure red. */
	private static byte[] redFrame(int w, int h) {
		// NV21 is a full-size Y plane followed by interleaved V and U at quarter size, so 320 by
		// 240 gives 115200 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, 0, w * h, (byte) 76);
		// Y 76, V 255, U 85 convert by BT.601 to R = 76 + 1.402 * 127 ≈ 254, G ≈ 76 + 14.8 - 90.7
		// ≈ 0 and B = 76 - 1.772 * 43 ≈ 0.
		for (int i = w * h; i < nv21.length; i += 2) {
			nv21[i] = (byte) 255;
			nv21[i + 1] = (byte) 85;
		}
		return nv21;
	}

	/** A JPEG of black and white vertical stripes 8 pixels wide. */
	private static byte[] stripes(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				b.setPixel(x, y, (x / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The spread of grey levels along 16 pixels of the middle row from x. */
	private static int contrast(Bitmap b, int x) {
		// Uses the green channel as grey; x through x + 15 must lie inside the picture.
		int min = 255, max = 0;
		for (int i = 0; i < 16; i++) {
			int g = Color.green(b.getPixel(x + i, b.getHeight() / 2));
			min = Math.min(min, g);
			max = Math.max(max, g);
		}
		return max - min;
	}
}
