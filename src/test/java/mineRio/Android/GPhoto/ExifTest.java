/*
 * Checks that pictures both shared and saved from the camera screen carry EXIF orientation and GPS
 * tags taken from the device's sensor and location, and that a fix at 0,0 writes no GPS tags. The
 * record-map preference and the last known GPS fix are set before the activity starts, and an
 * orientation reading is then faked. The helper shoots, shares and saves once per round and
 * returns both files' EXIF.
 */
package mineRio.Android.GPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class ExifTest {
	@Test
	public void savedAndSharedPicturesCarryTurnAndPlaceButNoGpsAtZero() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("mineRio.Android.GPhoto_preferences", 0).edit().putBoolean("chk_record_map", true).commit();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Device.location(-33.8568, -151.2153));
		GPhotoMain a = Device.start();
		// An all-zero orientation reading must come out as EXIF orientation 6, the 90-degree
		// clockwise rotation.
		a.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { 0, 0, 0 });

		for (ExifInterface exif : shootShareAndSave(a, 1)) {
			assertEquals(6, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
			float[] latLong = new float[2];
			assertTrue(exif.getLatLong(latLong));
			assertEquals(-33.8568, latLong[0], 1e-4);
			assertEquals(-151.2153, latLong[1], 1e-4);
		}

		// A new fix at 0,0 replaces the earlier one, and both files of the second round must then
		// lack GPS tags.
		shadowOf(lm).simulateLocation(Device.location(0, 0));
		Device.idle();
		for (ExifInterface exif : shootShareAndSave(a, 2))
			assertFalse(exif.getLatLong(new float[2]));
	}

	/**
	 * Shoots, shares and saves the shown picture; returns the EXIF of the share file and of the saved
	 * picture (the nth). The share file is then removed: share names have one-second resolution.
	 */
	private static ExifInterface[] shootShareAndSave(GPhotoMain a, int n) throws Exception {
		Device.shoot(a);
		a.findViewById(R.id.btnSharePic).performClick();
		// Sharing starts a chooser, and the send intent sits inside it under EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		ExifInterface sharedExif = new ExifInterface(shared.getPath());
		shared.delete();
		a.findViewById(R.id.btnSavePic).performClick();
		// n selects which saved file to wait for, the first or the second round's.
		return new ExifInterface[] { sharedExif, new ExifInterface(Device.waitForSaved(a, n).getPath()) };
	}
}
