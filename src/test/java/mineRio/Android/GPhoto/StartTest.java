package mineRio.Android.GPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		assertNull(a.findViewById(R.id.SurfaceViewPreview));
		c.start().resume().visible();
		Device.ready(a);
		assertNotNull(a.findViewById(R.id.BtnCap));
		assertTrue(shadowOf(Device.camera(a)).isPreviewing());
		assertTrue(Device.toasts().contains(a.getString(R.string.tips_AppExpert)));
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.camode_Effect) + "[" + a.getResources().getStringArray(R.array.effect_title)[0] + "]",
				((GPhotoMain.TopView) ReflectionHelpers.getField(a, "mTopView")).mPrevTipString);
	}
}
