package mineRio.Android.GPhoto;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The camera's part that Robolectric leaves out: the JPEG a shot delivers and the extra parameter lists a test names. */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
	static byte[] jpeg;
	static String extraParams = "";
	private boolean extrasSet;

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
		jpegCallback.onPictureTaken(jpeg, null);
	}
}
