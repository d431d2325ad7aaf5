package mineRio.Android.GPhoto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import java.util.Timer;

/**
 * The activity itself receives surface, preview-frame, autofocus, sensor, camera-error, gesture
 * and location callbacks, so every one of these fields may be read or written from any of those
 * entry points.
 */
public class GPhotoMain extends Activity implements SurfaceHolder.Callback, 
										Camera.PreviewCallback,
										Camera.AutoFocusCallback,
										SensorListener,
										Camera.ErrorCallback,
										GestureDetector.OnGestureListener,
										LocationListener{
	/**
	 * Message codes run from 0x01 to 0x0B; each must stay unique, so a new code needs an unused
	 * value.
	 */
	public static final int _MSG_ShowCapTimer = 0x01;
	public static final int _MSG_TakePicture = 0x02;
	public static final int _MSG_MakeThumPic = 0x03;
	public static final int _MSG_MakeScenePrevPic = 0x04;
	public static final int _MSG_MakeScenePic = 0x05;
	public static final int _MSG_MakeIntentResult = 0x06;
	public static final int _MSG_AutoSavePicture = 0x07;
	public static final int _MSG_GpsConnect = 0x08;
	public static final int _MSG_SaveCompleted = 0x09;
	public static final int _MSG_AppStart = 0x0A;
	public static final int _MSG_StartPreview = 0x0B;
	
	//------------------------------------------------------
	private CustomView mCustomView ;
	private TopView mTopView ;
	private SurfaceView mPreview;
	private RelativeLayout layoutImageView ;
	private RelativeLayout layoutTaked;
	private ImageView imgPrevView;
	private LinearLayout layoutGobalMenu, layoutPrivateMenu;
	private AbsoluteLayout layoutCustomPrev;
	private Button btnTakePicture, btnSavePicture, btnCancelPicture ;
	private Button btnFlash, btnWhiteBlance, btnNight ,btnDeNoise;
	private Button btnGobalMenu, btnPrivate01, btnPrivate02, btnPrivate03, btnShare ;
	private Button btnTimerCap, btnFocus, btnCamMode, btnFocusMode;
	private SeekBar mZoomSeekBar ;
	
	private SurfaceHolder mHolder ;
	
	//------------------------------------------------------
	private enum MyAppStatus
	{
		/**
		 * The three states the app can be in; only one holds at a time through mAppStatus.
		 */
		emstPreview, emstTakingPic, emstShowEffectImage
	}
	/**
	 * Static, so the count is shared by every instance of this activity in the process and is not
	 * reset when the activity is recreated.
	 */
	private static int mSaveingCount = 0;
	static{
		// Runs once, when the class is first initialised, before any instance exists; if the
		// native "gphoto" library cannot be found, class loading fails and the activity cannot be
		// created at all.
		System.loadLibrary("gphoto");
	}
	/**
	 * Static as well: the state survives activity recreation within the same process and starts as
	 * emstPreview only when the process starts.
	 */
	private static MyAppStatus mAppStatus = MyAppStatus.emstPreview;
	private int TakePicDirect ;
	private Camera mCamera ;
	private ProgressBar prgBar ;
	
	private Context mContext;
	private AudioManager mAudioManager;
	private int mOldRingMode;
	private SoundPool mSoundPlayer;
	private int mSoundIdnex;
	
	private SensorManager mSensorManager ;
	private boolean mHardwareSupportSensor ;
	private LocationManager mGpsMrg ;
	
	/**
	 * Blank finals: Java requires each one to be assigned exactly once in every constructor or
	 * instance initializer, and never again afterwards.
	 */
	private final boolean BETA_VER ;
	private int mVerType ;
	private final String TAG;
	private final String PREF;
	private String PREF_SET;
	
	private final int MENU_ALBUM ;
	private final int MENU_SET ;
	private final int MENU_HELP ;
	private final int MENU_ABOUT ;
	
	private CameraParamExt mCameraParamExt ;
	private final String paramKey_WhiteBlance;
	private final String paramKey_NightMode;
	private final String paramKey_AntiBanding;
	private final String paramKey_Contrast;
	private final String paramKey_ContrastMin;
	private final String paramKey_ContrastMax;
	private final String paramKey_Sharpness;
	private final String paramKey_SharpnessMin;
	private final String paramKey_SharpnessMax;
				
	private final int emCamModeEffect ;
	private final int emCamModeScene ;
	private final int emCamModeFunny ;
	private final int emCamModeSelf ;
	private final int emCamModeNormal ;
	private final int emCamModeTiltShift ;
	
	private final int emFocusAuto ;
	private final int emFocusNot ;
	private final int emFocusPrev ;
	private final int emFocusCustom ;
	
	private String mAlbumPacketName;
	private String mAlbumAppName;
	private boolean TakingPicture;
	private boolean DoTakePic;
	
	private boolean mIsRandomEffect ;
	private String mCameraTypeName;
	
	private int mCameraMode;
	private int mCurrFocusMode;
	private int mCurrContinuousCount;
	
	private String mEffectName;
	private String mEffectParam;
	private int mFunnyIndex;
	private String mFunnyName;
	private String mFunnyParam;
	private String mSceneTemplateFile;
	private String mSceneTemplateParam;
	private String mTiltShiftParam;
	private int mLastTiltShiftPosBL;
	private int mLastTiltShiftSizeBL;
	private String mSharePicName;
	
	private int mMakeGpsState;
	private String mBestGps;
	private boolean mGpsConnected;
	/**
	 * Current and taken coordinates are held separately, so a later location update does not
	 * change the pair kept for a picture already taken.
	 */
	private double mCurrLongitude, mCurrLatitude, mTakeLongitude, mTakeLatitude;
	
	//倒计时----------------------------------------------------------
	private int mCapDelayTime ;
	private int mCurrCapTimeCount ;
	private boolean mIsDelayTaking ;
	
	private String mSaveFilePath ;
	private String mLastSavePath ;
	private String mIntentTempFileName ;
	private Uri mCaptureIntentUri ;
	private boolean mIsImageCaptureIntent ;
	
	private boolean mCanUseFocusKey ;
	private boolean mIsFocusing ;
			
	private int NormalTakePictWidth ;
	private int NormalTakePictHeight ;
	private int TiltShiftTakePicWidth ;
	private int TiltShiftTakePicHeight ;
	
	private int PictureWidth ;
	private int PictureHeight ;
	private int PrevWidth ;
	private int PrevHeight ;
		
	private int PicViewWidth , PicViewHeight ;
	private int PicViewLeft , PicViewTop ;
	
	//摄像头参数相关变量-------------------------------------------------------------
	private String mCurrParamWhiteBlance, mCurrParamNight, mCurrParamFlash, mCurrParamFocusMethod, mCurrParamMeter,
				mCurrParamIso, mCurrParamFilter;
	private int mScreenWidth , mScreenHeight ;
	private int mScreenDirect ;
	
	private float mLastSensorX, mLastSensorY, mLastSensorZ ;
	private int mZoomPercent;
	
	private float mDetectStabSen;
	private int mDetectStabTime;
	/**
	 * Both are long so that they can hold time values without overflowing an int.
	 */
	private long mDetectStabilityLastInLimitTime;
	private long mDetectStabilityStartTime;
	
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
	private boolean mSetting_chk_allowpause;
	private boolean mSetting_chk_anti_banding;
	private boolean mSetting_chk_autosave;
	private boolean mSetting_chk_dontsleep;
	private boolean mSetting_chk_normal_autosave;
	private boolean mSetting_chk_open_take_sound;
	private boolean mSetting_chk_record_map;
	private boolean mSetting_chk_saveorgimage;
	private boolean mSetting_chk_use_stability;
	private boolean mSetting_chk_use_touchtake;
	private String mSetting_edit_share_signname;
	private String mSetting_edit_share_title;
	private int mSetting_list_JpegQuality;
	private int mSetting_list_photosize_Index;
	private int mSetting_list_savepath_Index;
	private int mSetting_list_tiltshiftpicsize_Index;
	
	private PropertyDialog dlgCameraMode;
	private DynamicPropertyDialog dlgWhiteBlance;
	private DynamicPropertyDialog dlgCameraFilter;
	
	private PropertyDialog dlgSelEffect, dlgSelFunny;
	SceneDialog dlgSelScene;
	private PropertyDialog dlgNight ;
	private DynamicPropertyDialog dlgFlash ;
	private DynamicPropertyDialog dlgFocusMode;
	private PropertyDialog dlgFocus;
	private PropertyDialog dlgTimerCap ;
	private PropertyDialog dlgComposition ;
	
	TiltShiftDialog dlgTiltShiftOption;
	DeNoiseDialog dlgDeNoiseOption;
	GAdDialog dlgAD;
	
	private String mCameraFlatten;
	/**
	 * java.util.Timer runs its tasks on its own background thread, so any view changes made from a
	 * timer task have to be passed back to the UI thread.
	 */
	private Timer mTimerCap ;
	private Bitmap mPrevBmp ;
	
	
	public GSceneTemplate mSceneTemp ;
	private GestureDetector mGestureDetector ;
	
	private int mLastRandomValue ;
	
	/**
	 * Kept as raw byte arrays; a new frame or capture replaces the reference rather than copying
	 * into the old array.
	 */
	private byte[] mPrevData ;	//用来暂时保存预览图的数据
	private byte[] mTakedData ;	//用来暂时保存已拍摄图片的数据
	private boolean mStartStabilityTake ;
	
	private int mPrevFocusStep ;
	
    private ImgProcessThread mAutoSaveThread ;
    
    private boolean mNeedRestartCamera ;
    
    private boolean mAppIsPause ;
    private boolean mAppInitOK;
    private boolean mIsPausePreview;
    private Handler mHandler ;
    
    /**
     * Receives the JPEG result of a capture from the Camera.
     */
    private Camera.PictureCallback pictureCallbackJpeg;
		
}
