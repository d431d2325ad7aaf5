package mineRio.Android.GPhoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPhotoMain extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback, SensorListener, Camera.ErrorCallback, GestureDetector.OnGestureListener,LocationListener
{
	private String PREF_SET;//设置数据文件名
	private SurfaceHolder mHolder;
	private SurfaceView mPreview;

	private LinearLayout layoutGobalMenu,layoutPrivateMenu;
	private RelativeLayout layoutTaked,layoutImageView;
	private ImageView imgPrevView;
	private Button btnGobalMenu,btnCamMode,btnTakePicture;
	private ProgressBar prgBar;
	private SeekBar mZoomSeekBar;
	private Button btnSavePicture,btnShare,btnCancelPicture;
	private Button btnPrivate01,btnPrivate02,btnPrivate03;//滤镜，构图
	private Button btnDeNoise,btnWhiteBlance,btnNight,btnFlash,btnFocus,btnFocusMode,btnTimerCap;//通用参数，降噪，白平衡，曝光模式，闪光灯，自动聚焦，聚焦模式，定时拍摄

	private PropertyDialog dlgCameraMode;
	SceneDialog dlgSelScene;
	private int mCameraMode;
	private CameraParamExt mCameraParamExt;

	public GSceneTemplate mSceneTemp;

	private boolean mHardwareSupportSensor;
	private SensorManager  mSensorManager;
	private int mScreenWidth,mScreenHeight;
	private boolean mStartStabilityTake;

	private AudioManager mAudioManager;
	private int mOldRingMode;

	private GestureDetector mGestureDetector;
	private TopView mTopView;
	private Context mContext;

	//是否由拍照Intent(android.media.action.IMAGE_CAPTURE)启动
	private boolean mIsImageCaptureIntent=false;
	private String mIntentTempFileName;
	private Uri mCaptureIntentUri;
	private int mSoundIdnex;
	private SoundPool mSoundPlayer;
	//记录设置：
	private boolean mSetting_chk_open_take_sound;
	private boolean mSetting_chk_record_map;
	private int mSetting_list_photosize_Index;
	private int mSetting_list_tiltshiftpicsize_Index;
	private boolean mSetting_chk_anti_banding;
	private boolean mSetting_chk_autosave;
	private boolean mSetting_chk_use_stability;
	private int mSetting_list_savepath_Index;
	private String mSaveFilePath;
	private boolean mSetting_chk_normal_autosave;
	private int mSetting_list_JpegQuality;
	private boolean mSetting_chk_saveorgimage;
	private int mDetectStabTime;
	private float mDetectStabSen;
	private int mSetting_CapDelayTimeIndex,mSetting_NightIndex,mSetting_FlashIndex,mSetting_FocusModeIndex,mSetting_FilterIndex,mSetting_CompositionIndex,mSetting_WhiteBlanceIndex,mSetting_FocusMethodIndex;
	private boolean mSetting_DeNoiseUsed;
	private int mSetting_DeNoisePercent,mSetting_DeN_SharpenPercent;//手动降噪时的强度及锐化参数
	private String mCurrParamIso,mCurrParamMeter;//记录ISO、测光方式
	private boolean mSetting_chk_allowpause;
	private boolean mSetting_chk_use_touchtake;
	private boolean mSetting_chk_dontsleep;
	private String mSetting_edit_share_title;
	private String mSetting_edit_share_signname;
	private String mLastSavePath;

	private void LoadSettingFromPREF()
	{
		SharedPreferences setting = getSharedPreferences(PREF_SET, 0);

		mSetting_chk_open_take_sound = setting.getBoolean("chk_open_take_sound", true);
		mSetting_chk_record_map = setting.getBoolean("chk_record_map", false);

		String tmpValue = setting.getString("list_photosize", "-1");
		// Stored as a string; "-1" is used when the key is unset.
		mSetting_list_photosize_Index = Integer.parseInt(tmpValue);
		mSetting_list_tiltshiftpicsize_Index = Integer.parseInt(setting.getString("list_tiltshiftpicsize", "-1"));
		//For Intent.
		mIsImageCaptureIntent = isImageCaptureIntent();
		// A capture request that supplies no EXTRA_OUTPUT uri gets the smallest size index (0) for
		// both normal and tilt-shift photos, overriding the stored choice.
		if(mIsImageCaptureIntent&&mCaptureIntentUri==null)
		{
			//To set the photo size to the least.
			mSetting_list_photosize_Index=0;
			mSetting_list_tiltshiftpicsize_Index=0;
		}
		ApplicationInfo app;
		try {
			app = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
			mIntentTempFileName=app.dataDir + "/temp_intent.jpg";
		} catch (PackageManager.NameNotFoundException e) {
			// Used when the package info cannot be read.
			mIntentTempFileName="/sdcard/temp_intent.jpg";
		}
		//End intent.

		mSetting_chk_anti_banding = setting.getBoolean("chk_anti_banding", false);
		mSetting_chk_autosave = setting.getBoolean("chk_autosave", false);
		// mHardwareSupportSensor is set in FindViewFromXML, so that must run first; without an
		// accelerometer stability capture stays off whatever is stored.
		if(mHardwareSupportSensor){
			mSetting_chk_use_stability = setting.getBoolean("chk_use_stability", false);
		}
		else{
			mSetting_chk_use_stability=false;
		}
		mStartStabilityTake = false;
		mDetectStabSen = Float.parseFloat(setting.getString("lsit_stabsen", "0.1"));
		// The setting is stored in seconds and kept here in milliseconds, e.g. "0.5" gives 500.
		mDetectStabTime = (int)(Float.parseFloat(setting.getString("list_stabtime", "0.5"))*1000);

		mSetting_list_savepath_Index = Integer.parseInt(setting.getString("list_savepath", "0"));
		setSavePath();
		mSetting_chk_normal_autosave=setting.getBoolean("chk_normal_autosave", false);

		//JPeg强度
		mSetting_list_JpegQuality = Integer.parseInt(setting.getString("list_jpeg_quality", "85"));
		// Clamps the JPEG quality to 50..100, e.g. 30 becomes 50 and 120 becomes 100.
		if(mSetting_list_JpegQuality<50)
		{
			mSetting_list_JpegQuality = 50;
		}
		else if(mSetting_list_JpegQuality>100)
		{
			mSetting_list_JpegQuality=100;
		}
		mSetting_chk_saveorgimage = setting.getBoolean("chk_saveorgimage", false);

		mCurrParamIso=setting.getString("list_iso", "auto");
		mCurrParamMeter=setting.getString("list_meter", "meter-center");

		mSetting_chk_allowpause=setting.getBoolean("chk_allowpause", true);
		mSetting_chk_use_touchtake=setting.getBoolean("chk_use_touchtake", false);
		//change the take button icon
		setBtnTakeIcon();


		//Util-related
		mSetting_chk_dontsleep=setting.getBoolean("chk_dontsleep", false);
		// The keep-screen-on flag is only added here, never cleared.
		if(mSetting_chk_dontsleep)
		{
			//Set don't sleep
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		mSetting_edit_share_title=setting.getString("edit_share_title", "Camera 360");
		mSetting_edit_share_signname=setting.getString("edit_share_signname", "Camera 360");

		//JNI参数配置，
		GPhotoJNI myJni = new GPhotoJNI();
		// Must run after the quality clamp so native code only sees 50..100; the denoise values
		// are passed as they currently stand, since this method does not load them.
		myJni.SetParams(mSetting_list_JpegQuality, mSetting_chk_saveorgimage,mSetting_DeNoiseUsed,mSetting_DeNoisePercent,mSetting_DeN_SharpenPercent);
	}
	//set the save path
	private void setSavePath()
	{
		if(CheckSDCard())
		{
			String strSdcardPath=Environment.getExternalStorageDirectory().toString();
			String strDcimPath=strSdcardPath+"/DCIM/Camera/";//最后需要'/'
			String strC360Path=strSdcardPath+"/Camera360/Picture/";
			// The pattern ends in '/', so appending it to a root that already ends in '/' yields a
			// folder path ending in '/'.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd/");
			Date date = new Date();
			String strDate= format.format(date);
			// 0 and unknown indices save straight into DCIM/Camera; 1 and 4 append the date
			// folder; 2 and 5 pick via GetValidPath; 3 uses the Camera360 root.
			switch(mSetting_list_savepath_Index)
			{
			case 0:
			default:
				mSaveFilePath= strDcimPath;
				break;
			case 1:
				mSaveFilePath= strDcimPath+strDate;
				break;
			case 2:
				GetValidPath(strDcimPath,strDate);
				break;
			case 3:
				mSaveFilePath= strC360Path;
				break;
			case 4:
				mSaveFilePath= strC360Path+strDate;
				break;
			case 5:
				GetValidPath(strC360Path,strDate);
				break;
			}
			//if the file path is nonexistent,make it.
			File myPathFile = new File(mSaveFilePath);
			// mkdirs also creates missing parent folders; its result is not checked.
			if(!myPathFile.exists()){
				myPathFile.mkdirs();
			}
			// Persisted under "GPhoto_PREF" so the next GetValidPath call can compare against it.
			mLastSavePath=mSaveFilePath;
			SharedPreferences setting = getSharedPreferences("GPhoto_PREF", 0);
			setting.edit().putString("mLastSavePath", mLastSavePath).commit();

			GPhotoMain.this.Log_i("GPhoto", "SavePath:"+mSaveFilePath);
		}
		else
		{
			ShowTip(R.string.tips_nosdcard);
			// Callers must allow a null save path when no SD card is present.
			mSaveFilePath=null;
		}
	}
	/**
	 * Reuses the last save folder only if it still exists, lies under strRootPath and the root
	 * holds at most 200 entries; in every other case a dated subfolder of the root is chosen.
	 */
	private void GetValidPath(String strRootPath,String strDate)
	{
		File mRootPathFile = new File(strRootPath);
		//first test,last path file existance.
		if(mLastSavePath.equals("")==false)
		{
			//exist?
			File myFile = new File(mLastSavePath);
			//判断是否存在
			if(myFile.exists())
			{
				//test root path
				if(mLastSavePath.indexOf(strRootPath)>=0)
				{
					//file number judge,>200
					File myPathFile = new File(strRootPath);
					// This counts the entries of the root folder, not of the last save folder.
					if(myPathFile.list().length>200)
						mSaveFilePath=strRootPath+strDate;
					else
						mSaveFilePath=mLastSavePath;
				}
				else
				{
					//new root path
					mSaveFilePath=strRootPath+strDate;
				}
			}
			else
			{
				//use the root path and a /datestring folder
				mSaveFilePath=strRootPath+strDate;
			}
		}
		else
		{
			//use the root path and a /datestring folder
			mSaveFilePath=strRootPath+strDate;
		}
	}
	//To judge if the APP is started by INTENT["android.media.action.IMAGE_CAPTURE"]
	private boolean isImageCaptureIntent()
	{
		Intent cameraIntent = getIntent();
		String action = cameraIntent.getAction();
		Bundle bundle=cameraIntent.getExtras();
		// Reset on every call so a uri from an earlier intent is never kept.
		mCaptureIntentUri=null;
		if(bundle!=null)
		{
			//只有在是IntentProcess时，这个数据才有效
			mCaptureIntentUri=(Uri)bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
		}
		// Calling equals on the constant gives false instead of throwing when the intent has no
		// action.
		return (MediaStore.ACTION_IMAGE_CAPTURE.equals(action));
	}
	private void setBtnPrivate01Icon()
	{
		// Modes 0 and 4 both show the currently selected composition icon.
		switch(mCameraMode)
		{
		case 1:
			btnPrivate01.setBackgroundResource(R.drawable.btn_selscene);//场景选择
			break;
		case 2:
			btnPrivate01.setBackgroundResource(R.drawable.btn_seleffect);//特效选择
			break;
		case 0:
		case 4:
			btnPrivate01.setBackgroundResource(getIconResIdFromArrayRes(R.array.composition_icons,mSetting_CompositionIndex));
			break;
		case 5:
			btnPrivate01.setBackgroundResource(R.drawable.btn_tiltshift_selmode);
			break;
		default:
			btnPrivate01.setBackgroundResource(R.drawable.default_icon);
			break;
		}
	}
	private void setBtnPrivate02Icon()
	{
		Log.e("GPhoto", "setBtnPrivate02Icon"+Integer.toString(mCameraMode));
		switch(mCameraMode)
		{
		case 0:
			btnPrivate02.setBackgroundResource(R.drawable.btn_seleffect);//特效选择
			break;
		case 1:
			btnPrivate02.setBackgroundResource(R.drawable.btn_nextscene);//下一场景
			break;
		case 4:
			btnPrivate02.setBackgroundResource(getIconResIdFromArrayRes(R.array.filter_icons,mSetting_FilterIndex));//下一特效
			break;
		case 5:
			btnPrivate02.setBackgroundResource(R.drawable.btn_tiltshift_option);
			break;
		default:
			btnPrivate02.setBackgroundResource(R.drawable.default_icon);
			break;
		}
	}
	private void setBtnPrivate03Icon()
	{
		// Only mode 4 sets this button; in other modes its background is left unchanged.
		switch(mCameraMode)
		{
		case 4:
			btnPrivate03.setBackgroundResource(getIconResIdFromArrayRes(R.array.filter_icons,mSetting_FilterIndex));//下一特效
			break;
		}
	}
	private void setBtnTakeIcon()
	{
		// Any exception is swallowed, so calling this before the buttons are found has no effect.
		try
		{
			if(mSetting_chk_use_touchtake)
			{
				btnTakePicture.setBackgroundResource(R.drawable.btn_focus);
			}
			else
			{
				btnTakePicture.setBackgroundResource(R.drawable.btn_take_picture);
			}
		}
		catch(Exception e)
		{
		}
	}
	private void setBtnFocusIcon()
	{
		btnFocus.setBackgroundResource(getIconResIdFromArrayRes(R.array.focus_icons, mSetting_FocusModeIndex));
	}
	private void setBtnTimerCapIcon()
	{
		btnTimerCap.setBackgroundResource(getIconResIdFromArrayRes(R.array.timercap_icons,mSetting_CapDelayTimeIndex));
	}
	private void setBtnNightIcon()
	{
		btnNight.setBackgroundResource(getIconResIdFromArrayRes(R.array.night_icons, mSetting_NightIndex));
	}
	private void setBtnFlashIcon()
	{
		btnFlash.setBackgroundResource(getIconResIdFromArrayRes(R.array.flash_icons, mSetting_FlashIndex));
	}
	private void setBtnFocusMethodIcon()
	{
		btnFocusMode.setBackgroundResource(getIconResIdFromArrayRes(R.array.focusmode_icons, mSetting_FocusMethodIndex));
	}
	private void setBtnWhiteBlanceIcon()
	{
		btnWhiteBlance.setBackgroundResource(getIconResIdFromArrayRes(R.array.whiteblance_icons, mSetting_WhiteBlanceIndex));
	}
	private void setBtnDeNoiseIcon()
	{
	}
	/**
	 * Returns the entry at Index of a string-array resource, or defValue on any failure such as an
	 * out-of-range index.
	 */
	private String getStringValueFromArrayRes(int ArrayResId,int Index,String defValue)
	{
		String strValue;
		try
		{
			ArrayAdapter<CharSequence> arrayAdp = ArrayAdapter.createFromResource(mContext, ArrayResId, android.R.layout.simple_list_item_1);
			strValue = (String) arrayAdp.getItem(Index);
		}
		catch(Exception e)
		{
			strValue=defValue;
		}
		return strValue;
	}
	/**
	 * Also falls back to defValue when the entry is not an integer.
	 */
	private int getIntValueFromArrayRes(int ArrayResId,int Index,int defValue)
	{
		int iValue;
		try
		{
			ArrayAdapter<CharSequence> arrayAdp = ArrayAdapter.createFromResource(mContext, ArrayResId, android.R.layout.simple_list_item_1);
			String strValue = (String) arrayAdp.getItem(Index);
			iValue = Integer.parseInt(strValue);
		}
		catch(Exception e)
		{
			iValue=defValue;
		}
		return iValue;
	}
	/**
	 * error_icon is returned only when the lookup throws; a name with no matching drawable makes
	 * getIdentifier return 0.
	 */
	private int getIconResIdFromArrayRes(int ArrayResId,int Index)
	{
		int iValue=R.drawable.error_icon;//默认图标，避免出错
		try
		{
			ArrayAdapter<CharSequence> arrayAdp = ArrayAdapter.createFromResource(mContext, ArrayResId, android.R.layout.simple_list_item_1);
			String strValue = (String) arrayAdp.getItem(Index);
			iValue=getResources().getIdentifier(strValue, "drawable", getPackageName());
		}
		catch(Exception e)
		{
		}
		return iValue;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log_i("GPhoto", "surfaceCreated");
		// 打开相机，SetUp-related
		setupCamera();
		JoinCameraMode();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log_i("GPhoto", "surfaceDestroyed");
		// Releases the camera together with the preview surface so it is not held while the
		// surface is gone.
		releaseCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		// The focus point is reset to the centre of the stored screen size, not of the new surface
		// size w and h.
		mTopView.mFocusX=mScreenWidth/2;
		mTopView.mFocusY=mScreenHeight/2;
		Log_i("GPhoto", "surfaceChanged:"+w);
	}
	private void FindViewFromXML()
	{


		mSceneTemp = new GSceneTemplate(this);
		mPreview = (SurfaceView) findViewById(R.id.SurfaceViewPreview);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		// Push buffers are needed for camera preview on older Android releases.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);   
		// The ringer mode is captured once, when the views are set up.
		mOldRingMode=mAudioManager.getRingerMode();

		mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		mHardwareSupportSensor=true;
		// Without an accelerometer, stability capture is forced off when settings load.
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			mHardwareSupportSensor=false;
		}

		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(true);

		mCameraParamExt = new CameraParamExt();
		// One stream at most, so a new focus beep replaces one still playing.
		mSoundPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		// The returned sound id is what later playback of the beep needs.
		mSoundIdnex=mSoundPlayer.load(this, R.raw.focusbeep, 0);

		layoutGobalMenu=(LinearLayout)findViewById(R.id.LinearLayoutGobalMenu);
		layoutPrivateMenu=(LinearLayout)findViewById(R.id.LinearLayoutPrivateMenu);
		layoutTaked=(RelativeLayout)findViewById(R.id.LinearLayoutTaked);
		prgBar=(ProgressBar) findViewById(R.id.ImgProgressBar);

		btnTakePicture=(Button) findViewById(R.id.BtnCap);
		btnGobalMenu=(Button) findViewById(R.id.BtnMenu);
		btnCamMode=(Button) findViewById(R.id.BtnMode);

		layoutImageView=(RelativeLayout)findViewById(R.id.LayoutImageView);
		layoutImageView.setBackgroundColor(0xFF000000);

		imgPrevView=(ImageView)findViewById(R.id.ImagePreview);
		btnSavePicture = (Button)findViewById(R.id.btnSavePic);
		btnCancelPicture = (Button)findViewById(R.id.btnCancel);
		btnShare= (Button)findViewById(R.id.btnSharePic);

		btnPrivate01=(Button)findViewById(R.id.BtnPrivate01);
		btnPrivate02=(Button)findViewById(R.id.BtnPrivate02);
		btnPrivate03=(Button)findViewById(R.id.BtnPrivate03);
		btnDeNoise=(Button)findViewById(R.id.BtnDeNoise);
		btnWhiteBlance=(Button)findViewById(R.id.BtnWhiteBalance);

		btnNight=(Button)findViewById(R.id.BtnNight);
		btnFlash=(Button)findViewById(R.id.BtnFlash);
		btnFocus=(Button)findViewById(R.id.BtnFocus);
		btnFocusMode=(Button)findViewById(R.id.BtnFocusMode);
		btnTimerCap=(Button)findViewById(R.id.BtnTimer);

		mZoomSeekBar=(SeekBar)findViewById(R.id.SeekZoomBar);

		dlgCameraMode = new PropertyDialog(this);
		dlgCameraMode.Build(PropertyDialog.EnumDialogMode.emDlgSelCamMode);
		dlgSelScene = new SceneDialog(this);  
		dlgSelScene.BuildWithThread(); 			
	}

}
