/*
 * Robolectric tests that run GPhotoMain end to end for GPS tagging, the options menu, long-press
 * pause, settings that survive a restart, save-folder choice and the background service.
 * Activities are started through Device with an inserted card and CameraShadow standing in for the
 * camera. Private fields are read or set through reflection. Static state, namely the save counter
 * and CameraShadow.extraParams, is reset around each test so results do not leak between tests.
 */
package mineRio.Android.GPhoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** GPS, the options menu, long-press pause, settings kept over a restart, the save folder and the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class AppSettingsTest {
	/**
	 * The controls that a long press hides and a second long press shows again.
	 */
	private static final int[] CONTROLS = {R.id.BtnCap, R.id.BtnMode, R.id.BtnMenu, R.id.LinearLayoutPrivateMenu};

	@Before
	public void noSaveRunning() {
		// mSaveingCount is static: a save left running by another test must not count here
		ReflectionHelpers.setStaticField(GPhotoMain.class, "mSaveingCount", 0);
	}

	/**
	 * extraParams is static and adds parameters to every shadow camera, so it is cleared for the
	 * next test.
	 */
	@After
	public void resetCamera() {
		CameraShadow.extraParams = "";
	}

	@Test
	public void recordMapWithAFixShowsTheGpsTagAndTheShotTakesTheLocationAndGpsOffSaysSo() {
		// This is written before launch because the app reads it while starting.
		settings().edit().putBoolean("chk_record_map", true).commit();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Device.location(31.23, 121.47));
		ActivityController<GPhotoMain> c = launch();
		GPhotoMain a = c.get();
		GPhotoMain.TopView top = ReflectionHelpers.getField(a, "mTopView");
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_GpsIsOpen)));
		// The assertion compares the GPS-on bitmap's pixel (24,24) with the view's pixel (25,25),
		// so it relies on that icon being drawn one pixel in from the corner.
		assertEquals(top.mBmpGpsOpen.getPixel(24, 24), draw(top).getPixel(25, 25));

		Device.shoot(a);
		assertTakenAt(a, 31.23, 121.47);
		// Cancelling the shot returns to preview so a second shot can be taken.
		a.findViewById(R.id.btnCancel).performClick();
		// A new fix goes to the app's listener. Idling lets it run before the next shot.
		shadowOf(lm).simulateLocation(Device.location(31.30, 121.50));
		Device.idle();
		Device.shoot(a);
		assertTakenAt(a, 31.30, 121.50);

		c.pause();
		// The provider is switched off while paused, so the resume check must report GPS off and
		// swap the icon.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		c.resume();
		Device.waitFor(() -> shadowOf(Device.camera(a)).isPreviewing());
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_GpsNotOpen)));
		assertEquals(top.mBmpGpsClose.getPixel(24, 24), draw(top).getPixel(25, 25));
	}

	@Test
	public void menuHasItsFourItemsAlbumWithoutGallerySaysSoHelpOpensTheHelpPageAboutShowsADialog() {
		GPhotoMain a = Device.start();
		Menu menu = menu(a);
		assertEquals(4, menu.size());
		int[] titles = {R.string.menu_album, R.string.menu_set, R.string.menu_help, R.string.menu_about};
		for (int i = 0; i < 4; i++)
			assertEquals(a.getString(titles[i]), menu.getItem(i).getTitle().toString());

		// No gallery activity is registered here, so Album must only show the tip.
		a.onOptionsItemSelected(menu.getItem(0));
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_dontfindalbum)));
		assertNull(shadowOf(a).getNextStartedActivity());

		a.onOptionsItemSelected(menu.getItem(2));
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Uri.parse(a.getString(R.string.helpurl)), help.getData());

		a.onOptionsItemSelected(menu.getItem(3));
		assertEquals(a.getString(R.string.About360), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void albumStartsTheGalleryAndAsksFirstWhileAPictureIsSaving() {
		// This registers an invented launcher activity so Album has something to start.
		ComponentName gallery = new ComponentName("com.example.photos", "com.example.photos.GalleryActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(gallery);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(gallery, launcher);
		GPhotoMain a = Device.start();
		Device.shoot(a);
		// Saving keeps a picture save running, which makes Album ask before leaving.
		a.findViewById(R.id.btnSavePic).performClick();
		a.onOptionsItemSelected(menu(a).getItem(0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.tips_RunAlbum), shadowOf(ask).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(gallery, shadowOf(a).getNextStartedActivity().getComponent());

		// The scan broadcast signals that the save finished. After that, Album starts the gallery
		// directly and no new dialog appears.
		Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
		a.onOptionsItemSelected(menu(a).getItem(0));
		assertEquals(gallery, shadowOf(a).getNextStartedActivity().getComponent());
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsShowsTheCameraListsAndTheFolderAndAChangedValueIsInForceOnReturn() {
		// The camera advertises three ISO values, and the settings ISO list must show exactly
		// these.
		CameraShadow.extraParams = "iso-values=auto,100,200";
		GPhotoMain a = Device.start();
		a.onOptionsItemSelected(menu(a).getItem(1));
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		assertEquals(GPreferences.class.getName(), started.intent.getComponent().getClassName());
		GPreferences p = Robolectric.buildActivity(GPreferences.class, started.intent).setup().get();
		assertArrayEquals(new String[] {"320x240", "640x480", "800x600"}, ((ListPreference) p.findPreference("list_photosize")).getEntries());
		assertArrayEquals(new String[] {"auto", "100", "200"}, ((ListPreference) p.findPreference("list_iso")).getEntries());
		ListPreference meter = (ListPreference) p.findPreference("list_meter");
		// The camera offers no metering list, so that preference is disabled with a tip.
		assertFalse(meter.isEnabled());
		assertEquals(a.getString(R.string.tips_NoSupportMeter), meter.getSummary().toString());
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/Camera/", p.findPreference("list_savepath").getSummary().toString());
		assertArrayEquals(new String[] {"320x240", "640x480", "800x600"}, ((ListPreference) p.findPreference("list_tiltshiftpicsize")).getEntries());
		Preference download = p.findPreference("key_download_ghost");
		download.getOnPreferenceClickListener().onPreferenceClick(download);
		assertEquals("market://search?q=Camera360 Ghost", shadowOf(p).getNextStartedActivity().getDataString());

		((CheckBoxPreference) p.findPreference("chk_dontsleep")).setChecked(true);
		p.finish();
		// Changing the preference alone does not set the flag. It takes effect only when the
		// result comes back, even as RESULT_CANCELED.
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void longPressPausesAndASecondOneResumes() {
		GPhotoMain a = Device.start();
		Camera camera = Device.camera(a);
		GPhotoMain.TopView top = ReflectionHelpers.getField(a, "mTopView");
		longPress(a);
		for (int id : CONTROLS)
			assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
		assertFalse(shadowOf(camera).isPreviewing());
		assertEquals(Color.BLACK, draw(top).getPixel(10, top.getHeight() / 2));

		longPress(a);
		for (int id : CONTROLS)
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		assertTrue(shadowOf(camera).isPreviewing());
		assertNotEquals(Color.BLACK, draw(top).getPixel(10, top.getHeight() / 2));
	}

	@Test
	public void modeEffectFlashWhiteBalanceTimerAndTiltShiftWrittenOnPauseAreRestoredByTheNextStart() {
		// Four white-balance values make index 3 "daylight".
		CameraShadow.extraParams = "whitebalance-values=auto,incandescent,fluorescent,daylight";
		ActivityController<GPhotoMain> c = launch();
		// Name/value pairs set directly on the running activity, so the pause must be what writes
		// them out.
		Object[] kept = {"mSetting_CameraModeIndex", 4, "mIsRandomEffect", false, "mEffectName", "Black and white",
				"mEffectParam", "effect=blackwhite", "mSetting_FlashIndex", 1, "mSetting_WhiteBlanceIndex", 3,
				"mSetting_CapDelayTimeIndex", 1, "mSetting_TilfShiftDirect", 1, "mSetting_TilfShiftPosBL", 40,
				"mSetting_TilfShiftSizeBL", 20, "mSetting_TilfShiftBlurType", 1, "mSetting_TilfShiftAlphaIdx", 2,
				"mSetting_TilfShiftColorIdx", 0, "mSetting_TilfShiftStepValue", 30};
		for (int i = 0; i < kept.length; i += 2)
			ReflectionHelpers.setField(c.get(), (String) kept[i], kept[i + 1]);
		// A full teardown before the new launch means these values can only come back from what
		// was saved.
		c.pause().stop().destroy();

		GPhotoMain a = launch().get();
		GPhotoMain.TopView top = ReflectionHelpers.getField(a, "mTopView");
		// Mode index 4 is tilt-shift, which shows that mode's tip.
		assertEquals(a.getString(R.string.camode_TiltShift), top.mPrevTipString);
		// Flash index 1 gives "on", and white-balance index 3 gives the fourth camera value.
		assertEquals("on", Device.camera(a).getParameters().get("flash-mode"));
		assertEquals("daylight", Device.camera(a).getParameters().get("whitebalance"));
		assertEquals(R.drawable.timercap_5, shadowOf(a.findViewById(R.id.BtnTimer).getBackground()).getCreatedFromResId());
		// the band's direction, centre and size: only TopView's shading shows them
		assertEquals(1, (int) ReflectionHelpers.getField(a, "mSetting_TilfShiftDirect"));
		assertEquals(40, (int) ReflectionHelpers.getField(a, "mSetting_TilfShiftPosBL"));
		assertEquals(20, (int) ReflectionHelpers.getField(a, "mSetting_TilfShiftSizeBL"));
		// Opens the tilt-shift dialog. Blur type 1, alpha 2, colour 0 and step 30 map to the radio
		// buttons and seek bar checked below.
		a.findViewById(R.id.BtnPrivate02).performClick();
		android.app.Dialog options = ShadowDialog.getLatestDialog();
		assertTrue(((CompoundButton) options.findViewById(R.id.rbTypeFocus)).isChecked());
		assertTrue(((CompoundButton) options.findViewById(R.id.rbBlur02)).isChecked());
		assertTrue(((CompoundButton) options.findViewById(R.id.rbColor00)).isChecked());
		assertEquals(30, ((SeekBar) options.findViewById(R.id.SeekBarBlurStep)).getProgress());
		options.dismiss();

		a.findViewById(R.id.BtnMode).performClick();
		ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.PropertyList);
		// The list must be measured and laid out before performItemClick can find a row view.
		modes.measure(0, 0);
		modes.layout(0, 0, 480, 800);
		shadowOf(modes).performItemClick(0);
		Device.idle();
		// Row 0 is effect mode, and its tip shows the effect name kept across the restart.
		assertEquals(a.getString(R.string.camode_Effect) + "[Black and white]", top.mPrevTipString);
	}

	@Test
	public void eachSaveFolderChoiceGivesItsFolderAndTheLastFolderIsReusedOnlyUnderTheRootWithAtMost200Entries() throws Exception {
		GPhotoMain a = Device.start();
		// Dated folders are named yyyy-MM-dd under the chosen root.
		String sd = Environment.getExternalStorageDirectory() + "/", date = new SimpleDateFormat("yyyy-MM-dd/").format(new Date());
		String dcim = sd + "DCIM/Camera/", c360 = sd + "Camera360/Picture/";
		assertEquals(dcim, settingsIntent(a).getStringExtra("curr_savepath"));
		// Filling the DCIM root with exactly 200 entries puts it at the reuse limit.
		for (int i = 0; i < 200; i++)
			new File(dcim, i + ".jpg").createNewFile();
		assertEquals(dcim, choose(a, "2")); // last folder exists, lies under the root, root holds 200: reused
		// "2" and "5" reuse the last folder when allowed and otherwise make a dated one, under
		// DCIM and Camera360 respectively. "0" and "3" are the bare roots, and "1" and "4" always
		// use dated folders.
		assertEquals(c360 + date, choose(a, "4"));
		assertEquals(dcim + date, choose(a, "2")); // last folder not under this root
		assertEquals(dcim, choose(a, "0"));
		assertEquals(dcim + date, choose(a, "2")); // the date folder made the root's 201st entry
		assertEquals(dcim + date, choose(a, "1"));
		assertEquals(c360, choose(a, "3"));
		// The date folder is deleted first so the now-empty root can be deleted too.
		new File(c360 + date).delete();
		new File(c360).delete();
		assertEquals(c360 + date, choose(a, "5")); // last folder gone
	}

	@Test
	public void theServiceStartsWithTheAppAndLogsTheCommandOfABroadcast() {
		GPhotoMain a = Device.start();
		assertEquals(GPhotoService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Creating the service registers its receiver, which logs the broadcast's cmd extra.
		Robolectric.buildService(GPhotoService.class).create();
		a.sendBroadcast(new Intent("mineRio.Android.GPhoto.COMMAND").putExtra("cmd", "snap"));
		Device.idle();
		assertTrue(ShadowLog.getLogsForTag("GPhoto").stream().anyMatch(l -> l.msg.equals("Cmd:snap")));
	}

	private static SharedPreferences settings() {
		// The app's default preferences file, which the app reads on start and on return from
		// Settings.
		return RuntimeEnvironment.getApplication().getSharedPreferences("mineRio.Android.GPhoto_preferences", 0);
	}

	private static ActivityController<GPhotoMain> launch() {
		Device.insertCard();
		// The card is inserted first, because the launch needs external storage.
		ActivityController<GPhotoMain> c = Device.launchController(Device.launcherIntent());
		Device.ready(c.get());
		return c;
	}

	/** Where the shot just taken was, as the app hands it to the save (the EXIF is tested elsewhere). */
	private static void assertTakenAt(GPhotoMain a, double latitude, double longitude) {
		assertEquals(latitude, (double) ReflectionHelpers.getField(a, "mTakeLatitude"), 1e-9);
		assertEquals(longitude, (double) ReflectionHelpers.getField(a, "mTakeLongitude"), 1e-9);
	}

	private static Menu menu(GPhotoMain a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	private static Intent settingsIntent(GPhotoMain a) {
		a.onOptionsItemSelected(menu(a).getItem(1));
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens Settings, picks a save folder there, comes back, and returns the folder Settings then shows. */
	private static String choose(GPhotoMain a, String savePath) {
		Intent opened = settingsIntent(a);
		settings().edit().putString("list_savepath", savePath).commit();
		shadowOf(a).receiveResult(opened, Activity.RESULT_CANCELED, null);
		return settingsIntent(a).getStringExtra("curr_savepath");
	}

	private static void longPress(GPhotoMain a) {
		long down = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Holds the press for 1000 ms of main-looper time between down and up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		a.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
		Device.idle();
	}

	private static Bitmap draw(View v) {
		// Renders off-screen, so the view must already be laid out with a non-zero size.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
