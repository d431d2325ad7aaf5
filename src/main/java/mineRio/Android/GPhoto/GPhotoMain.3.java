package mineRio.Android.GPhoto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class GPhotoMain extends Activity implements
		SurfaceHolder.Callback,
		Camera.PreviewCallback, // 预览回调
		Camera.AutoFocusCallback, // 自动对焦
		SensorListener, // 重力感应
		Camera.ErrorCallback,
		GestureDetector.OnGestureListener,
// gps
		LocationListener {

	/**
	 * Screen states; back, menu and zoom keys act only in emstPreview.
	 */
	private enum MyAppStatus {
		emstPreview, emstTakingPic, emstShowEffectImage
	}

	/**
	 * Static, so the saving count and screen state are shared by every instance of this activity
	 * in the process and outlive a recreated activity.
	 */
	private static int mSaveingCount;
	private static MyAppStatus mAppStatus;

	private Button btnCancelPicture;
	private AbsoluteLayout layoutCustomPrev;
	private LinearLayout layoutGobalMenu;
	private String mBestGps;
	private int mCameraMode;
	private CameraParamExt mCameraParamExt;
	private Context mContext;
	private CustomView mCustomView;
	private String mEffectName;
	private String mEffectParam;
	private int mFunnyIndex;
	private boolean mIsPausePreview;
	private String mLastSavePath;
	public GSceneTemplate mSceneTemp;
	private String mSceneTemplateFile;
	private String mSceneTemplateParam;
	private int mScreenHeight;
	private int mScreenWidth;
	private int mSetting_CameraModeIndex;
	private int mSetting_CapDelayTimeIndex;
	private int mSetting_CompositionIndex;
	private int mSetting_ContinuousIndex;
	private int mSetting_DeN_SharpenPercent;
	private int mSetting_DeNoisePercent;
	private boolean mSetting_DeNoiseUsed;
	private int mSetting_FilterIndex;
	private int mSetting_FlashIndex;
	private int mSetting_FocusMethodIndex;
	private int mSetting_FocusModeIndex;
	private int mSetting_NightIndex;
	private int mSetting_TilfShiftAlphaIdx;
	private int mSetting_TilfShiftBlurType;
	private int mSetting_TilfShiftColorIdx;
	private int mSetting_TilfShiftDirect;
	private int mSetting_TilfShiftPosBL;
	private int mSetting_TilfShiftSizeBL;
	private int mSetting_TilfShiftStepValue;
	private int mSetting_WhiteBlanceIndex;
	private boolean mSetting_chk_use_stability;
	private boolean mStartStabilityTake;
	private TopView mTopView;
	private SeekBar mZoomSeekBar;
	private String PREF_SET;
	private int mVerType; // paid:0,market:1,lite:2

	private String mAlbumPacketName;
	private String mAlbumAppName;

	private boolean TakingPicture;
	private boolean mIsRandomEffect;
	private int mMakeGpsState;
	private int mCapDelayTime;
	private boolean mIsDelayTaking;
	private boolean mCanUseFocusKey;
	private int mZoomPercent;

	private Timer mTimerCap;

	private Camera mCamera;
	private LocationManager mGpsMrg;

	private boolean mIsFocusing;


	private Handler mHandler;

	private ImgProcessThread mAutoSaveThread;

	private boolean mNeedRestartCamera;
	private boolean mAppIsPause;
	private boolean mAppInitOK;

	/**
	 * Shows the tip first, then starts a worker built with a null third argument;
	 * SetAutoSaveAction must be called before start() so the thread runs in auto-save mode.
	 */
	private void StartAutoSaveThread() {
		ShowTip(R.string.tips_AutoSaving);
		mAutoSaveThread = new ImgProcessThread(mContext, mHandler, null);
		mAutoSaveThread.SetAutoSaveAction();
		mAutoSaveThread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log_i("GPhoto", "GPhotoMain Create");

		// Package name plus "_preferences" is the file name the default shared preferences use,
		// e.g. "mineRio.Android.GPhoto_preferences".
		PREF_SET = new StringBuilder(String.valueOf(this.getPackageName()))
				.append("_preferences").toString();

		// Matching is case-insensitive; any other package name keeps the default of 1.
		String strPacketName = this.getPackageName().toLowerCase();
		mVerType = 1;
		if (strPacketName.equals("mineRio.Android.GPhotoPaid".toLowerCase())) {
			mVerType = 0;
		} else if (strPacketName.equals("mineRio.Android.GPhoto".toLowerCase())) {
			mVerType = 1;
		} else if (strPacketName.equals("mineRio.Android.GPhotoLite".toLowerCase())) {
			mVerType = 2;
		}

		mContext = this;

		mAppInitOK = false;
		// 全屏、无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.app_start);

		// Shows the app_start layout, then after 500 ms posts message 10 from a worker thread so
		// mHandler's thread does the follow-up; mHandler must be non-null by then.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 10;
				mHandler.sendMessage(msg);
			}

		}).start();
	}

	/**
	 * Replaces the start layout with main; views must be looked up before the overlays are added
	 * and before InitSetting runs. Any exception ends in an error dialog rather than a crash.
	 */
	private void InitApp() {
		try {
			setContentView(R.layout.main);

			mAppStatus = MyAppStatus.emstPreview;

			DisplayMetrics dmMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dmMetrics);
			mScreenWidth = dmMetrics.widthPixels;
			mScreenHeight = dmMetrics.heightPixels;

			FindViewFromXML();

			// This local hides the field of the same name, so the field is not assigned here.
			AbsoluteLayout layoutCustomPrev;
			layoutCustomPrev = (AbsoluteLayout) findViewById(R.id.AbsoluteLayoutCustom);

			this.mTopView = new TopView(this);
			this.addContentView(mTopView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			this.mCustomView = new CustomView(this);
			layoutCustomPrev.addView(mCustomView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			InitSetting();

			SetDoSomeEvent();

			startService(new Intent(this, GPhotoService.class));

			if (!CheckSdcardSize()) {
				ShowTipLong(R.string.tips_sdcardnosize);
			}

			Log_i("GPhoto", "GPhotoMain Create end");

			Date dateNow = new Date();

			Calendar cld = Calendar.getInstance();

			cld.setTime(dateNow);

			// Calendar months are zero-based, hence the +1; the sum packs year, month and day into
			// one comparable integer in yyyymmdd form, and the activity finishes once today is
			// past the limit.
			if (cld.get(Calendar.YEAR) * 10000 + (cld.get(Calendar.MONTH) + 1)
					* 100 + cld.get(Calendar.DATE) > 20100820) {
				ShowTipLong(R.string.tips_AppExpert);
				this.finish();
			}

		} catch (Exception ex) {
			ShowTipDialog("error", ex.getMessage());
		}
	}

	private void Log_i(String tag, String msg) {
		Log.i(tag, msg);
	}

	private void Log_i(String msg) {
		Log_i("GPhoto", msg);
	}

	GAdDialog dlgAD;

	private void StartAD() {
		if (mVerType == 1) {
			if (dlgAD == null) {
				dlgAD = new GAdDialog(this);
				// Exits only if the dialog reports mSelOK; preview is stopped and flagged paused
				// before finish().
				dlgAD.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						if (dlgAD.mSelOK) {
							mIsPausePreview = true;
							mCamera.stopPreview();

							if (mCameraMode == 1) {
								try {
									// Camera mode 1 waits a full second on the UI thread before
									// finishing.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (mSaveingCount > 0) {
								ShowTipLong(R.string.tips_SaveingPic);
							}
							finish();
						}
					}
				});
			}

		}
	}

	private void InitGgs() {
		mGpsMrg = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();

		// Only enabled providers are considered, so this is null when none is enabled.
		mBestGps = mGpsMrg.getBestProvider(criteria, true);

	}

	protected void onPause() {
		Log_i("GPhoto", "on pause");
		// Assumes the camera was opened; GPS updates are removed only if InitGgs ran.
		mCamera.stopPreview();

		mMakeGpsState = 2;
		if (mGpsMrg != null) {
			mGpsMrg.removeUpdates(this);
		}
		{
			// A separate file from PREF_SET, private mode; commit() writes synchronously so the
			// values are stored before the activity can be killed.
			SharedPreferences setting = getSharedPreferences("GPhoto_PREF", 0);
			setting
					.edit()
					.putInt("mSetting_CameraModeIndex",
							mSetting_CameraModeIndex)
					.putBoolean("IsRandomEffect", mIsRandomEffect)
					.putString("EffectParam", mEffectParam)
					.putString("EffectName", mEffectName)
					.putString("SceneTemplateFile", mSceneTemplateFile)
					.putString("SceneTemplateParam", mSceneTemplateParam)
					.putInt("mSetting_WhiteBlanceIndex",
							mSetting_WhiteBlanceIndex)
					.putInt("mSetting_FlashIndex", mSetting_FlashIndex)
					.putInt("mSetting_NightIndex", mSetting_NightIndex)
					.putInt("mSetting_CapDelayTimeIndex",
							mSetting_CapDelayTimeIndex)
					.putInt("mSetting_FocusModeIndex",
							mSetting_FocusModeIndex)
					.putInt("mSetting_FilterIndex", mSetting_FilterIndex)
					.putInt("mSetting_ContinuousIndex",
							mSetting_ContinuousIndex)
					.putInt("mSetting_CompositionIndex",
							mSetting_CompositionIndex)
					.putString("mLastSavePath", mLastSavePath)
					.putInt("mFunnyIndex", mFunnyIndex)
					.putInt("mSetting_FocusMethodIndex",
							mSetting_FocusMethodIndex)
					.putInt("mSetting_TilfShiftDirect",
							mSetting_TilfShiftDirect)
					.putInt("mSetting_TilfShiftSizeBL",
							mSetting_TilfShiftSizeBL)
					.putInt("mSetting_TilfShiftPosBL", mSetting_TilfShiftPosBL)
					.putInt("mSetting_TilfShiftBlurType",
							mSetting_TilfShiftBlurType)
					.putInt("mSetting_TilfShiftColorIdx",
							mSetting_TilfShiftColorIdx)
					.putInt("mSetting_TilfShiftStepValue",
							mSetting_TilfShiftStepValue)
					.putInt("mSetting_TilfShiftAlphaIdx",
							mSetting_TilfShiftAlphaIdx)
					.putBoolean("mSetting_DeNoiseUsed",
							mSetting_DeNoiseUsed)
					.putInt("mSetting_DeNoisePercent",
							mSetting_DeNoisePercent)
					.putInt("mSetting_DeN_SharpenPercent",
							mSetting_DeN_SharpenPercent)
					.commit();

		}

		super.onPause();
	}

	protected void onDestroy() {
		Log_i("GPhoto", "GPhotoMain Destroy");
		mMakeGpsState = 2;
		mSceneTemp = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Skipped while autofocus is running. A pending restart consumes this call and the zoom value
	 * is applied on a later one.
	 */
	private void CameraZoom() {
		if (this.mCameraParamExt.mSupportdZoom) {
			if (!mIsFocusing) {
				Log_i("GPhoto",
						new StringBuilder(String
								.valueOf(this.mCameraParamExt.mZoomKey))
								.append(":").append(
										this.mCameraParamExt.mZoomMax)
								.toString());
				if (mNeedRestartCamera) {
					mNeedRestartCamera = false;
					mCamera.stopPreview();
					mCamera.startPreview();
				} else {
					if (mZoomPercent < 0) {
						mZoomPercent = 0;
					} else if (mZoomPercent > 100) {
						mZoomPercent = 100;
					}

					// Integer division truncates, e.g. mZoomMax 30 and 45 percent give 1350 / 100
					// = 13.
					int iZoom = (this.mCameraParamExt.mZoomMax * mZoomPercent) / 100;
					Camera.Parameters pm = this.mCamera.getParameters();
					pm.set(this.mCameraParamExt.mZoomKey, iZoom);
					mCamera.setParameters(pm);
				}
			}
		} else {
			ShowTip(R.string.tips_CameraNotSupportZoom);
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bret;
		// While paused, keys are left unconsumed.
		if (mAppIsPause) {
			bret = false;
			return bret;
		}

		switch (keyCode) {

		case KeyEvent.KEYCODE_FOCUS:
			// Re-arms the focus key, so one press triggers at most one autofocus.
			mCanUseFocusKey = true;
			break;

		}

		bret = super.onKeyUp(keyCode, event);

		return bret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bret;
		if (mAppIsPause) {
			bret = false;
			return bret;
		}

		int myKeyCode = keyCode;
		bret = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			bret = true;

			// Outside preview, back cancels the captured picture. In preview it first closes a
			// stability take, the menu or a pending delayed shot, consuming the key; only when
			// none applies does it go on to exit.
			if (!IsPreviewState()) {
				btnCancelPicture.performClick();
				bret = false;
			} else if (mAppIsPause) {
				ShowTip(R.string.tips_AppInPause);
				bret = false;
			} else {

				if (mStartStabilityTake) {
					CancelStabilityTake();
					bret = false;
				}

				if (layoutGobalMenu.getVisibility() == View.VISIBLE) {
					layoutGobalMenu.setVisibility(View.INVISIBLE);
					bret = false;
				}

				if (mIsDelayTaking) {
					mIsDelayTaking = false;
					mTimerCap.purge();
					bret = false;
				}
			}
			if (bret) {
				// Build type 1 shows the dialog and consumes back instead of leaving.
				if (mVerType == 1) {
					if (dlgAD == null) {
						dlgAD = new GAdDialog(this);
					}
					if (dlgAD != null) {
						dlgAD.show();
					}
					bret = false;
					break;
				}
				// Other builds stop preview, then let the default handler process back.
				mIsPausePreview = true;
				mCamera.stopPreview();

				if (mCameraMode == 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (mSaveingCount > 0) {
					ShowTipLong(R.string.tips_SaveingPic);
				}
				bret = true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Left and volume up zoom out, right and volume down zoom in, in steps of 10 within
			// 0..100; only the seek bar position is changed here.
			if (IsPreviewState()) {
				mZoomPercent -= 10;
				if (mZoomPercent < 0) {
					mZoomPercent = 0;
				}
				mZoomSeekBar.setProgress(mZoomPercent);

			}
			bret = false;
			break;
		case 22: // right
		case 25: // volume down
			if (IsPreviewState()) {
				mZoomPercent += 10;
				if (mZoomPercent > 100) {
					mZoomPercent = 100;
				}
				mZoomSeekBar.setProgress(mZoomPercent);

			}
			bret = false;
			break;

		case 23: // center
			if (IsPreviewState()) {
				this.ClickTakePicture();
			}
			bret = false;
			break;
		case KeyEvent.KEYCODE_CAMERA:
			if (IsPreviewState()) {
				// Ignored while focusing or capturing. TakingPicture is set before the 500 ms
				// UI-thread pause so a repeated press during it is dropped.
				if (!this.mIsFocusing && !this.TakingPicture) {
					if (mCapDelayTime == 0) {
						TakingPicture = true;

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (mSetting_chk_use_stability == true) {
							this.StartStabilityTake();
						} else {
							this.DoTakePicture();
						}
					} else {
						this.DoDelayTakePic();
					}

				}
				mCanUseFocusKey = true;
			}
			bret = false;
			break;
		case KeyEvent.KEYCODE_MENU:
			CancelStabilityTake();
			break;
		case KeyEvent.KEYCODE_FOCUS:
			// mIsFocusing is set before autoFocus so TopView redraws the focusing state and zoom
			// and the camera key stay blocked until the callback.
			if (IsPreviewState() && mCanUseFocusKey) {
				mCanUseFocusKey = false;
				mIsFocusing = true;
				mTopView.invalidate();
				mCamera.autoFocus(this);
			}
			bret = false;
			break;
		default:

		}
		// a key handled here is reported as consumed
		return bret ? super.onKeyDown(myKeyCode, event) : true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning false suppresses the menu outside preview or while paused.
		if (!IsPreviewState()) {
			return false;
		}
		if (mAppIsPause) {
			return false;
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 identify album, settings, help and about.
		menu.add(0, 1, 0, R.string.menu_album);
		menu.add(0, 2, 0, R.string.menu_set);
		menu.add(0, 3, 0, R.string.menu_help);
		menu.add(0, 4, 0, R.string.menu_about);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 获取手机中的图片浏览程序的包和类名
	 */
	private void GetAlbumPacketName() {
		mAlbumPacketName = "";
		mAlbumAppName = "";
		String myPackageName1 = ".album";
		String myPackageName2 = ".gallery";
		final Intent mainApps = new Intent(Intent.ACTION_MAIN);
		mainApps.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> activities = getPackageManager()
				.queryIntentActivities(mainApps, 0);
		for (ResolveInfo info : activities) {
			ActivityInfo activity = info.activityInfo;

			Log_i(activity.name);
			String myNameString = activity.name.toLowerCase();
			if (myNameString.indexOf(myPackageName1) >= 0) {
				mAlbumPacketName = activity.packageName;
				mAlbumAppName = activity.name;
				break;
			} else if (myNameString.indexOf(myPackageName2) >= 0) {
				mAlbumPacketName = activity.packageName;
				mAlbumAppName = activity.name;
				break;
			}
		}
	}

	private void RunAlbum() {
		try {
			Log_i("Album:" + mAlbumPacketName + " = " + mAlbumAppName);

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			// NEW_TASK starts the album in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			ComponentName cn = new ComponentName(mAlbumPacketName,
					mAlbumAppName);
			intent.setComponent(cn);

			// With empty names no activity resolves, and the exception ends in the error tip.
			startActivity(intent);

			Log_i("startActivityForResult(intent,102); \t");

		} catch (Exception er) {
			ShowTipLong(R.string.tips_run_albumerror);
			return;
		}

	}

}
