/*
 * Drives the camera screen's option dialogs under Robolectric and checks what each pick changes:
 * the top tip text, button backgrounds, camera parameters, overlay views, the tilt-shift string
 * and the loaded scene template. Each test first starts a fresh GPhotoMain into a, which every
 * helper reads, so it must be set before any helper is used. A choice takes two steps: click opens
 * a dialog, then pick chooses a row of the latest dialog. Each step ends with Device.idle before
 * anything is asserted. App state that no view exposes is read by field name through
 * ReflectionHelpers.
 */
package mineRio.Android.GPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class DialogsTest {
	private GPhotoMain a;

	@Test
	public void modeDialogAppliesSceneThenNormal() {
		a = Device.start();
		// Mode row 1 is the scene mode: its tip starts with the scene label, and the custom
		// overlay at index 0 of AbsoluteLayoutCustom becomes visible.
		mode(1);
		assertTrue(tip().startsWith(a.getString(R.string.camode_Scene)));
		GPhotoMain.CustomView custom = (GPhotoMain.CustomView) ((ViewGroup) a.findViewById(R.id.AbsoluteLayoutCustom)).getChildAt(0);
		assertEquals(View.VISIBLE, custom.getVisibility());
		Device.waitFor(() -> a.mSceneTemp.mIsLoaded);
		Camera.Size prev = camera().getParameters().getPreviewSize();
		// The frame is sized as YUV 4:2:0, width*height luma bytes plus half as many chroma bytes;
		// a 640x480 preview gives 640*480*3/2 = 460800 bytes.
		shadowOf(camera()).invokePreviewCallback(new byte[prev.width * prev.height * 3 / 2]);
		Device.waitFor(() -> custom.mImgData != null);
		// Row 3 returns to normal mode, which hides the overlay and resets BtnPrivate02 to its
		// no-filter background.
		mode(3);
		assertEquals(a.getString(R.string.camode_Normal), tip());
		assertEquals(View.INVISIBLE, custom.getVisibility());
		assertEquals(R.drawable.filter_none, icon(R.id.BtnPrivate02));
	}

	@Test
	public void selfTimerCountsDownThenFocusesAndShoots() {
		a = Device.start();
		click(R.id.BtnMenu);
		assertEquals(View.VISIBLE, a.findViewById(R.id.LinearLayoutGobalMenu).getVisibility());
		click(R.id.BtnTimer);
		pick(1);
		click(R.id.BtnCap);
		List<String> seen = new ArrayList<>();
		// Polls until the app asks the camera to focus, recording each new tip along the way.
		Device.waitFor(() -> {
			String t = top().mTakeTipString;
			// A tip stays up across many polls, so only a non-empty tip that differs from the last
			// one recorded is added; 5,5,4,4,...,1,focusing is kept as 5,4,...,1,focusing.
			if (!t.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(t))) seen.add(t);
			return shadowOf(camera()).hasRequestedAutoFocus();
		});
		String count = a.getString(R.string.timer_count_down);
		// One tip a second: 5 first, 1 last, then focusing.
		assertEquals(count + 5, seen.get(0));
		assertEquals(Arrays.asList(count + 1, a.getString(R.string.nowisfocusing)), seen.subList(seen.size() - 2, seen.size()));
		// Reports a successful focus, after which a picture must arrive and be shown in
		// ImagePreview.
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		Device.waitForPicture(a);
		assertNotNull(((ImageView) a.findViewById(R.id.ImagePreview)).getDrawable());
	}

	@Test
	public void compositionPickDrawsItsLines() {
		a = Device.start();
		assertFalse(compositionLine());
		click(R.id.BtnPrivate01);
		pick(1);
		assertEquals(R.drawable.composition_1, icon(R.id.BtnPrivate01));
		assertTrue(compositionLine());
	}

	@Test
	public void funnyPickNamesTheEffectAndGhostClearsTheTip() {
		a = Device.start();
		mode(2);
		click(R.id.BtnPrivate01);
		pick(3);
		// The tip is the mode label followed by the picked title in square brackets, taken from
		// funny_title at the same index as the row.
		assertEquals(a.getString(R.string.camode_Funny) + "[" + title(R.array.funny_title, 3) + "]", tip());
		click(R.id.BtnPrivate01);
		pick(5);
		assertEquals("", tip());
	}

	@Test
	public void effectPickTurnsRandomOffAndRandomTurnsItOn() {
		a = Device.start();
		String compare = a.getString(R.string.tips_prevCompare);
		click(R.id.BtnPrivate02);
		pick(2);
		assertEquals(a.getString(R.string.camode_Effect) + "[" + title(R.array.effect_title, 2) + "]", tip());
		Device.shoot(a);
		assertEquals(title(R.array.effect_title, 2) + compare, tip());
		click(R.id.btnCancel);
		click(R.id.BtnPrivate02);
		pick(0);
		assertEquals(a.getString(R.string.camode_Effect) + "[" + title(R.array.effect_title, 0) + "]", tip());
		Device.shoot(a);
		List<String> named = new ArrayList<>();
		// subList(1, 11) keeps titles 1 to 10, since the end index is exclusive, so title 0 itself
		// is never an accepted name for the shot.
		for (String t : Arrays.asList(a.getResources().getStringArray(R.array.effect_title)).subList(1, 11)) named.add(t + compare);
		assertTrue(tip(), named.contains(tip()));
	}

	@Test
	public void nightSetsTheCameraAndFocusNoneShootsWithoutFocusing() {
		a = Device.start();
		click(R.id.BtnMenu);
		click(R.id.BtnNight);
		pick(1);
		assertEquals("1", camera().getParameters().get("nightshot-mode"));
		assertEquals(R.drawable.night_on, icon(R.id.BtnNight));
		click(R.id.BtnFocus);
		// Focus row 1 makes the shutter skip autofocus: the picture arrives with no focus request
		// at all.
		pick(1);
		click(R.id.BtnCap);
		Device.waitForPicture(a);
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void tiltShiftOptionsKeptOnOkNotOnCancel() {
		a = Device.start();
		mode(4);
		click(R.id.BtnPrivate02);
		// The same TiltShiftDialog instance is shown again on later clicks, so d stays valid for
		// the checks after Cancel.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof TiltShiftDialog);
		((RadioButton) d.findViewById(R.id.rbTypeFocus)).setChecked(true);
		((RadioButton) d.findViewById(R.id.rbBlur02)).setChecked(true);
		((RadioButton) d.findViewById(R.id.rbColor00)).setChecked(true);
		((SeekBar) d.findViewById(R.id.SeekBarBlurStep)).setProgress(7);
		d.findViewById(R.id.btnTsOK).performClick();
		Device.idle();
		Device.shoot(a);
		String param = ReflectionHelpers.getField(a, "mTiltShiftParam");
		// Each pick shows up in the stored string: rbBlur02 gives tsblurlv=2, rbTypeFocus gives
		// tstype=1, rbColor00 gives tscolor=0, and progress 7 shows as tsstep=12, so the step is
		// not the raw seek bar value.
		assertTrue(param, param.contains(";tsblurlv=2;tstype=1;tscolor=0;tsstep=12"));
		click(R.id.btnCancel);
		click(R.id.BtnPrivate02);
		((RadioButton) d.findViewById(R.id.rbTypeGuass)).setChecked(true);
		((SeekBar) d.findViewById(R.id.SeekBarBlurStep)).setProgress(30);
		d.findViewById(R.id.btnTsCancel).performClick();
		Device.idle();
		click(R.id.BtnPrivate02);
		assertTrue(((RadioButton) d.findViewById(R.id.rbTypeFocus)).isChecked());
		assertTrue(((RadioButton) d.findViewById(R.id.rbBlur02)).isChecked());
		assertTrue(((RadioButton) d.findViewById(R.id.rbColor00)).isChecked());
		assertEquals(7, ((SeekBar) d.findViewById(R.id.SeekBarBlurStep)).getProgress());
	}

	@Test
	public void scenePickLoadsTheChosenTemplate() throws Exception {
		Device.insertCard();
		File dir = new File(Environment.getExternalStorageDirectory(), "camera360/template");
		dir.mkdirs();
		// A 640x480 frame with an opaque border and a fully transparent window strictly inside x
		// 100..500 and y 100..400.
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				img.setRGB(x, y, x > 100 && x < 500 && y > 100 && y < 400 ? 0 : 0xFF3060C0);
		File png = new File(dir, "frame.png");
		ImageIO.write(img, "png", png);
		Files.writeString(new File(dir, "frame.txt").toPath(), "pos=100,100,500,100,500,400,100,400\n");
		a = Device.start(Device.launcherIntent());
		mode(1);
		SceneDialog scenes = ReflectionHelpers.getField(a, "dlgSelScene");
		// Both loads must be done first, or the gallery could still be filling when its items are
		// counted.
		Device.waitFor(() -> a.mSceneTemp.mIsLoaded && scenes.mIsComplete);
		click(R.id.BtnPrivate01);
		assertTrue(scenes.isShowing());
		Gallery gallery = scenes.findViewById(R.id.GallerySceneView01);
		assertEquals(1, gallery.getAdapter().getCount());
		shadowOf(gallery).performItemClick(0);
		Device.idle();
		Device.waitFor(() -> a.mSceneTemp.mIsLoaded);
		assertEquals(png.getAbsolutePath(), a.mSceneTemp.mTemplateFile);
		assertEquals(640, a.mSceneTemp.mOrgWidth);
	}

	@Test
	public void sceneDialogWithoutTemplatesShowsTheTip() {
		a = Device.start();
		mode(1);
		SceneDialog scenes = ReflectionHelpers.getField(a, "dlgSelScene");
		Device.waitFor(() -> a.mSceneTemp.mIsLoaded && scenes.mIsComplete);
		click(R.id.BtnPrivate01);
		assertFalse(scenes.isShowing());
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_SceneNone)));
	}

	@Test
	public void modeDialogChangesNothingWithoutANewPick() {
		a = Device.start();
		String changing = a.getString(R.string.tips_CameraModeChanging);
		mode(3);
		click(R.id.BtnMode);
		// Picking the current mode again, then backing out of the dialog, must neither show the
		// changing toast a second time nor change the mode.
		pick(3);
		click(R.id.BtnMode);
		ShadowDialog.getLatestDialog().onBackPressed();
		Device.idle();
		assertEquals(1, Device.toasts().stream().filter(changing::equals).count());
		assertEquals(a.getString(R.string.camode_Normal), tip());
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		Device.idle();
	}

	/** Picks a row of the PropertyDialog on screen; its dismiss listener then runs. */
	private void pick(int row) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.PropertyList);
		shadowOf(list).performItemClick(row);
		Device.idle();
	}

	private void mode(int row) {
		click(R.id.BtnMode);
		pick(row);
	}

	private Camera camera() {
		return Device.camera(a);
	}

	private GPhotoMain.TopView top() {
		return ReflectionHelpers.getField(a, "mTopView");
	}

	private String tip() {
		return top().mPrevTipString;
	}

	private String title(int array, int i) {
		return a.getResources().getStringArray(array)[i];
	}

	/**
	 * Compares backgrounds by the drawable resource they were created from, such as
	 * R.drawable.filter_none.
	 */
	private int icon(int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Whether TopView draws the 0.618 composition line through the middle of the screen. */
	private boolean compositionLine() {
		GPhotoMain.TopView top = top();
		Bitmap bmp = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
		top.draw(new Canvas(bmp));
		// Samples columns x-1 and x at mid-height: a width of 480 gives 480*0.618 = 296.64, so
		// columns 295 and 296. OR-ing the two ARGB pixels and shifting by 24 leaves their combined
		// alpha, which is nonzero when either pixel was drawn on the transparent bitmap.
		int x = (int) (top.getWidth() * 0.618), y = top.getHeight() / 2;
		return (bmp.getPixel(x - 1, y) | bmp.getPixel(x, y)) >>> 24 != 0;
	}
}
