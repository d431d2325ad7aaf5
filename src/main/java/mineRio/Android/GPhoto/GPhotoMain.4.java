package mineRio.Android.GPhoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.Calendar;

/**
 * This is the main camera screen. It drives preview and capture, the menus, GPS tagging and
 * capture triggered by device stability.
 */
public class GPhotoMain extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback, SensorListener,
		Camera.ErrorCallback, GestureDetector.OnGestureListener,
		LocationListener {
	
	private Button btnGobalMenu;
	private Button btnTakePicture;
	private Button btnCamMode;
	private RelativeLayout layoutImageView;
	private RelativeLayout layoutTaked;
	private LinearLayout layoutPrivateMenu;

	/**
	 * This count is static, so every instance of the activity shares it.
	 */
	private static int mSaveingCount = 0;
	private boolean TakingPicture = false;
	private int mMakeGpsState;
	private Handler mHandler;

	private boolean mGpsConnected = false;
	private boolean mIsRandomEffect;
	private boolean mIsDelayTaking;
	private int mCurrCapTimeCount;

	// 闪光灯
	private String mCurrParamFlash;
	private int mSetting_FlashIndex;

	// WhiteBlance
	private String mCurrParamWhiteBlance;
	private int mSetting_WhiteBlanceIndex;

    private String mCurrParamIso;

    private String mCurrParamMeter;

	private String mCurrParamFocusMethod;
	private int mSetting_FocusMethodIndex;

	private String mCurrParamNight;
	private int mSetting_NightIndex;

	// 连拍次数
	private int mCurrContinuousCount;
	private int mSetting_ContinuousIndex;

	// 自拍延时
	private int mCapDelayTime;
	private int mSetting_CapDelayTimeIndex;

	// 美图
	private String mEffectParam;
	private String mEffectName;
	private String mSceneTemplateFile;
	private String mSceneTemplateParam;
	private int mSetting_FilterIndex;
	private String mCurrParamFilter;

	// TiltShift
	private int mSetting_TilfShiftDirect;
	private int mSetting_TilfShiftSizeBL;
	private int mSetting_TilfShiftPosBL;
	private int mSetting_TilfShiftBlurType;
	private int mSetting_TilfShiftColorIdx;
	private int mSetting_TilfShiftStepValue;
	private int mSetting_TilfShiftAlphaIdx;

	// 降噪
	private boolean mSetting_DeNoiseUsed;
	private int mSetting_DeNoisePercent;
	private int mSetting_DeN_SharpenPercent;

	// 照片尺寸,　从列表中选择的
	private int mSetting_list_photosize_Index;

	// 调焦
	private int mCurrFocusMode;
	private int mSetting_FocusModeIndex;
	private int mPrevFocusStep;

	// 历史保存路劲
	private String mLastSavePath;
	
	// 保存路径
	private String mSaveFilePath;
	

	private int mCameraMode;
	private int mSetting_CameraModeIndex;
	private int mSetting_CompositionIndex;
	private int mSetting_list_tiltshiftpicsize_Index;

	// 趣味图片
	private int mFunnyIndex;
	private String mFunnyName;
	private String mFunnyParam;
	
	// 相册包名
	private String mAlbumPacketName;
	
	private CameraParamExt mCameraParamExt;

	// 稳定性拍摄
	private SensorManager mSensorManager;
	private boolean mSetting_chk_use_stability;
	private boolean mStartStabilityTake;
	private float mLastSensorX;
	private float mLastSensorY;
	private float mLastSensorZ;
	private long mDetectStabilityStartTime;
	private long mDetectStabilityLastInLimitTime;
	private int mDetectStabTime;
	private float mDetectStabSen;

	// 是否记录拍照地点 (mCurrLatitude, mCurrLongitude)
	private boolean mSetting_chk_record_map;
	private double mCurrLatitude;
	private double mCurrLongitude;
	private LocationManager mGpsMrg;

	// GPS provider
	private String mBestGps;

	// 屏幕方向
	private int mScreenDirect;

	// 是否暂停预览
	private boolean mIsPausePreview;
	
	// 显示刷新
	private TopView mTopView;
	
	private boolean mAppInitOK;
	private Camera mCamera;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 1:
                // The album package is looked up lazily. Null means the lookup has not given a
                // result, and an empty string means no album was found.
                if (mAlbumPacketName == null) GetAlbumPacketName();
                if (mAlbumPacketName != null) {
                	if (!mAlbumPacketName.equals("")){
                    // While photos are still being saved, the user must confirm before the album
                    // is opened.
                    if (mSaveingCount > 0) {
                    	new AlertDialog.Builder(GPhotoMain.this)
    			    	.setTitle(R.string.tips_TipTitle)
    			    	.setMessage(R.string.tips_RunAlbum)
    			    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
    		    			@Override
    		    			public void onClick(DialogInterface dialog, int which) {
    		    				
    		    			}
    	    			}) 
    	        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialoginterface, int i) {
    	    				GPhotoMain.this.RunAlbum();
    	    			}
    	    		})
    	    		.show();
                    }
                    else RunAlbum();
                  }
                	else{
                		ShowTipLong(R.string.tips_dontfindalbum);
                	}
                }
                break;
            case 2:
                Intent myIntent = new Intent(this,GPreferences.class);
                Bundle myBundle = new Bundle();
                // Each supported picture size becomes a "WIDTHxHEIGHT" entry, so Point(1600,1200)
                // gives "1600x1200".
                String[] strList = new String[mCameraParamExt.mPicSizeList.size()];
                for (int i=0;i<mCameraParamExt.mPicSizeList.size();i++)
                {
                    Point size = mCameraParamExt.mPicSizeList.get(i);
                    strList[i] = Integer.toString(size.x) + "x" + Integer.toString(size.y);
                }
                myBundle.putStringArray("list_photosize",strList);
                myBundle.putString("mCurrParamIso",mCurrParamIso);
                myBundle.putStringArray("list_iso",mCameraParamExt.mISOValuesStrings);
                myBundle.putString("mCurrParamMeter",mCurrParamMeter);
                myBundle.putStringArray("list_meter",mCameraParamExt.mMeterValuesStrings);
                // These indices are passed as strings.
                myBundle.putString("mSetting_list_photosize_Index",Integer.toString(mSetting_list_photosize_Index));
                myBundle.putString("mSetting_list_tiltshiftpicsize_Index", Integer.toString(mSetting_list_tiltshiftpicsize_Index));
                // When no save path is set, the literal "no sdcard" is shown instead.
                if (mSaveFilePath != null) myBundle.putString("curr_savepath", mSaveFilePath); else myBundle.putString("curr_savepath", "no sdcard");
                myIntent.putExtras(myBundle);
                // Request code 10 must match the case in onActivityResult.
                startActivityForResult(myIntent, 10);
                break;
             case 3:
            	 Uri uri=Uri.parse(getResources().getString(R.string.helpurl)); 
                 Intent intent=new Intent(Intent.ACTION_VIEW, uri); 
                 startActivity(intent); 
                break;
             case 4:
            	 new AlertDialog.Builder(GPhotoMain.this)
     	        .setTitle("About")
     	        .setMessage(R.string.About360)
     	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
     	                public void onClick(DialogInterface dialoginterface, int i) {
     	                	
     	                }
     	        })
     	        .show();
             	break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
            case 10:
                // Preferences are reloaded whatever resultCode the settings screen returns.
                LoadSettingFromPREF();
                Log_i("GPhoto","onActivityResult");
                break;
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

	/**
	 * The screen shows either the preview controls or the taken-picture layers, never both.
	 */
	private void DoResume() {
		Log_i("GPhoto", "DoResume");

		if (IsPreviewState()) {
			layoutImageView.setVisibility(View.INVISIBLE);
			layoutTaked.setVisibility(View.INVISIBLE);
			layoutPrivateMenu.setVisibility(View.VISIBLE);
			btnCamMode.setVisibility(View.VISIBLE);
			btnGobalMenu.setVisibility(View.VISIBLE);
			btnTakePicture.setVisibility(View.VISIBLE);
		} else {
			layoutImageView.setVisibility(View.VISIBLE);
			layoutTaked.setVisibility(View.VISIBLE);
			layoutPrivateMenu.setVisibility(View.INVISIBLE);
			btnCamMode.setVisibility(View.INVISIBLE);
			btnGobalMenu.setVisibility(View.INVISIBLE);
			btnTakePicture.setVisibility(View.INVISIBLE);
		}

		// This registration is paired with unregisterListener in onStop.
		mSensorManager.registerListener(this,
				SensorManager.SENSOR_ORIENTATION
						| SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_NORMAL);

		// The coordinates are cleared on every resume, so a location from an earlier session is
		// never reused.
		mCurrLatitude = 0;
		mCurrLongitude = 0;

		if (mSetting_chk_record_map) {
			// The state is reset to 0 before StartGps so a new polling thread starts in the
			// connecting state.
			mMakeGpsState = 0;
			// The location manager is created once and then reused on later resumes.
			if (mGpsMrg == null) {
				Log_i("GPhoto", "Init Gps...");
				InitGgs();
			}
			StartGps();
		}

		if (mCamera != null)
        {

            // Message 11 is sent to mHandler from a separate thread, and only when a camera is
            // open.
            new Thread(new Runnable() {
                public void run() {
                    sleep(200);
                    Message msg = new Message();
                    msg.what = 11;
                    mHandler.sendMessage(msg);        	
                }
            }).start();
        }
	}

    private void sleep(int i) {

    }

    @Override
	protected void onResume() {
		Log_i("GPhoto", "onResume");
		super.onResume();
		if (mAppInitOK) {
			DoResume();
		}
	}

	private void StartGps() {
		boolean isopen = mGpsMrg.isProviderEnabled(LocationManager.GPS_PROVIDER);
		mGpsConnected = false;

		if (isopen) {
			// Updates arrive at most every 60000 ms and only after a move of at least 1 m.
			mGpsMrg.requestLocationUpdates(mBestGps, 60000, 1, this);

			Location location = mGpsMrg.getLastKnownLocation(mBestGps);

			if (location == null) {
				// 尚无位置，另开一个线程每5秒查询一次
				ShowTipLong(R.string.tips_GpsOpening);
				Thread mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						boolean bStop = false;
						// This loop polls every 5 s. State 0 keeps trying, state 1 idles without
						// exiting, and state 2 or the first fix ends the thread.
						while (true) {
							switch (mMakeGpsState) {
							case 0: // 状态0： 正在连接
								Log_i("GPhoto", "Gps Connecting...");
								Location location = mGpsMrg.getLastKnownLocation(mBestGps);
								if (location != null) {

									mCurrLatitude = location.getLatitude();
									mCurrLongitude = location.getLongitude();
									Log_i("GPhoto", location.toString());
									mGpsConnected = true;

									// The fix is reported to the UI through mHandler as message 8
									// rather than touching views from this thread.
									Message msg = new Message();
									msg.what = 8;
									mHandler.sendMessage(msg);

									Log_i("GPhoto", "Gps Connected");
									bStop = true;
								}
								break;
							case 1: // 状态1 暂停
								Log_i("GPhoto", "Gps Connect Pause");
								break;
							case 2: // 状态2 退出
								Log_i("GPhoto", "Gps Connect Quit");
								bStop = true;
								break;
							}

							if (bStop)
								return;

							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				});

				mThread.start();

			} else {

				mCurrLatitude = location.getLatitude();
				mCurrLongitude = location.getLongitude();
				Log_i("GPhoto", location.toString());
				mGpsConnected = true;
				// Here a fix is already known on the calling thread, so the view is redrawn
				// directly.
				mTopView.invalidate();

				Log_i("GPhoto", "Gps Connected 2");
				ShowTipLong(R.string.tips_GpsIsOpen);
			}
		} else {
			Log_i("GPhoto", "Gps Not Open");
			ShowTipLong(R.string.tips_GpsNotOpen);
		}

	}

    @Override
	protected void onStop() {
		Log_i("GPhoto", "Activity Stop");
        // This is guarded the same way as onResume, so listeners are only removed after
        // initialization registered them. A pending stability capture is cancelled first.
        if (mAppInitOK)
        {
		    CancelStabilityTake();
    		mSensorManager.unregisterListener(this);
		}
        super.onStop();
	}

    private void InitSetting()
    {
		// Every stored index is mapped through its array resource. A default value is used when
		// the key or entry is missing.
		SharedPreferences setting = getSharedPreferences("GPhoto_PREF", 0);

		mSetting_CameraModeIndex = setting.getInt("mSetting_CameraModeIndex", 0);
		mCameraMode = getIntValueFromArrayRes(R.array.camermode_values, mSetting_CameraModeIndex, 0);

		mIsRandomEffect = setting.getBoolean("IsRandomEffect", true);
		mEffectParam = setting.getString("EffectParam", "");
		mEffectName = setting.getString("EffectName", "");

		mSceneTemplateFile = setting.getString("SceneTemplateFile", "");
		mSceneTemplateParam = setting.getString("SceneTemplateParam", "");

		mSetting_TilfShiftDirect = setting.getInt("mSetting_TilfShiftDirect", 0);
		mSetting_TilfShiftSizeBL = setting.getInt("mSetting_TilfShiftSizeBL", 10);
		mSetting_TilfShiftPosBL = setting.getInt("mSetting_TilfShiftPosBL", 30);
		mSetting_TilfShiftBlurType = setting.getInt("mSetting_TilfShiftBlurType", 0);
		mSetting_TilfShiftColorIdx = setting.getInt("mSetting_TilfShiftColorIdx", 2);
		mSetting_TilfShiftStepValue = setting.getInt("mSetting_TilfShiftStepValue", 20);
		mSetting_TilfShiftAlphaIdx = setting.getInt("mSetting_TilfShiftAlphaIdx", 1);

		mSetting_WhiteBlanceIndex = setting.getInt("mSetting_WhiteBlanceIndex", 0);
		mCurrParamWhiteBlance = getStringValueFromArrayRes(R.array.whiteblance_values, mSetting_WhiteBlanceIndex, "auto");
		setBtnWhiteBlanceIcon();

		// mSetting_DeNoiseUsed 降噪使能;
		//   -- mSetting_DeNoisePercent 降噪力度;
		//   -- mSetting_DeN_SharpenPercent 降噪画面锐化;
		mSetting_DeNoiseUsed = false;
		mSetting_DeNoisePercent = setting.getInt("mSetting_DeNoisePercent", 6);
		mSetting_DeN_SharpenPercent = setting.getInt("mSetting_DeN_SharpenPercent", 0);
		setBtnDeNoiseIcon();

		mSetting_FocusMethodIndex = setting.getInt("mSetting_FocusMethodIndex", 0);
		mCurrParamFocusMethod = getStringValueFromArrayRes(R.array.focusmode_values, mSetting_FocusMethodIndex, "auto");
		setBtnFocusMethodIcon();

		// 闪光灯
		mSetting_FlashIndex = setting.getInt("mSetting_FlashIndex", 0);
		mCurrParamFlash = getStringValueFromArrayRes(R.array.flash_values, mSetting_FlashIndex, "off");
		setBtnFlashIcon();

		mSetting_NightIndex = setting.getInt("mSetting_NightIndex", 0);
		mCurrParamNight = getStringValueFromArrayRes(R.array.night_values, mSetting_NightIndex, "0");
		setBtnNightIcon();

		mSetting_CapDelayTimeIndex = setting.getInt("mSetting_CapDelayTimeIndex", 0);
		mCapDelayTime = getIntValueFromArrayRes(R.array.timercap_values, mSetting_CapDelayTimeIndex, 0);
		// The self-timer countdown state is cleared on each load.
		mCurrCapTimeCount = 0;
		mIsDelayTaking = false;
		setBtnTimerCapIcon();

		mSetting_FocusModeIndex = setting.getInt("mSetting_FocusModeIndex", 0);
		// The focus mode keeps the raw index instead of a value from an array resource.
		mCurrFocusMode = mSetting_FocusModeIndex;
		mPrevFocusStep = 0;
		setBtnFocusIcon();

		mSetting_FilterIndex = setting.getInt("mSetting_FilterIndex", 0);
		mCurrParamFilter = getStringValueFromArrayRes(R.array.filter_values, mSetting_FilterIndex, "none");

		mSetting_ContinuousIndex = setting.getInt("mSetting_ContinuousIndex", 0);
		mCurrContinuousCount = getIntValueFromArrayRes(R.array.continuous_values, mSetting_ContinuousIndex, 0);

		mSetting_CompositionIndex = setting.getInt("mSetting_CompositionIndex", 0);
		mLastSavePath = setting.getString("mLastSavePath", "");
		
		mFunnyIndex = setting.getInt("mFunnyIndex", 0);
		mFunnyName = getStringFromArray(R.array.funny_title, mFunnyIndex);
		mFunnyParam = getStringFromArray(R.array.funny_values, mFunnyIndex);
		
		// This runs after the fields above are set.
		LoadSettingFromPREF();
		
		Log_i("GPhoto","Load Setting");
    }
	
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
		
	}
	
    @Override
	public void onSensorChanged(int sensor, float[] values) {
		if (sensor == SensorManager.SENSOR_ORIENTATION) {
			float fdy = values[1];
			// Both bounds are exclusive, so a pitch of exactly 45 or -45 gives mScreenDirect 0.
			if ((fdy > -45) && (fdy < 45))
				mScreenDirect = 1;
			else
				mScreenDirect = 0;
		}
		if (mSetting_chk_use_stability) {
			// 传感器检测是否稳定
			if (mStartStabilityTake) {
				if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
					final float Extent = mDetectStabSen;
					float fDeltaX = values[SensorManager.DATA_X]
							- mLastSensorX;
					float fDeltaY = values[SensorManager.DATA_Y]
							- mLastSensorY;
					float fDeltaZ = values[SensorManager.DATA_Z]
							- mLastSensorZ;
					float t_fDeltaX = Math.abs(fDeltaX);
					float t_fDeltaY = Math.abs(fDeltaY);
					float t_fDeltaZ = Math.abs(fDeltaZ);
					mLastSensorX = values[SensorManager.DATA_X];
					mLastSensorY = values[SensorManager.DATA_Y];
					mLastSensorZ = values[SensorManager.DATA_Z];

					// The largest per-axis change since the previous sample decides stability.
					// X=0.1, Y=0.4 and Z=-0.2 give 0.4.
					float max_dt = Math.max(Math.max(t_fDeltaX, t_fDeltaY), t_fDeltaZ);
					// Only a jump above mDetectStabSen on some axis restarts the stable period, so
					// small drift below the sensitivity still counts as steady.
					if (max_dt > Extent) {
						mDetectStabilityLastInLimitTime = Calendar
								.getInstance().getTimeInMillis();
					}

					mTopView.mStabilityValue = max_dt;
					mTopView.mStabilityX = fDeltaX;
					mTopView.mStabilityY = fDeltaY;
					mTopView.mStabilityZ = fDeltaZ;
					mTopView.invalidate();

					long iCurrTime = Calendar.getInstance()
							.getTimeInMillis();
					long iTimeDelta = iCurrTime - mDetectStabilityLastInLimitTime; // 稳定的时间段
					// A picture is taken once no sample has exceeded the sensitivity for longer
					// than mDetectStabTime ms. For example, with mDetectStabTime 1000 and the last
					// excess at t=3000, the first sample after t=4000 triggers DoTakePicture.
					if (iTimeDelta > mDetectStabTime) {
						DoTakePicture();
					} else {
						// 如果采样时间总计已经超过了10秒钟了，则取消自动测试状态
						if (iCurrTime - mDetectStabilityStartTime > 10*1000) {
							CancelStabilityTake();
							ShowTip(R.string.tips_CancelStabilityTake);
						}
					}
				}
			}
		}
	}
	
	private void CancelStabilityTake() {
		// The guard makes repeated calls harmless. Cancelling also ends the capture and resumes
		// the preview.
		if (mStartStabilityTake) {
			mStartStabilityTake = false;
			TakingPicture = false;
			mIsPausePreview = false;
			mTopView.invalidate();
		}
	}

	private void StartStabilityTake() {
		ShowTip(R.string.tips_StartStabilityTake);
		mStartStabilityTake = true; // 开启稳定性监测
		mDetectStabilityStartTime = Calendar.getInstance()
				.getTimeInMillis(); // 开始稳定性时的采样时间
		// The stable period is measured from the start, so the device must stay still for
		// mDetectStabTime ms after the request.
		mDetectStabilityLastInLimitTime = mDetectStabilityStartTime; // 上一次记录超出极限的时间
	}
}
