/*
 * Background service that, while alive, listens for broadcasts with the action
 * mineRio.Android.GPhoto.COMMAND and logs the "cmd" string extra of each one. onCreate registers
 * the receiver and onDestroy unregisters it, so the two must stay paired. The other lifecycle
 * callbacks only log.
 */
package mineRio.Android.GPhoto;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class GPhotoService extends Service {
	private final String TAG = "GPhoto";
	public class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Only the "cmd" extra is read; any other extras are ignored.
			String appWidgetCmd = extras.getString("cmd");
			LogI("Cmd:" + appWidgetCmd);
		}
	}
     
	private void LogI(String i) {
		Log.i(TAG, i);
	}

	private CommandReceiver mCommandReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		LogI("onBind");
		// Returning null means clients cannot bind, so the service runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		LogI("onCreate");
		super.onCreate();
		mCommandReceiver = new CommandReceiver();
		registerReceiver(mCommandReceiver, new IntentFilter("mineRio.Android.GPhoto.COMMAND"));
	}

	@Override
	public void onDestroy() {
		LogI("onDestroy");
		unregisterReceiver(mCommandReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogI("onStart");
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogI("onUnbind");
		return super.onUnbind(intent);
	}
}
