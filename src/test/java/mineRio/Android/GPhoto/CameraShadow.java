/*
 * Replaces Robolectric's camera shadow for the capture tests. Static fields set by a test steer
 * every camera the activity opens: open() can fail, getParameters() adds the test's extra
 * parameter text once per camera, and takePicture() either throws or hands the stored JPEG
 * straight to the JPEG callback, never calling the shutter or raw callbacks.
 */
package mineRio.Android.GPhoto;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The camera's part that Robolectric leaves out: the JPEG a shot delivers, the extra parameter lists a test names and failures. */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
	static byte[] jpeg;
	static String extraParams = "";
	/** Another app holds the camera: open() fails as the real one does. */
	static boolean inUse;
	/** The shot fails: takePicture() throws as the real one does. */
	static boolean takeFails;
	/**
	 * Kept per camera so the extras are merged once; after that the parameters stored through
	 * setParameters already hold them.
	 */
	private boolean extrasSet;

	@Implementation
	protected static Camera open() {
		if (inUse)
			throw new RuntimeException("Fail to connect to camera service");
		return ShadowCamera.open();
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters pm = super.getParameters();
		if (!extrasSet && extraParams.length() > 0) {
			pm.unflatten(pm.flatten() + ";" + extraParams);
			super.setParameters(pm);
			extrasSet = true;
		}
		return pm;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
		if (takeFails)
			throw new RuntimeException("takePicture failed");
		// The picture is whatever jpeg holds at the time of the shot, so a test that sets it after
		// Device.start changes only the shots that follow.
		jpegCallback.onPictureTaken(jpeg, null);
	}
}
