package mineRio.Android.GPhoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GPhotoMain extends Activity implements SurfaceHolder.Callback, 
										Camera.PreviewCallback,
										Camera.AutoFocusCallback,
										SensorListener,
										Camera.ErrorCallback,
										GestureDetector.OnGestureListener,
										LocationListener{
	/**
	 * Values of Message.what dispatched in mHandler.handleMessage; the thumbnail, scene,
	 * intent-result, auto-save and save-completed codes are never posted by this class itself, and
	 * the ImgProcessThread workers it starts are each handed mHandler.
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
	/**
	 * mTopView is added over the whole content in InitApp and draws tips, guides, focus marks and
	 * the steadiness target; mCustomView sits in the absolute layout and paints the scene-mode
	 * blended preview frames.
	 */
	private TopView mTopView ;
	private SurfaceView mPreview;
	/**
	 * layoutImageView holds the processed result image and layoutTaked the save, cancel and share
	 * buttons; both are made visible when a result arrives and hidden again by JoinPrevLayout.
	 */
	private RelativeLayout layoutImageView ;
	private RelativeLayout layoutTaked;
	private ImageView imgPrevView;
	/**
	 * layoutGobalMenu is toggled by btnGobalMenu and also closed by the back key;
	 * layoutPrivateMenu holds the per-mode buttons and is hidden during a shot and during pause.
	 */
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
		 * emstPreview is live view, emstTakingPic runs from DoTakePicture until a result image
		 * arrives, emstShowEffectImage while the result is on screen; IsPreviewState tests only
		 * the first, and the back key, menu and touch handling branch on it.
		 */
		emstPreview, emstTakingPic, emstShowEffectImage
	}
	/**
	 * Number of save jobs in flight: incremented just before each save worker starts and
	 * decremented on _MSG_SaveCompleted; a value above zero makes exit show a still-saving tip and
	 * makes the album menu ask for confirmation first. Being static it outlives one activity
	 * instance within the process.
	 */
	private static int mSaveingCount = 0;
	static{
		// Runs when the class is first initialised, before any instance exists, so the native
		// library is in place before any GPhotoJNI call from this class.
		System.loadLibrary("gphoto");
	}
	/**
	 * Static, so the value survives activity recreation in the same process; InitApp and
	 * JoinPrevLayout set it back to emstPreview.
	 */
	private static MyAppStatus mAppStatus = MyAppStatus.emstPreview;
	/**
	 * Copy of mScreenDirect taken in DoTakePicture, so turning the phone after the shutter does
	 * not change it; it goes to every save worker and decides the EXIF orientation written on
	 * share.
	 */
	private int TakePicDirect ;
	private Camera mCamera = null;
	private ProgressBar prgBar ;
	
	private Context mContext;
	private AudioManager mAudioManager;
	/**
	 * Read once in FindViewFromXML and put back after the shutter fires when the take sound is
	 * turned off.
	 */
	private int mOldRingMode=0;
	private SoundPool mSoundPlayer;
	private int mSoundIndex;
	
	private SensorManager mSensorManager ;
	/**
	 * False when the sensor manager has no default accelerometer; LoadSettingFromPREF then forces
	 * the steadiness-triggered shot off whatever the stored preference says.
	 */
	private boolean mHardwareSupportSensor ;
	private LocationManager mGpsMgr = null;
	
	/**
	 * PREF is the app's own state file; PREF_SET, set from the package name in onCreate, is the
	 * file the settings screen writes.
	 */
	private final boolean BETA_VER = true; // 是否公测版
	/**
	 * Decided from the package name in onCreate: 0, 1 or 2, and any other name keeps 1. Only value
	 * 1 takes the GAdDialog path when leaving with the back key.
	 */
	private int mVerType = 1; // 版本类型
	private final String TAG = "GPhoto";
	private final String PREF = "GPhoto_PREF";
	private String PREF_SET = "mineRio.Android.GPhotoAD_preferences";
	
	/**
	 * Consecutive item ids starting at Menu.FIRST, added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int MENU_ALBUM = Menu.FIRST;
	private final int MENU_SET = Menu.FIRST + 1;
	private final int MENU_HELP = Menu.FIRST + 2;
	private final int MENU_ABOUT = Menu.FIRST + 3;
	
	private CameraParamExt mCameraParamExt ;
	/**
	 * Raw parameter names passed to Camera.Parameters.set; setCameraParam and resetCameraSettings
	 * use the white-balance, night and anti-banding keys, while flash and focus keys come from
	 * CameraParamExt because they differ per device.
	 */
	private final String paramKey_WhiteBlance = "whitebalance";
	private final String paramKey_NightMode = "nightshot-mode";
	private final String paramKey_AntiBanding = "antibanding";
	private final String paramKey_Contrast = "contrast";
	private final String paramKey_ContrastMin = "contrast-min";
	private final String paramKey_ContrastMax = "contrast-max";
	private final String paramKey_Sharpness = "sharpness";
	private final String paramKey_SharpnessMin = "sharpness-min";
	private final String paramKey_SharpnessMax = "sharpness-max";
				
	/**
	 * Possible values of mCameraMode; the camermode_values resource array maps a mode-dialog index
	 * to one of these numbers. Only emCamModeScene keeps a preview callback, so only it blends
	 * live frames.
	 */
	private final int emCamModeEffect = 0; // 各拍摄模式
	private final int emCamModeScene = 1;
	private final int emCamModeFunny = 2;
	private final int emCamModeSelf = 3;
	private final int emCamModeNormal = 4;
	private final int emCamModeTiltShift = 5;
	
	/**
	 * Possible values of mCurrFocusMode, equal to the focus-dialog index 0..3. Auto focuses before
	 * every shot; Prev needs one press to focus and a second to shoot; Not shoots at once; Custom
	 * shoots at once but focuses on a screen tap.
	 */
	private final int emFocusAuto = 0; // 各对焦模式
	private final int emFocusNot = 1;
	private final int emFocusPrev = 2;
	private final int emFocusCustom = 3;
	
	private String mAlbumPacketName = null;
	private String mAlbumAppName = null;
	/**
	 * Set from the moment a shot is requested until save, cancel or a failure; ClickTakePicture,
	 * TakePicture, the mode button and most option buttons ignore input while it is true.
	 */
	private boolean TakingPicture = false; // 是否捕捉处理中
	private boolean DoTakePic=false; //对焦完毕后是否继续捕捉
	
	private boolean mIsRandomEffect = true;//是否效果模式下随机抽取效果
	private String mCameraTypeName = "AAA";//场景效果图显示的提示名
	
	/**
	 * mCurrContinuousCount is loaded from continuous_values but no shot path here reads it;
	 * mCameraMode and mCurrFocusMode steer every take.
	 */
	private int mCameraMode;
	private int mCurrFocusMode;
	private int mCurrContinuousCount;
	
	private String mEffectName;
	private String mEffectParam;
	private int mFunnyIndex = 0;
	private String mFunnyName;
	private String mFunnyParam = null;
	private String mSceneTemplateFile;
	private String mSceneTemplateParam;
	private String mTiltShiftParam;
	private int mLastTiltShiftPosBL;
	private int mLastTiltShiftSizeBL;
	private String mSharePicName;
	
	/**
	 * Shared with the GPS poller thread: 0 keeps it polling, 1 makes it idle, 2 makes it return.
	 * onPause and onDestroy set 2; DoResume sets 0 before StartGps.
	 */
	private int mMakeGpsState = 0; //GPS获取进度状态
	private String mBestGps;
	private boolean mGpsConnected = false; //GPS连接成功
	/**
	 * mCurr* follow the latest fix; mTake* are copied from them in DoTakePicture so a later fix
	 * cannot change a shot already taken. A zero in either coordinate counts as no fix when the
	 * share file gets its EXIF.
	 */
	private double mCurrLongitude, mCurrLatitude, mTakeLongitude, mTakeLatitude;
	
	//倒计时----------------------------------------------------------
	private int mCapDelayTime = 0; //拍摄延迟时间
	/**
	 * Seconds left in the countdown, decremented once per second by the timer task; clearing
	 * mIsDelayTaking is how the back key aborts it.
	 */
	private int mCurrCapTimeCount = 0; //当前延迟捕捉的计次
	private boolean mIsDelayTaking = false; //是否延迟拍摄模式中
	
	/**
	 * Directory for saved pictures, always ending in '/', or null without a mounted SD card, in
	 * which case GetSavePicFileName returns null and saving shows a no-SD-card tip. mLastSavePath
	 * is the previous choice, kept in PREF.
	 */
	private String mSaveFilePath ;
	private String mLastSavePath ;
	/**
	 * For image-capture requests the save worker writes here and a second worker picks the file up
	 * to build the result.
	 */
	private String mIntentTempFileName ;
	private Uri mCaptureIntentUri ;
	private boolean mIsImageCaptureIntent=false;
	
	/**
	 * Set false when the focus key goes down and true when it comes up, so holding the key starts
	 * only one autofocus.
	 */
	private boolean mCanUseFocusKey = true; //按键对焦是否可用
	private boolean mIsFocusing = false; //是否对焦中
			
	/**
	 * Defaults only; getPictureSize replaces them with sizes from the camera's own list.
	 */
	private int NormalTakePictWidth = 2048;// 捕捉图片宽
	private int NormalTakePictHeight = 1536;// 捕捉图片高
	private int TiltShiftTakePicWidth = 1024;// 移轴捕捉图片宽
	private int TiltShiftTakePicHeight = 768;// 移轴捕捉图片高
	
	/**
	 * PictureWidth and PictureHeight are what resetCameraSettings passes to setPictureSize;
	 * JoinCameraMode copies them from the NormalTakePict pair.
	 */
	private int PictureWidth = 2048;//摄像头输出照片宽,高
	private int PictureHeight = 1536;
	/**
	 * Preview frame size handed to setPreviewSize; getPictureSize picks one of three sizes from
	 * the picture's aspect ratio.
	 */
	private int PrevWidth = 320; //摄像头预览图片宽
	private int PrevHeight = 240;
		
	/**
	 * Screen box of the preview surface after letterboxing, worked out in getPictureSize;
	 * thumbnails are made at this size, and the tilt-shift overlay and drag maths are measured
	 * against it.
	 */
	private int PicViewWidth = 320, PicViewHeight = 320; //效果图的实际显示尺寸
	private int PicViewLeft = 0, PicViewTop = 0; //存储实际图片显示的区域
	
	//摄像头参数相关变量-------------------------------------------------------------
	private String mCurrParamWhiteBlance, mCurrParamNight, mCurrParamFlash, mCurrParamFocusMethod, mCurrParamMeter,
				mCurrParamIso, mCurrParamFilter;
	private int mScreenWidth , mScreenHeight ;
	/**
	 * 1 when the orientation sensor's pitch lies strictly between -45 and 45 degrees, else 0; it
	 * feeds TakePicDirect and the ghost effect's direct field.
	 */
	private int mScreenDirect ;
	
	private float mLastSensorX = 0, mLastSensorY = 0, mLastSensorZ = 0; // 传感器状态
	/**
	 * Zoom as a percentage 0..100; CameraZoom and the zoom keys clamp it, and CameraZoom scales it
	 * to the camera's maximum zoom step.
	 */
	private int mZoomPercent = 0; // 预览放大倍率
	
	/**
	 * mDetectStabSen is the largest allowed change per accelerometer axis between two samples;
	 * mDetectStabTime is how long in milliseconds no change may exceed it before the shot fires.
	 */
	private float mDetectStabSen;
	private int mDetectStabTime;
	/**
	 * Time of the last sample that moved too much, and the time the current steadiness wait began,
	 * used for the 10-second give-up.
	 */
	private long mDetectStabilityLastInLimitTime;
	private long mDetectStabilityStartTime;
	
	/**
	 * The index-type settings here are written to PREF in onPause and read back in InitSetting;
	 * the chk_, list_ and edit_ settings come from PREF_SET in LoadSettingFromPREF.
	 */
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
	
	/**
	 * Option dialogs are mostly built on first click and reused; their dismiss listeners read
	 * SelectIndex, where -1 means nothing was chosen and the current setting stays.
	 */
	private PropertyDialog dlgCameraMode;
	private DynamicPropertyDialog dlgWhiteBlance = null;
	private DynamicPropertyDialog dlgCameraFilter = null;
	
	private PropertyDialog dlgSelEffect = null, dlgSelFunny = null;
	SceneDialog dlgSelScene;
	private PropertyDialog dlgNight = null;
	private DynamicPropertyDialog dlgFlash = null;
	private DynamicPropertyDialog dlgFocusMode = null;
	private PropertyDialog dlgFocus = null;
	private PropertyDialog dlgTimerCap = null;
	private PropertyDialog dlgComposition = null;
	
	TiltShiftDialog dlgTiltShiftOption = null;
	DeNoiseDialog dlgDeNoiseOption = null;
	GAdDialog dlgAD = null;
	
	/**
	 * Lower-cased flattened camera parameters captured in setupCamera, in the "key=v1,v2;key=..."
	 * form that CheckCameraSpecParam parses.
	 */
	private String mCameraFlatten = ""; // 相机参数
	/**
	 * One timer for every countdown; each DoDelayTakePic schedules a fresh task on it.
	 */
	private Timer mTimerCap = new Timer(); // 延迟捕捉用的计时器
	/**
	 * Result bitmap shown after a shot and the source of the share file; cleared on save, cancel
	 * and each new shot.
	 */
	private Bitmap mPrevBmp = null;
	
	
	/**
	 * Loaded scene template; its preview blend buffer and sizes are what the scene preview and
	 * scene shots are built from.
	 */
	public GSceneTemplate mSceneTemp ;
	private GestureDetector mGestureDetector ;
	
	/**
	 * Starts at 100 so the first random effect is never treated as a repeat of the previous one.
	 */
	private int mLastRandomValue = 100; //上次抽奖的值
	
	private byte[] mPrevData ;	//用来暂时保存预览图的数据
	/**
	 * Raw JPEG bytes from the camera, kept so the save button can process the full image after the
	 * thumbnail was shown; cleared once a save worker takes them or on cancel.
	 */
	private byte[] mTakedData ;	//用来暂时保存已拍摄图片的数据
	/**
	 * True while a steadiness-triggered shot is waiting; onSensorChanged only measures movement
	 * while it is set.
	 */
	private boolean mStartStabilityTake ;
	
	/**
	 * Prev focus mode steps: 0 not focused, 1 autofocus running, 2 focused and ready so the next
	 * press shoots.
	 */
	private int mPrevFocusStep ;
	
	private ImgProcessThread mAutoSaveThread = null; //自动保存线程,为null表示未在自动保存
	private ImgProcessThread mIntentResultThread = null; // waits for the capture intent's result file
    
	/**
	 * Set by onAutoFocus; the next CameraZoom call then restarts the preview instead of changing
	 * zoom, and startPreview clears it.
	 */
	private boolean mNeedRestartCamera = false;
    
	/**
	 * Long-press pause: preview stopped, controls hidden, TopView paints black and key input is
	 * refused until another long press.
	 */
	private boolean mAppIsPause = false;
	private boolean mAppInitOK = false;
    /**
     * While true onPreviewFrame starts no new scene blend job; set around mode changes, shots,
     * focus and the scene dialog, and cleared when they finish.
     */
    private boolean mIsPausePreview;
	/**
	 * Built on the thread that creates the activity, the main thread, so every case below may
	 * touch views directly.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

				// arg1 is the seconds left; if the countdown was cancelled meanwhile the tip is
				// cleared instead of showing a stale number.
				case _MSG_ShowCapTimer: // 延迟计时的显示

					if(!mIsDelayTaking)
						mTopView.mTakeTipString = "";
					else
						mTopView.mTakeTipString = getString(R.string.timer_count_down) + Integer.toString(msg.arg1);
					mTopView.invalidate();
					break;

				// End of countdown. In auto focus mode this only starts autofocus with
				// TakingPicture set, and onAutoFocus shoots on success; with a nonzero delay it
				// shoots directly and skips the steadiness wait.
				case _MSG_TakePicture: // 延迟拍摄计时结束
					if (mCurrFocusMode == emFocusAuto) // 自动对焦时
					{
						TakingPicture = true;
						mIsFocusing = true;
						mCamera.autoFocus(GPhotoMain.this);
						mTopView.mTakeTipString = getString(R.string.nowisfocusing);
						mTopView.invalidate();
					}
					else
					{
						mTopView.mTakeTipString = getString(R.string.takingpic);
						mTopView.invalidate();
						TakingPicture = true;
						DoTakePicture();
					}

					break;
					
					
				// obj carries PicViewWidth x PicViewHeight pixels from a thumbnail worker; the
				// bitmap is kept in mPrevBmp for sharing, and the status change makes the back key
				// act as cancel.
				case _MSG_MakeThumPic: // 效果图
				{
					mAppStatus = MyAppStatus.emstShowEffectImage;
					prgBar.setVisibility(View.INVISIBLE);
					int[] myData = (int[]) msg.obj;
					mPrevBmp = Bitmap.createBitmap(myData, PicViewWidth,
							PicViewHeight, Bitmap.Config.RGB_565);
					imgPrevView.setImageBitmap(mPrevBmp);
					layoutImageView.setVisibility(View.VISIBLE);
					// Clearing msg.obj stops the recycled message from keeping the pixel array
					// alive.
					msg.obj = null;myData = null;System.gc();
					layoutTaked.setVisibility(View.VISIBLE);
					// The top tip names the effect with a compare hint, or the funny effect name;
					// funny index 5, the ghost effect, shows no name.
					switch(mCameraMode)
					{
						case emCamModeEffect: //炫彩暖屋
							mTopView.mPrevTipString = mEffectName + getResources().getString(R.string.tips_prevCompare);
							break;
						case emCamModeFunny: //无厘头
							if(mFunnyIndex!=5)//非幽灵
								mTopView.mPrevTipString = mFunnyName;
							else
								mTopView.mPrevTipString = "";
							break;
					}
					mTopView.invalidate();
					// With auto-save on, a countdown worker starts; when its count reaches 0 the
					// handler clicks save on the user's behalf.
					if(mSetting_chk_autosave)
						StartAutoSaveThread();
				}
					break;
					

				// Result of a preview blend job: CustomView is pointed at the template's blend
				// buffer, redrawn, and mCanDraw is set again so onPreviewFrame may start the next
				// job, keeping at most one job in flight.
				case _MSG_MakeScenePrevPic: // 场景预览合成图
					mCustomView.mImgData = mSceneTemp.mScenePrevBlendData;
					mCustomView.mWidth = mSceneTemp.mPrevWidth;
					mCustomView.mHeight = mSceneTemp.mPrevHeight;
					mCustomView.invalidate();
					mCustomView.mCanDraw = true;
					msg.obj = null;
					break;
					
					
				// Same as the thumbnail case, but the pixel array has the template's middle size
				// mMidWidth x mMidHeight.
				case _MSG_MakeScenePic:  //场景效果图
				{
					mAppStatus = MyAppStatus.emstShowEffectImage;
					prgBar.setVisibility(View.INVISIBLE);
					int[] myData = (int[]) msg.obj;
					mPrevBmp = Bitmap.createBitmap(myData, mSceneTemp.mMidWidth,
							mSceneTemp.mMidHeight, Bitmap.Config.RGB_565);
					imgPrevView.setImageBitmap(mPrevBmp);
					layoutImageView.setVisibility(View.VISIBLE);
					msg.obj = null;
					myData = null;
					System.gc();
					mTopView.mPrevTipString = mCameraTypeName; 
					mTopView.invalidate();
					layoutTaked.setVisibility(View.VISIBLE);
					if(mSetting_chk_autosave)
						StartAutoSaveThread();
				}
					break;
				
				// obj is the decoded capture result or null. With an EXTRA_OUTPUT uri the bitmap
				// goes there as JPEG quality 75 and the result is OK, or CANCELED on an I/O error;
				// without one a scaled copy goes back inline under "data". The activity finishes
				// in every case.
				case _MSG_MakeIntentResult: // 返回file/return file
				{
					Bitmap intentBmp=(Bitmap) msg.obj;
					if(intentBmp!=null)
					{
					    if(mCaptureIntentUri!=null)
					    {
					    	// try to output to file
					    	OutputStream outputStream = null;
					    	ContentResolver myContentResolver=getContentResolver();
					    	try
					    	{
					    		outputStream = myContentResolver.openOutputStream(mCaptureIntentUri);
					    		intentBmp.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
					    		outputStream.close();
					    		setResult(RESULT_OK);
					    	}
					    	catch(IOException e)
					    	{
					    		setResult(RESULT_CANCELED);
					    		e.printStackTrace();
					    	}
					    	finally
					    	{
					    		if (outputStream != null)
					    		{
					    			try
					    			{
					    				outputStream.close();
					    			}
					    			catch(IOException e)
					    			{e.printStackTrace();}
					    		}
					    	}
					    	Log_i(TAG,"return Intent file ok");
					    }
					    else
					    {
					    	Log_i(TAG,"return Intent data ok");
					    	
							// scale the bmp and put it into the intent
							float scale = (float) (512.0 / intentBmp.getWidth());
							// Scaled to 512 pixels wide keeping aspect: a 2048 x 1536 result uses
							// scale 0.25 and returns 512 x 384.
							Matrix m = new Matrix();
							m.setScale(scale, scale);
							intentBmp = Bitmap.createBitmap(intentBmp, 0, 0,intentBmp.getWidth(), intentBmp.getHeight(), m, true);
							setResult(RESULT_OK, (new Intent("inline-data")).putExtra("data", intentBmp));
					    }
					}
					else
					{
						Log_i(TAG,"return Intent false");
						setResult(RESULT_CANCELED);
					}
					finish();
				}
					break;

				// arg1 is the auto-save countdown; ticks that arrive after save or cancel already
				// dropped mAutoSaveThread are ignored.
				case _MSG_AutoSavePicture: //剩余自动保存的计数
					if (mAutoSaveThread != null)
					{
						mTopView.mTakeTipString = Integer.toString(msg.arg1);
						if (msg.arg1 == 0)
						{
							mTopView.mTakeTipString = "";
							ShowTip(R.string.tips_AutoSaved);
							// Cleared before performClick so the save handler does not try to stop
							// the thread that just finished.
							mAutoSaveThread = null;
							btnSavePicture.performClick();
						}
						mTopView.invalidate();
					}
					break;

				case _MSG_GpsConnect: //GPS建立
					ShowTipLong(R.string.tips_GpsIsOpen);
					mTopView.invalidate();
					break;
					
				// Pairs with the mSaveingCount increment made just before each save worker starts.
				case _MSG_SaveCompleted: //图片保存线程结束
					mSaveingCount--;
					break;
					
				// Runs once, after the splash delay. InitApp must come first because DoResume uses
				// the views, sensor manager and settings it sets up; mAppInitOK is set last, so an
				// onResume before this point skips DoResume.
				case _MSG_AppStart: //应用初始化
					InitApp();
					DoResume();
					StartAD();
					mAppInitOK = true;
					break;
					
				// Posted from DoResume's helper thread and when leaving pause, so startPreview
				// always runs on the main thread.
				case _MSG_StartPreview: //启动预览
					startPreview();
					break;
					
				default:
					break;
			}
			// Every message ends with an overlay redraw, so cases that change tips need no
			// invalidate of their own.
			mTopView.invalidate();
			super.handleMessage(msg);
		}
	};
    
	/**
	 * JPEG callback: puts back the ringer, keeps the bytes in mTakedData and starts one worker per
	 * mode. Normal mode with quick save writes the file at once and goes straight back to preview;
	 * every other path makes a thumbnail or scene image that returns through mHandler. Any
	 * exception restarts the preview and the normal layout.
	 */
	private Camera.PictureCallback pictureCallbackJpeg = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] _data, Camera _camera)
		{
				
			// 数据加工
			// 捕捉图片显示
			try
			{
				if (_data != null)
				{
					Log_i(TAG, "jpegCallback:" + _data.length);
				}
				else
				{
					Log_i(TAG, "jpegCallback data is NULL");
				}
				// Undoes the silent ringer set in DoTakePicture when the take sound is off.
				if(!mSetting_chk_open_take_sound)
					mAudioManager.setRingerMode(mOldRingMode);
			}
			catch (Exception ex)
			{
			}

			try
			{
				// 显示效果小图,效果替换
				mPrevFocusStep = 0;
				Log_i(TAG, "mCameraMode:" + mCameraMode);
				mTakedData=_data;
				if (mCameraMode == emCamModeNormal)
				{
					// An empty effect parameter gives a plain downscaled copy of the shot for
					// review.
					if(!mSetting_chk_normal_autosave)
					{
						prgBar.setVisibility(View.VISIBLE);
						ImgProcessThread myImgProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
						myImgProcessThread.SetMakeThumEffectPicAction(PicViewWidth, PicViewHeight, "");
						myImgProcessThread.start();
					}
					else
					{
						// Quick save: the file name and "savefile=<path>" parameter are built now
						// and the save worker owns the bytes, so the data is dropped here and the
						// UI returns to preview without a review step.
						mSaveingCount++;
						String FileNameString = GetSavePicFileName(false);
						String strParam = "savefile=" + FileNameString;
						ImgProcessThread myProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
						myProcessThread.SetMakeEffectPicAction(strParam,FileNameString, TakePicDirect, mTakeLongitude,mTakeLatitude);
						myProcessThread.start();
						mTakedData=null;System.gc();
						JoinPrevLayout();
						startPreview();
						TakingPicture = false;
						mIsPausePreview=false;
					}
				}
				else if (mCameraMode == emCamModeEffect) //效果模式
				{
					prgBar.setVisibility(View.VISIBLE);
					// In random-effect mode each shot draws a new effect before the thumbnail is
					// made, and the save later uses that same mEffectParam.
					if(mIsRandomEffect)
						SetRandomEffect();
					ImgProcessThread myImgProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
					myImgProcessThread.SetMakeThumEffectPicAction(PicViewWidth, PicViewHeight, mEffectParam);
					myImgProcessThread.start();
				}
				else if (mCameraMode == emCamModeTiltShift) //移轴模式
				{
					prgBar.setVisibility(View.VISIBLE);
					// The tilt-shift parameter string is rebuilt at shutter time from the current
					// band position, size and options.
					MakeTiltShiftParam();
					ImgProcessThread myImgProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
					myImgProcessThread.SetMakeThumEffectPicAction(PicViewWidth, PicViewHeight, mTiltShiftParam);
					myImgProcessThread.start();
				}
				else if (mCameraMode == emCamModeFunny)
				{
					// Funny index 5 needs new random ghost placement and image for every shot.
					if (mFunnyIndex == 5) 
						MakeGhostParam();
					prgBar.setVisibility(View.VISIBLE);
					ImgProcessThread myImgProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
					myImgProcessThread.SetMakeThumEffectPicAction(PicViewWidth, PicViewHeight, mFunnyParam);
					myImgProcessThread.start();
				}
				else if (mCameraMode == emCamModeScene)
				{
					prgBar.setVisibility(View.VISIBLE);
					ImgProcessThread myImgProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
					// The scene thumbnail uses the template's middle size; the null file name
					// makes this a display-only job.
					myImgProcessThread.SetMakeScenePicAction(mSceneTemp.mMidWidth,mSceneTemp.mMidHeight, mSceneTemp.mTemplateParam, null);
					myImgProcessThread.start();
				}
				mTopView.invalidate();
			}
			catch (Exception ex)
			{
				// Any failure above puts the camera and layout back into preview so the user is
				// not left on a blank screen.
				Log.e(TAG, "pictureCallbackJpeg Exception:" + ex.toString());
				mCamera.startPreview();
				JoinPrevLayout();
				TakingPicture = false;				
			}
		}
	};

		

	/**
	 * The auto-save worker gets no image data; it only counts down through _MSG_AutoSavePicture
	 * messages.
	 */
	private void StartAutoSaveThread() {
		ShowTip(R.string.tips_AutoSaving);
		mAutoSaveThread = new ImgProcessThread(mContext, mHandler, null);
		mAutoSaveThread.SetAutoSaveAction();
		mAutoSaveThread.start();
	}

	/**
	 * Only the splash layout is shown here; the helper thread waits 500 ms and posts _MSG_AppStart
	 * so the heavy setup runs after the splash has had time to draw.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log_i("GPhoto", "GPhotoMain Create");

		// Package name plus "_preferences" is the file name the default shared preferences use,
		// e.g. "mineRio.Android.GPhoto_preferences".
		PREF_SET = getPackageName() + "_preferences";

		// Compared in lower case; a package name that matches none of the three keeps type 1.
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

		// requestWindowFeature and the flags above must come before setContentView, which the
		// platform requires for window features.
		setContentView(R.layout.app_start);

		// Sleeping on a helper thread keeps the main thread free to draw the splash during the
		// wait.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = _MSG_AppStart;
				mHandler.sendMessage(msg);
			}

		}).start();
	}

	/**
	 * Replaces the splash with the main layout and builds everything the camera screen needs; any
	 * exception ends in an error dialog instead of a crash.
	 */
	private void InitApp() {
		try {
			setContentView(R.layout.main);

			mAppStatus = MyAppStatus.emstPreview;

			DisplayMetrics dmMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dmMetrics);
			mScreenWidth = dmMetrics.widthPixels;
			mScreenHeight = dmMetrics.heightPixels;

			// Must run before InitSetting, whose setBtn*Icon calls need the buttons that
			// FindViewFromXML looks up.
			FindViewFromXML();

			layoutCustomPrev = (AbsoluteLayout) findViewById(R.id.AbsoluteLayoutCustom);

			// Added as a second content view so it draws above the whole main layout.
			this.mTopView = new TopView(this);
			this.addContentView(mTopView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			this.mCustomView = new CustomView(this);
			layoutCustomPrev.addView(mCustomView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			InitSetting();

			SetDoSomeEvent();

			// Starts GPhotoService next to the activity.
			startService(new Intent(this, GPhotoService.class));

			// Warns when less than 20 MB is free on the SD card; a missing card also gives false
			// here.
			if (!CheckSdcardSize()) {
				ShowTipLong(R.string.tips_sdcardnosize);
			}

			Log_i("GPhoto", "GPhotoMain Create end");

			// Today's date is packed as year*10000 + (month+1)*100 + day, the +1 because
			// Calendar.MONTH counts from 0, and compared as one integer against a fixed cutoff;
			// past it the app shows a tip and finishes.
			Date dateNow = new Date();

			Calendar cld = Calendar.getInstance();

			cld.setTime(dateNow);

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


	/**
	 * Only version type 1 uses the ad dialog. It is built once here and shown by the back key;
	 * this method does not show it.
	 */
	private void StartAD() {
		if (mVerType == 1) {
			if (dlgAD == null) {
				dlgAD = new GAdDialog(this);
				dlgAD.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						// A confirmed dialog means leave: preview stops, scene mode waits one
						// second, pending saves get a tip, then the activity finishes.
						if (dlgAD.mSelOK) {
							mIsPausePreview = true;
							mCamera.stopPreview();

							if (mCameraMode == emCamModeScene) {
								try {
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

	/**
	 * Picks the best enabled provider for an empty Criteria; StartGps subscribes to that provider.
	 */
	private void InitGps() {
		mGpsMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();

		mBestGps = mGpsMgr.getBestProvider(criteria, true);

	}

	/**
	 * Stops the preview only when a camera is open, since during the splash no camera exists yet.
	 */
	protected void onPause() {
		Log_i("GPhoto", "on pause");
		// The camera is not open yet during the splash; GPS updates are removed only if InitGps ran.
		if (mCamera != null)
			mCamera.stopPreview();

		// Tells the GPS poller thread to return on its next 5-second wake-up.
		mMakeGpsState = 2;
		if (mGpsMgr != null) {
			mGpsMgr.removeUpdates(this);
		}
		{
			// Everything saved here is read back by InitSetting on the next start; the de-noise
			// flag is saved too but InitSetting forces it off.
			SharedPreferences setting = getSharedPreferences(PREF, MODE_PRIVATE);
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

	/**
	 * Stops the GPS poller and interrupts any worker still waiting for the capture-intent result.
	 */
	protected void onDestroy() {
		Log_i("GPhoto", "GPhotoMain Destroy");
		mMakeGpsState = 2;
		if (mIntentResultThread != null)
			mIntentResultThread.interrupt();
		mSceneTemp = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Only acts while not focusing. Right after an autofocus the first call just restarts the
	 * preview and does not apply the zoom; the next change does.
	 */
	private void CameraZoom() {
		if (this.mCameraParamExt.mSupportdZoom) {
			if (!mIsFocusing) {
				Log_i("GPhoto", mCameraParamExt.mZoomKey + ":" + mCameraParamExt.mZoomMax);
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

					// The camera's zoom range is 0..mZoomMax: with mZoomMax 30 and 50 percent the
					// value set is 15.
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

	/**
	 * Releasing the focus key allows the next press to focus again.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mAppIsPause) {
			return false;
		}

		switch (keyCode) {

		case KeyEvent.KEYCODE_FOCUS:
			mCanUseFocusKey = true;
			break;

		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Keys this method handles set bret false and are reported as consumed; keys that keep bret
	 * true go on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bret;
		// While paused, and during the splash before InitApp has found the views, keys are left
		// unconsumed.
		if (mAppIsPause || !mAppInitOK) {
			return false;
		}

		bret = true;

		switch (keyCode) {
		// Back outside preview cancels the shown result. In preview it first undoes, in turn, a
		// steadiness wait, the open global menu and a running countdown; any of these consumes the
		// key.
		case KeyEvent.KEYCODE_BACK:
			bret = true;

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

				// purge only clears cancelled tasks from the timer; the running countdown task
				// cancels itself once it sees mIsDelayTaking false.
				if (mIsDelayTaking) {
					mIsDelayTaking = false;
					mTimerCap.purge();
					bret = false;
				}
			}
			// Nothing to undo, so leave: version type 1 shows the ad dialog and stays, others stop
			// the preview and let default handling finish the activity.
			if (bret) {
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
				// The preview is paused first so the scene preview worker stops feeding new frames
				// while the activity closes.
				mIsPausePreview = true;
				mCamera.stopPreview();

				if (mCameraMode == emCamModeScene) {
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
		// Left and volume-up zoom out by 10 percent; setProgress fires the seek bar listener,
		// which calls CameraZoom.
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (IsPreviewState()) {
				mZoomPercent -= 10;
				if (mZoomPercent < 0) {
					mZoomPercent = 0;
				}
				mZoomSeekBar.setProgress(mZoomPercent);

			}
			bret = false;
			break;
		// Right and volume-down zoom in by 10 percent, capped at 100.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (IsPreviewState()) {
				mZoomPercent += 10;
				if (mZoomPercent > 100) {
					mZoomPercent = 100;
				}
				mZoomSeekBar.setProgress(mZoomPercent);

			}
			bret = false;
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (IsPreviewState()) {
				this.ClickTakePicture();
			}
			bret = false;
			break;
		// The camera key never autofocuses first, whatever the focus mode: it waits 500 ms and
		// then shoots or starts the steadiness wait; with a delay set it starts the countdown
		// instead.
		case KeyEvent.KEYCODE_CAMERA:
			if (IsPreviewState()) {
				if (!this.mIsFocusing && !this.TakingPicture) {
					if (mCapDelayTime == 0) {
						TakingPicture = true;

						try {
							// This 500 ms wait runs on the main thread.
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
		// Cancels a steadiness wait; bret stays true so the menu still opens.
		case KeyEvent.KEYCODE_MENU:
			CancelStabilityTake();
			break;
		// Starts one autofocus per key press; onAutoFocus clears mIsFocusing.
		case KeyEvent.KEYCODE_FOCUS:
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
		return bret ? super.onKeyDown(keyCode, event) : true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning false suppresses the menu outside preview, while paused or during the splash.
		if (!IsPreviewState()) {
			return false;
		}
		if (mAppIsPause || !mAppInitOK) {
			return false;
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ALBUM, 0, R.string.menu_album);
		menu.add(0, MENU_SET, 0, R.string.menu_set);
		menu.add(0, MENU_HELP, 0, R.string.menu_help);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 获取手机中的图片浏览程序的包和类名
	 */
	private void GetAlbumPacketName() {
		// Picks the first launcher activity whose lower-cased class name contains ".album" or
		// ".gallery", else leaves both names empty; because they become "" rather than null the
		// search runs only once.
		mAlbumPacketName = "";
		mAlbumAppName = "";
		String myPackageName1 = ".album";
		String myPackageName2 = ".gallery";
		final Intent mainApps = new Intent(Intent.ACTION_MAIN);
		mainApps.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> activities = getPackageManager()
				.queryIntentActivities(mainApps, 0);
		// Search stops at the first hit, so the order the package manager returns decides which
		// viewer wins.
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

	/**
	 * Launches the found viewer in its own task; a failed launch, for example with empty names,
	 * ends in a tip.
	 */
	private void RunAlbum() {
		try {
			Log_i("Album:" + mAlbumPacketName + " = " + mAlbumAppName);

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			// NEW_TASK with RESET_TASK_IF_NEEDED opens the viewer as a separate task rather than
			// on top of this activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			ComponentName cn = new ComponentName(mAlbumPacketName,
					mAlbumAppName);
			intent.setComponent(cn);

			startActivity(intent);

			Log_i("startActivityForResult(intent,102); \t");

		} catch (Exception er) {
			ShowTipLong(R.string.tips_run_albumerror);
			return;
		}

	}


    /**
     * The menu handler only starts other activities or dialogs and always falls through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case MENU_ALBUM:
                if (mAlbumPacketName == null) GetAlbumPacketName();
                if (mAlbumPacketName != null) {
                	if (!mAlbumPacketName.equals("")){
                    // With saves still running the user confirms first, since the viewer might not
                    // show pictures still being written.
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
            // The settings screen gets the camera's size list, ISO and meter choices and current
            // indexes; result code 10 brings control back to onActivityResult.
            case MENU_SET:
                Intent myIntent = new Intent(this,GPreferences.class);
                Bundle myBundle = new Bundle();
                // Each size becomes "WxH", so sizes (2048,1536) and (640,480) give "2048x1536" and
                // "640x480" in the same order as the camera list.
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
                myBundle.putString("mSetting_list_photosize_Index",Integer.toString(mSetting_list_photosize_Index));
                myBundle.putString("mSetting_list_tiltshiftpicsize_Index", Integer.toString(mSetting_list_tiltshiftpicsize_Index));
                // Without an SD card the screen shows "no sdcard" as the path.
                if (mSaveFilePath != null) myBundle.putString("curr_savepath", mSaveFilePath); else myBundle.putString("curr_savepath", "no sdcard");
                myIntent.putExtras(myBundle);
                startActivityForResult(myIntent, 10);
                break;
             case MENU_HELP:
            	 // The help page address comes from a string resource and opens in whatever app
            	 // handles ACTION_VIEW.
            	 Uri uri=Uri.parse(getResources().getString(R.string.helpurl)); 
                 Intent intent=new Intent(Intent.ACTION_VIEW, uri); 
                 startActivity(intent); 
                break;
             case MENU_ABOUT:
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

    /**
     * Settings are stored by the settings screen in PREF_SET itself, so any result of request 10
     * just reloads them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
            case 10:
                LoadSettingFromPREF();
                Log_i("GPhoto","onActivityResult");
                break;
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

	/**
	 * Puts the layout into preview or result form from the current status, starts sensor and GPS
	 * listening, and restarts the preview when a camera is open.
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

		// The old SensorListener API takes a bitmask, so orientation and accelerometer are
		// registered in one call.
		mSensorManager.registerListener(this,
				SensorManager.SENSOR_ORIENTATION
						| SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_NORMAL);

		// Coordinates are zeroed so a fix from before the pause cannot be stamped on a new shot.
		mCurrLatitude = 0;
		mCurrLongitude = 0;

		// GPS is set up only when map recording is on; the manager is created once and the poller
		// state reset to 0 before each start.
		if (mSetting_chk_record_map) {
			mMakeGpsState = 0;
			if (mGpsMgr == null) {
				Log_i("GPhoto", "Init Gps...");
				InitGps();
			}
			StartGps();
		}

		// The preview restart is posted as _MSG_StartPreview from a helper thread, so startPreview
		// runs on the main thread in a later handler turn.
		if (mCamera != null)
        {

            new Thread(new Runnable() {
                public void run() {
                    sleep(200);
                    Message msg = new Message();
                    msg.what = _MSG_StartPreview;
                    mHandler.sendMessage(msg);        	
                }
            }).start();
        }
	}

    private void sleep(int i) {

    }

    /**
     * Before _MSG_AppStart the views do not exist; that message calls DoResume itself.
     */
    @Override
	protected void onResume() {
		Log_i("GPhoto", "onResume");
		super.onResume();
		if (mAppInitOK) {
			DoResume();
		}
	}

	/**
	 * With the GPS provider enabled it subscribes to updates every 60 s or 1 m. A last known fix
	 * is used at once; without one a helper thread polls every 5 s until a fix arrives or
	 * mMakeGpsState becomes 2.
	 */
	private void StartGps() {
		boolean isopen = mGpsMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		mGpsConnected = false;

		if (isopen) {
			// Updates go to mBestGps, which InitGps chose and which need not be the GPS provider
			// itself.
			mGpsMgr.requestLocationUpdates(mBestGps, 60000, 1, this);

			Location location = mGpsMgr.getLastKnownLocation(mBestGps);

			// A fix from the poll thread reaches the UI only through _MSG_GpsConnect, because that
			// thread may not touch views.
			if (location == null) {
				// 尚无位置，另开一个线程每5秒查询一次
				ShowTipLong(R.string.tips_GpsOpening);
				Thread mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						boolean bStop = false;
						while (true) {
							// The state is read fresh on every loop, so a change from the main
							// thread takes effect within about 5 s.
							switch (mMakeGpsState) {
							case 0: // 状态0： 正在连接
								Log_i("GPhoto", "Gps Connecting...");
								Location location = mGpsMgr.getLastKnownLocation(mBestGps);
								if (location != null) {

									mCurrLatitude = location.getLatitude();
									mCurrLongitude = location.getLongitude();
									Log_i("GPhoto", location.toString());
									mGpsConnected = true;

									Message msg = new Message();
									msg.what = _MSG_GpsConnect;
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
				mTopView.invalidate();

				Log_i("GPhoto", "Gps Connected 2");
				ShowTipLong(R.string.tips_GpsIsOpen);
			}
		} else {
			Log_i("GPhoto", "Gps Not Open");
			ShowTipLong(R.string.tips_GpsNotOpen);
		}

	}

    /**
     * Before init there is no listener to remove and no steadiness wait to cancel.
     */
    @Override
	protected void onStop() {
		Log_i("GPhoto", "Activity Stop");
        if (mAppInitOK)
        {
		    CancelStabilityTake();
    		mSensorManager.unregisterListener(this);
		}
        super.onStop();
	}

    /**
     * Reads the PREF state file; each stored index is mapped to a camera value through a resource
     * array with a fallback, its button icon is refreshed, and finally the PREF_SET settings are
     * loaded.
     */
    private void InitSetting()
    {
		SharedPreferences setting = getSharedPreferences(PREF, MODE_PRIVATE);

		mSetting_CameraModeIndex = setting.getInt("mSetting_CameraModeIndex", 0);
		// The stored index selects an entry of camermode_values parsed as int; a missing entry or
		// bad number gives 0, the effect mode.
		mCameraMode = getIntValueFromArrayRes(R.array.camermode_values, mSetting_CameraModeIndex, 0);

		mIsRandomEffect = setting.getBoolean("IsRandomEffect", true);
		mEffectParam = setting.getString("EffectParam", "");
		mEffectName = setting.getString("EffectName", "");

		mSceneTemplateFile = setting.getString("SceneTemplateFile", "");
		mSceneTemplateParam = setting.getString("SceneTemplateParam", "");

		mSetting_TilfShiftDirect = setting.getInt("mSetting_TilfShiftDirect", 0);
		// Tilt-shift band defaults: size 10 percent and centre 30 percent of the preview height or
		// width, depending on direction.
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
		// De-noise is forced off at every start even though onPause saved the flag; only its
		// strengths are restored.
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
		mCurrCapTimeCount = 0;
		mIsDelayTaking = false;
		setBtnTimerCapIcon();

		mSetting_FocusModeIndex = setting.getInt("mSetting_FocusModeIndex", 0);
		// The dialog index is used directly as the focus mode, since the four constants equal
		// indexes 0..3.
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
		// Name and parameter are taken from two parallel resource arrays at the same index.
		mFunnyName = getStringFromArray(R.array.funny_title, mFunnyIndex);
		mFunnyParam = getStringFromArray(R.array.funny_values, mFunnyIndex);
		
		// Loaded last because it depends on nothing read above.
		LoadSettingFromPREF();
		
		Log_i("GPhoto","Load Setting");
    }
	
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
		
	}
	
    /**
     * Orientation samples set mScreenDirect; accelerometer samples drive the steadiness wait.
     * Example with threshold 0.1: changes (0.05, 0.02, 0.3) give a largest change of 0.3, so the
     * still timer restarts; with a 500 ms hold the shot fires once 500 ms pass with no change over
     * 0.1.
     */
    @Override
	public void onSensorChanged(int sensor, float[] values) {
		// values[1] is pitch; between -45 and 45 degrees counts as direction 1.
		if (sensor == SensorManager.SENSOR_ORIENTATION) {
			float fdy = values[1];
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
					// The current sample becomes the reference for the next one. The first sample
					// of a wait is compared with values left from the previous wait, or zeros, so
					// it usually counts as movement.
					mLastSensorX = values[SensorManager.DATA_X];
					mLastSensorY = values[SensorManager.DATA_Y];
					mLastSensorZ = values[SensorManager.DATA_Z];

					float max_dt = Math.max(Math.max(t_fDeltaX, t_fDeltaY), t_fDeltaZ);
					// Any axis over the limit restarts the still period.
					if (max_dt > Extent) {
						mDetectStabilityLastInLimitTime = Calendar
								.getInstance().getTimeInMillis();
					}

					// The overlay gets the deltas to draw the moving steadiness target.
					mTopView.mStabilityValue = max_dt;
					mTopView.mStabilityX = fDeltaX;
					mTopView.mStabilityY = fDeltaY;
					mTopView.mStabilityZ = fDeltaZ;
					mTopView.invalidate();

					// Still time is measured from the last over-limit sample, and the give-up from
					// when the wait started.
					long iCurrTime = Calendar.getInstance()
							.getTimeInMillis();
					long iTimeDelta = iCurrTime - mDetectStabilityLastInLimitTime; // 稳定的时间段
					if (iTimeDelta > mDetectStabTime) {
						// DoTakePicture clears mStartStabilityTake, so later samples do not fire a
						// second shot.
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
	
	/**
	 * Only acts while a wait is running, and then also clears the take flags so a new shot can be
	 * started.
	 */
	private void CancelStabilityTake() {
		if (mStartStabilityTake) {
			mStartStabilityTake = false;
			TakingPicture = false;
			mIsPausePreview = false;
			mTopView.invalidate();
		}
	}

	/**
	 * Both times start at now, so the full hold time must pass before the first possible shot.
	 */
	private void StartStabilityTake() {
		ShowTip(R.string.tips_StartStabilityTake);
		mStartStabilityTake = true; // 开启稳定性监测
		mDetectStabilityStartTime = Calendar.getInstance()
				.getTimeInMillis(); // 开始稳定性时的采样时间
		mDetectStabilityLastInLimitTime = mDetectStabilityStartTime; // 上一次记录超出极限的时间
	}
	/**
	 * Reads the settings screen's file; list preferences store strings, hence the parseInt and
	 * parseFloat calls. It also detects an image-capture request and pushes quality and de-noise
	 * settings to GPhotoJNI.
	 */
	private void LoadSettingFromPREF()
	{
		SharedPreferences setting = getSharedPreferences(PREF_SET, MODE_PRIVATE);

		mSetting_chk_open_take_sound = setting.getBoolean("chk_open_take_sound", true);
		mSetting_chk_record_map = setting.getBoolean("chk_record_map", false);

		// "-1" means automatic size; getPictureSize turns it into a real index.
		String tmpValue = setting.getString("list_photosize", "-1");
		mSetting_list_photosize_Index = Integer.parseInt(tmpValue);
		mSetting_list_tiltshiftpicsize_Index = Integer.parseInt(setting.getString("list_tiltshiftpicsize", "-1"));
		//For Intent.
		mIsImageCaptureIntent = isImageCaptureIntent();
		// An inline capture result only needs a small image, so both sizes drop to index 0 of the
		// camera's list.
		if(mIsImageCaptureIntent&&mCaptureIntentUri==null)
		{
			//To set the photo size to the least.
			mSetting_list_photosize_Index=0;
			mSetting_list_tiltshiftpicsize_Index=0;
		}
		ApplicationInfo app;
		try {
			// The capture temp file goes into the app's data directory when the package info can
			// be read.
			app = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
			mIntentTempFileName=app.dataDir + "/temp_intent.jpg";
		} catch (PackageManager.NameNotFoundException e) {
			mIntentTempFileName="/sdcard/temp_intent.jpg";
		}
		//End intent.

		mSetting_chk_anti_banding = setting.getBoolean("chk_anti_banding", false);
		mSetting_chk_autosave = setting.getBoolean("chk_autosave", false);
		// Without an accelerometer the stored steadiness option is ignored.
		if(mHardwareSupportSensor){
			mSetting_chk_use_stability = setting.getBoolean("chk_use_stability", false);
		}
		else{
			mSetting_chk_use_stability=false;
		}
		mStartStabilityTake = false;
		// Preference key "lsit_stabsen" is used as spelled. Hold time is stored in seconds: "0.5"
		// becomes 500 ms.
		mDetectStabSen = Float.parseFloat(setting.getString("lsit_stabsen", "0.1"));
		mDetectStabTime = (int)(Float.parseFloat(setting.getString("list_stabtime", "0.5"))*1000);

		mSetting_list_savepath_Index = Integer.parseInt(setting.getString("list_savepath", "0"));
		setSavePath();
		mSetting_chk_normal_autosave=setting.getBoolean("chk_normal_autosave", false);

		//JPeg强度
		mSetting_list_JpegQuality = Integer.parseInt(setting.getString("list_jpeg_quality", "85"));
		// JPEG quality is clamped to 50..100: "120" becomes 100 and "30" becomes 50.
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
		// The keep-screen-on flag is only added here, never cleared, so turning the option off
		// takes effect when the window is created again.
		if(mSetting_chk_dontsleep)
		{
			//Set don't sleep
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		mSetting_edit_share_title=setting.getString("edit_share_title", "Camera 360");
		mSetting_edit_share_signname=setting.getString("edit_share_signname", "Camera 360");

		//JNI参数配置，
		GPhotoJNI myJni = new GPhotoJNI();
		// Each reload resends quality, keep-original and de-noise values to the native side.
		myJni.SetParams(mSetting_list_JpegQuality, mSetting_chk_saveorgimage,mSetting_DeNoiseUsed,mSetting_DeNoisePercent,mSetting_DeN_SharpenPercent);
	}
	//set the save path
	private void setSavePath()
	{
		// Without a mounted card the save path becomes null and a tip is shown.
		if(CheckSDCard())
		{
			String strSdcardPath=Environment.getExternalStorageDirectory().toString();
			String strDcimPath=strSdcardPath+"/DCIM/Camera/";//最后需要'/'
			String strC360Path=strSdcardPath+"/Camera360/Picture/";
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd/");
			Date date = new Date();
			String strDate= format.format(date);
			// Indexes 0..2 use the DCIM camera folder and 3..5 the app's own folder: plain, with a
			// "yyyy-MM-dd/" subfolder, or chosen by GetValidPath. Unknown indexes fall back to
			// index 0.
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
			// The chosen directory is created, with parents, if missing.
			if(!myPathFile.exists()){
				myPathFile.mkdirs();
			}
			// Persisted under PREF so the next GetValidPath call can compare against it.
			mLastSavePath=mSaveFilePath;
			SharedPreferences setting = getSharedPreferences(PREF, MODE_PRIVATE);
			setting.edit().putString("mLastSavePath", mLastSavePath).commit();

			Log_i("GPhoto", "SavePath:"+mSaveFilePath);
		}
		else
		{
			ShowTip(R.string.tips_nosdcard);
			mSaveFilePath=null;
		}
	}
	/**
	 * Keeps saving into the last directory while it exists, lies under this root and the root
	 * holds at most 200 entries; otherwise it switches to root plus today's date folder. For
	 * example a root listing 201 entries moves saving to a new date folder.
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
					// Counts entries directly in the root, including subfolders, not files in the
					// last directory.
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
		// Besides testing the action, this resets and reads mCaptureIntentUri from EXTRA_OUTPUT,
		// which decides between a file result and an inline one.
		Intent cameraIntent = getIntent();
		String action = cameraIntent.getAction();
		Bundle bundle=cameraIntent.getExtras();
		mCaptureIntentUri=null;
		if(bundle!=null)
		{
			//只有在是IntentProcess时，这个数据才有效
			mCaptureIntentUri=(Uri)bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
		}
		return (MediaStore.ACTION_IMAGE_CAPTURE.equals(action));
	}
	/**
	 * Sets btnPrivate01's icon from the camera mode; effect and normal modes show the current
	 * composition guide.
	 */
	private void setBtnPrivate01Icon()
	{
		switch(mCameraMode)
		{
		case emCamModeScene:
			btnPrivate01.setBackgroundResource(R.drawable.btn_selscene);//场景选择
			break;
		case emCamModeFunny:
			btnPrivate01.setBackgroundResource(R.drawable.btn_seleffect);//特效选择
			break;
		case emCamModeEffect:
		case emCamModeNormal:
			btnPrivate01.setBackgroundResource(getIconResIdFromArrayRes(R.array.composition_icons,mSetting_CompositionIndex));
			break;
		case emCamModeTiltShift:
			btnPrivate01.setBackgroundResource(R.drawable.btn_tiltshift_selmode);
			break;
		default:
			btnPrivate01.setBackgroundResource(R.drawable.default_icon);
			break;
		}
	}
	/**
	 * Same for btnPrivate02; normal mode shows the current filter icon.
	 */
	private void setBtnPrivate02Icon()
	{
		Log.e("GPhoto", "setBtnPrivate02Icon"+Integer.toString(mCameraMode));
		switch(mCameraMode)
		{
		case emCamModeEffect:
			btnPrivate02.setBackgroundResource(R.drawable.btn_seleffect);//特效选择
			break;
		case emCamModeScene:
			btnPrivate02.setBackgroundResource(R.drawable.btn_nextscene);//下一场景
			break;
		case emCamModeNormal:
			btnPrivate02.setBackgroundResource(getIconResIdFromArrayRes(R.array.filter_icons,mSetting_FilterIndex));//下一特效
			break;
		case emCamModeTiltShift:
			btnPrivate02.setBackgroundResource(R.drawable.btn_tiltshift_option);
			break;
		default:
			btnPrivate02.setBackgroundResource(R.drawable.default_icon);
			break;
		}
	}
	/**
	 * Only normal mode changes btnPrivate03's icon; other modes keep whatever it had.
	 */
	private void setBtnPrivate03Icon()
	{
		switch(mCameraMode)
		{
		case emCamModeNormal:
			btnPrivate03.setBackgroundResource(getIconResIdFromArrayRes(R.array.filter_icons,mSetting_FilterIndex));//下一特效
			break;
		}
	}
	private void setBtnTakeIcon()
	{
		try
		{
			// With touch-take on, the big button only focuses, so it shows the focus icon.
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
	 * Reads entry Index of a string-array resource through an ArrayAdapter; a bad index or
	 * resource gives defValue, so index 9 of a 5-entry array returns the default.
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
	 * A non-numeric entry also gives defValue, because parseInt throws into the same catch.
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
	 * The entry is a drawable name resolved to an id. Only an exception keeps the error icon;
	 * getIdentifier returns 0 for a name it cannot find.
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

	/**
	 * The camera is opened only when the surface exists, because setupCamera attaches it to
	 * mHolder; JoinCameraMode then configures and starts the preview.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log_i("GPhoto", "surfaceCreated");
		// 打开相机，SetUp-related
		setupCamera();
		if (mCamera != null)
			JoinCameraMode();
	}

	/**
	 * The camera is released whenever the surface goes, so surfaceCreated always reopens it.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log_i("GPhoto", "surfaceDestroyed");
		if (mCamera != null)
			releaseCamera();
	}

	/**
	 * The focus marker is recentred on the screen, which is a full-screen layout.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		mTopView.mFocusX=mScreenWidth/2;
		mTopView.mFocusY=mScreenHeight/2;
		Log_i("GPhoto", "surfaceChanged:"+w);
	}
	/**
	 * Builds the scene template, hooks the preview surface callbacks, gets audio and sensor
	 * services, builds the gesture detector, shutter sound, parameter helper and mode and scene
	 * dialogs, and finds every view.
	 */
	private void FindViewFromXML()
	{


		mSceneTemp = new GSceneTemplate(this);
		mPreview = (SurfaceView) findViewById(R.id.SurfaceViewPreview);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		// Push-buffer type is the surface type camera preview used on early platform versions.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);   
		mOldRingMode=mAudioManager.getRingerMode();

		mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		// Only the accelerometer decides steadiness support; the orientation sensor is not
		// checked.
		mHardwareSupportSensor=true;
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			mHardwareSupportSensor=false;
		}

		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(true);

		mCameraParamExt = new CameraParamExt();
		// One stream is enough for the focus beep; onAutoFocus plays it by the id stored in
		// mSoundIndex.
		mSoundPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		mSoundIndex=mSoundPlayer.load(this, R.raw.focusbeep, 0);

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

		// The mode dialog is built up front since SetDoSomeEvent attaches its dismiss listener;
		// the scene dialog builds its list on a thread.
		dlgCameraMode = new PropertyDialog(this);
		dlgCameraMode.Build(PropertyDialog.EnumDialogMode.emDlgSelCamMode);
		dlgSelScene = new SceneDialog(this);  
		dlgSelScene.BuildWithThread(); 			
	}

	/**
	 * Attaches every button, seek bar and dialog listener; must run after FindViewFromXML so the
	 * views exist.
	 */
	private void SetDoSomeEvent()
	{
		btnGobalMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log_i("GPhoto", "btnGobalMenu Click");
				if (layoutGobalMenu.getVisibility() == LinearLayout.INVISIBLE) {
					layoutGobalMenu.setVisibility(LinearLayout.VISIBLE);
				} else {
					layoutGobalMenu.setVisibility(LinearLayout.INVISIBLE);
				}
			}
		});
		btnCamMode.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if (!TakingPicture) dlgCameraMode.show();
			}
		});
		// With touch-take on, this button only focuses, and the shot is taken by tapping the
		// preview in onSingleTapUp.
		btnTakePicture.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if (!mSetting_chk_use_touchtake )
				{
					ClickTakePicture();
				}else{
					ClickTakeFocus();
				}
			}
		});
		mZoomSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Every progress change becomes the zoom percent, and CameraZoom clamps it to
					// 0..100.
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						mZoomPercent = progress;
						CameraZoom();
					}
				});
		// Save: stops any auto-save countdown and starts a save worker with the kept JPEG and the
		// mode's parameter string plus ";savefile=<path>". Normal use goes back to preview at once
		// while the worker saves; a capture request saves to the temp file and a second worker
		// turns it into the result.
		btnSavePicture
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						mPrevBmp = null;
						if (mSetting_chk_autosave  ) {
							if (mAutoSaveThread != null) {
								mAutoSaveThread.stop();
								mAutoSaveThread = null;
							}
							mTopView.mTakeTipString = "";
							mTopView.invalidate();
						}
						// Names look like the save directory, a fixed prefix, the time as
						// "yyyy-MM-dd HH-mm-ss" and ".jpg"; two saves in the same second get the
						// same name.
						String FileNameString = GetSavePicFileName(false);
						// startPreview runs before JoinPrevLayout so the camera is live by the
						// time the preview layout shows.
						if (!mIsImageCaptureIntent) {
							startPreview();
							JoinPrevLayout();
						} else {
							ShowTipLong( R.string.tips_WaitIntentReturn);
							layoutTaked.setVisibility(LinearLayout.INVISIBLE);
							FileNameString = mIntentTempFileName;
							File tmpFile = new File(FileNameString);
							// A leftover temp file from an earlier request is removed before the
							// new one is written.
							if (tmpFile.exists()) {
								tmpFile.delete();
							}
						}
						// Null only when no SD card is mounted outside a capture request.
						if (FileNameString != null) {
							// Counted before the worker starts so _MSG_SaveCompleted can never
							// bring the count below zero.
							mSaveingCount++;
							if (mCameraMode == emCamModeNormal) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								String strParam = "savefile=" + FileNameString;
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread.SetMakeEffectPicAction(strParam,
										FileNameString, TakePicDirect,mTakeLongitude,mTakeLatitude);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							} else if (mCameraMode == emCamModeEffect) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								String strParam = mEffectParam
								+ ";savefile="
								+ FileNameString;
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread.SetMakeEffectPicAction(
										strParam,
										FileNameString, TakePicDirect,mTakeLongitude,mTakeLatitude);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							} else if (mCameraMode == emCamModeTiltShift) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								String strParam = mTiltShiftParam
								+ ";savefile="
								+ FileNameString;
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread.SetMakeEffectPicAction(
										strParam,
										FileNameString, TakePicDirect,mTakeLongitude,mTakeLatitude);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							} else if (mCameraMode == emCamModeFunny) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								String strParam = mFunnyParam
								+ ";savefile="
								+ FileNameString;
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread.SetMakeEffectPicAction(
										strParam,
										FileNameString, TakePicDirect,mTakeLongitude,mTakeLatitude);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							} else if (mCameraMode == emCamModeScene) {
								if (!mIsImageCaptureIntent) {
									imgPrevView.setImageBitmap(null);
								}
								// Scene saves use the template's original size rather than the
								// middle size used for display.
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, mTakedData);
								myProcessThread
										.SetMakeScenePicAction(
												 mSceneTemp.mOrgWidth ,
												 mSceneTemp.mOrgHeight ,
												 mSceneTemp.mTemplateParam,
												FileNameString);
								myProcessThread.start();
								mTakedData = null;
								System.gc();
							}
							// A separate worker waits for the temp file and posts
							// _MSG_MakeIntentResult; it is kept so onDestroy can interrupt it.
							if (mIsImageCaptureIntent) {
								ImgProcessThread myProcessThread = new ImgProcessThread(
										mContext, mHandler, null);
								myProcessThread.SetIntentResultAction(FileNameString);
								myProcessThread.start();
								mIntentResultThread = myProcessThread;
							}
						} else {
							ShowTip( R.string.tips_nosdcard);
						}
						TakingPicture = false;
						mIsPausePreview = false;
					}
				});
		// Cancel drops the shot and its data and returns to preview without saving.
		btnCancelPicture.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mPrevBmp = null;
				if (mSetting_chk_autosave ) {
					if (mAutoSaveThread != null) {
						mAutoSaveThread.stop();
						mAutoSaveThread = null;
					}
					mTopView.mTakeTipString = "";
					mTopView.invalidate();
				}
				startPreview();
				JoinPrevLayout();
				mTakedData = null;
				System.gc();
				TakingPicture = false;
				mIsPausePreview = false;
			}
		});
		// Share writes the shown result bitmap, not the full-size save, to the ".Share.jpg" name
		// fixed at shutter time, adds EXIF, then offers an ACTION_SEND chooser. A second share of
		// the same shot reuses the existing file.
		btnShare.setOnClickListener( new Button.OnClickListener() {
			public void onClick(View v) {
				File myShareFile = new File(mSharePicName == null ? "" : mSharePicName);
				if (!myShareFile.exists()){
					FileOutputStream stream;
					try {
						stream = new FileOutputStream(myShareFile);
						// Quality 80 JPEG of the on-screen result.
						if (mPrevBmp.compress(Bitmap.CompressFormat.JPEG, 80, stream)) {
							stream.flush();
							stream.close();
							if (myShareFile.exists()) {
								JpegExifMaker jMaker = new JpegExifMaker();
								// EXIF orientation 6 marks the image as needing a 90-degree
								// clockwise turn, matching a shot taken with TakePicDirect 1.
								if (TakePicDirect == 1) {
									jMaker.AddDirect(6);
								}
								// Position is added only when both coordinates are nonzero.
								if ( (mTakeLatitude != 0) && (mTakeLongitude != 0) ) {
									jMaker.AddGpsInfo(mTakeLatitude, mTakeLongitude);
								}
								GPhotoJNI myJni = new GPhotoJNI();
								myJni.WriteExifToJpeg(mSharePicName, jMaker.mData, jMaker.mData.length);
							}
						} else {
							// a failed encode leaves no partial file to be shared
							stream.close();
							myShareFile.delete();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (myShareFile.exists()) {
					try {
						Uri uri = Uri.parse("file://" + myShareFile); 
						Intent it = new Intent(Intent.ACTION_SEND); 
						it.putExtra(Intent.EXTRA_STREAM, uri); 
						it.putExtra(Intent.EXTRA_SUBJECT, mSetting_edit_share_title);  
						it.setType("image/jpeg"); 

						startActivity(Intent.createChooser(it, getString(R.string.tips_SelShare))); 
					} catch (Exception e) {
					}
				} else {
					ShowTipLong( R.string.tips_cantsaveinshare);
				}
			}
		});
		// Acts only on a new choice; JoinCameraMode then reconfigures camera, callbacks and
		// buttons for the mode.
		dlgCameraMode.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if ((dlgCameraMode.SelectIndex != -1)
						&& (dlgCameraMode.SelectIndex != mSetting_CameraModeIndex)) {
					ShowTip( R.string.tips_CameraModeChanging);

					mSetting_CameraModeIndex = dlgCameraMode.SelectIndex;
					mCameraMode = getIntValueFromArrayRes(
							R.array.camermode_values,
							mSetting_CameraModeIndex, 0);
					JoinCameraMode();
				}
			}
		});
		// De-noise changes go to GPhotoJNI at once, so the next save already uses them.
		btnDeNoise
		.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (dlgDeNoiseOption == null) {
						dlgDeNoiseOption = new DeNoiseDialog(
								GPhotoMain.this);
						dlgDeNoiseOption.setOnDismissListener(new OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								if (dlgDeNoiseOption.mSelOK) {
									mSetting_DeNoiseUsed = dlgDeNoiseOption.mUse;
									mSetting_DeNoisePercent = dlgDeNoiseOption.mDeNoisePercent;
									mSetting_DeN_SharpenPercent = dlgDeNoiseOption.mSharpenPercent;
									GPhotoJNI myJni = new GPhotoJNI();
									myJni.SetParams(
											 mSetting_list_JpegQuality,
											 mSetting_chk_saveorgimage,
											 mSetting_DeNoiseUsed,
											 mSetting_DeNoisePercent,
											 mSetting_DeN_SharpenPercent
											);
								}
							}
						});
					}
					dlgDeNoiseOption.show(mSetting_DeNoiseUsed, 
							mSetting_DeNoisePercent,mSetting_DeN_SharpenPercent);
				}
			}
		});
		// Shown only when the camera reports white-balance support; the dialog lists the camera's
		// values, but the chosen index is looked up in the whiteblance_values resource array to
		// get the parameter.
		btnWhiteBlance.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (mCameraParamExt.mSupportdWhiteBalance) {
						if (dlgWhiteBlance == null) {
							dlgWhiteBlance = new DynamicPropertyDialog(
									GPhotoMain.this);
							dlgWhiteBlance.Build(DynamicPropertyDialog.EnumDynamicDialogMode.emDlgWhiteBlance ,mCameraParamExt.mWhiteBalanceValueStrings );
							dlgWhiteBlance
									.setOnDismissListener(new OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
											if (dlgWhiteBlance.SelectIndex != -1) {
												// setCameraParam restarts the preview to apply it,
												// and resetCameraSettings reapplies it on later
												// restarts.
												String strParam = getStringFromArray(
														R.array.whiteblance_values,
														dlgWhiteBlance.SelectIndex);
												mSetting_WhiteBlanceIndex = dlgWhiteBlance.SelectIndex;
												setBtnWhiteBlanceIcon();
												mCurrParamWhiteBlance = strParam;
												setCameraParam(paramKey_WhiteBlance,strParam);
											}
										}
									});
						}
						dlgWhiteBlance.show();
					}else{
						ShowTip( R.string.tips_CameraNoSupport);
					}
				}
			}
		});
		// The countdown length in seconds comes from timercap_values at the chosen index; 0 means
		// no countdown.
		btnTimerCap.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (dlgTimerCap == null) {
						dlgTimerCap = new PropertyDialog(GPhotoMain.this);
						dlgTimerCap
								.Build(PropertyDialog.EnumDialogMode.emDlgTimerCap);
						dlgTimerCap
								.setOnDismissListener(new OnDismissListener() {
									public void onDismiss(
											DialogInterface dialog) {
										if (dlgTimerCap.SelectIndex != -1) {
											String strParam = getStringFromArray(
													R.array.timercap_values,
													dlgTimerCap.SelectIndex);
											mSetting_CapDelayTimeIndex = dlgTimerCap.SelectIndex;
											setBtnTimerCapIcon();
											mCapDelayTime = Integer.parseInt(strParam);
										}
									}
								});
					}
					dlgTimerCap.show();
				}
			}
		});
		// One button, per-mode meaning: composition guides in effect and normal modes, template
		// choice in scene mode, effect choice in funny mode, and a band-direction toggle in
		// tilt-shift mode.
		btnPrivate01.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					switch (mCameraMode) {
					case emCamModeEffect:
					case emCamModeNormal:
						if (dlgComposition == null) {
							dlgComposition = new PropertyDialog(GPhotoMain.this);
							dlgComposition
									.Build(PropertyDialog.EnumDialogMode.emDlgComposition);
							dlgComposition
									.setOnDismissListener(new OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
											if (dlgComposition.SelectIndex != -1) {
												mSetting_CompositionIndex = dlgComposition.SelectIndex;
												setBtnPrivate01Icon();
												mTopView.invalidate();
											}
										}
									});
						}
						dlgComposition.show();
						break;
					case emCamModeScene:
						// Scene choice is only offered once the current template has loaded;
						// blending pauses while a filled dialog is open, and its dismiss listener
						// resumes it.
						if (mSceneTemp.mIsLoaded) {
							if (dlgSelScene.mIsComplete && dlgSelScene.mHadTemplateData) {
								mIsPausePreview = true;
							} 
							dlgSelScene.ShowDialog() ;
						}
						break;
					case emCamModeFunny:
						if (dlgSelFunny == null) {
							dlgSelFunny = new PropertyDialog(GPhotoMain.this);
							dlgSelFunny
									.Build(PropertyDialog.EnumDialogMode.emDlgSelFunny);
							dlgSelFunny
									.setOnDismissListener(new OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
											if (dlgSelFunny.SelectIndex != -1) {
												mFunnyIndex = dlgSelFunny.SelectIndex;
												mFunnyParam = getStringFromArray(
														R.array.funny_values,
														mFunnyIndex);
												mFunnyName = getStringFromArray(
														R.array.funny_title,
														mFunnyIndex);
												// Ghost, index 5, shows no label; others show mode
												// name and effect name.
												if ( mFunnyIndex != 5 ) {
													mTopView.mPrevTipString = mCameraTypeName
													+ "["
													+ mFunnyName
													+ "]";
												}else {
													mTopView.mPrevTipString ="";
												}
												mTopView.invalidate();

												Log_i("GPhoto",
														mFunnyParam);
											}
										}
									});
						}
						dlgSelFunny.show();
						break;
					case emCamModeTiltShift: //移轴
						// Toggles the band between 0, across, and 1, along the width; the overlay
						// redraws at once.
						if (mSetting_TilfShiftDirect == 0) mSetting_TilfShiftDirect = 1; else mSetting_TilfShiftDirect = 0;
						mTopView.invalidate();
						break;
					}
				}
			}
		});
		// Effect choice in effect mode, camera filter in normal mode, blur options in tilt-shift
		// mode.
		btnPrivate02.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					switch (mCameraMode) {
					case emCamModeEffect:
						if (dlgSelEffect == null) {
							dlgSelEffect = new PropertyDialog(GPhotoMain.this);
							dlgSelEffect
									.Build(PropertyDialog.EnumDialogMode.emDlgSelEffect);
							dlgSelEffect
									.setOnDismissListener(new OnDismissListener() {
										public void onDismiss(
												DialogInterface dialog) {
											if (dlgSelEffect.SelectIndex != -1) {
												mEffectParam = getStringFromArray(
														R.array.effect_values,
														dlgSelEffect.SelectIndex);
												mEffectName = getStringFromArray(
														R.array.effect_title,
														dlgSelEffect.SelectIndex);
												// The "random" entry turns on a fresh random effect
												// per shot, drawn in pictureCallbackJpeg.
												if (mEffectParam.equals("random")) {
													mIsRandomEffect = true;
												} else {
													mIsRandomEffect = false;
												}
												mTopView.mPrevTipString = mCameraTypeName
														+ "["
														+ mEffectName
														+ "]";
												mTopView.invalidate();

												
												Log_i("GPhoto", mEffectParam);
											}
										}
									});
						}
						dlgSelEffect.show();
						break;
					case emCamModeNormal:
						// Filters are offered only when the camera reported effect values; the
						// choice is applied as the "effect" parameter.
						if (mCameraParamExt.mEffectValueStrings != null) {
							if (dlgCameraFilter == null) {
								dlgCameraFilter = new DynamicPropertyDialog(
										GPhotoMain.this);
								dlgCameraFilter.Build(DynamicPropertyDialog.EnumDynamicDialogMode.emDlgFilter ,mCameraParamExt.mEffectValueStrings);
								dlgCameraFilter
										.setOnDismissListener(new OnDismissListener() {
											public void onDismiss(
													DialogInterface dialog) {
												if (dlgCameraFilter.SelectIndex != -1) {
													String strParam = getStringFromArray(
															R.array.filter_values,
															dlgCameraFilter.SelectIndex);
													mSetting_FilterIndex = dlgCameraFilter.SelectIndex;
													setBtnPrivate03Icon();
													mCurrParamFilter = strParam;
													setCameraParam("effect",strParam);
												}
											}
										});
							}
							dlgCameraFilter.show();
						}else{
							ShowTip( R.string.tips_CameraNoSupport);
						}
						break;
					// The options dialog is filled from the current settings each time and writes
					// back only when confirmed.
					case emCamModeTiltShift:
						if (dlgTiltShiftOption == null) {
							dlgTiltShiftOption = new TiltShiftDialog(
									GPhotoMain.this);
							dlgTiltShiftOption.setOnDismissListener(new OnDismissListener() {
								public void onDismiss(
										DialogInterface dialog) {
									if (dlgTiltShiftOption.mSelOK) {
										mSetting_TilfShiftBlurType = dlgTiltShiftOption.mTypeIdx ;
										mSetting_TilfShiftAlphaIdx = dlgTiltShiftOption.mBlurIdx ;
										mSetting_TilfShiftColorIdx = dlgTiltShiftOption.mColorIdx  ;
										mSetting_TilfShiftStepValue = dlgTiltShiftOption.mStepValue;
									}
								}
							});
							
						}
						dlgTiltShiftOption.show(mSetting_TilfShiftBlurType, 
								mSetting_TilfShiftAlphaIdx,mSetting_TilfShiftColorIdx,mSetting_TilfShiftStepValue);
						break;
					}
				}
			}
		});
		btnPrivate03.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
			}
		});
		// Night mode goes through the raw "nightshot-mode" key; resetCameraSettings sets it again
		// only if the camera already has that key.
		btnNight.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (dlgNight == null) {
						dlgNight = new PropertyDialog(GPhotoMain.this);
						dlgNight.Build(PropertyDialog.EnumDialogMode.emDlgNight);
						dlgNight.setOnDismissListener(new OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								if (dlgNight.SelectIndex != -1) {
									String strParam = getStringFromArray(
											R.array.night_values,
											dlgNight.SelectIndex);
									mSetting_NightIndex = dlgNight.SelectIndex;
									setBtnNightIcon();
									mCurrParamNight = strParam;
									setCameraParam(paramKey_NightMode,strParam);
								}
							}
						});
					}
					if (dlgNight!=null){
						dlgNight.show();
					}
				}
			}
		});
		// Flash uses the device-specific key from CameraParamExt.
		btnFlash.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (mCameraParamExt.mSupportdFlash) {
						if (dlgFlash == null) {
							dlgFlash = new DynamicPropertyDialog(GPhotoMain.this);
							dlgFlash.Build(DynamicPropertyDialog.EnumDynamicDialogMode.emDlgFlash ,mCameraParamExt.mFlashValueStrings);
							dlgFlash.setOnDismissListener(new OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									if (dlgFlash.SelectIndex != -1) {
										String strParam = getStringFromArray(
												R.array.flash_values,
												dlgFlash.SelectIndex);
										mSetting_FlashIndex = dlgFlash.SelectIndex;
										setBtnFlashIcon();
										mCurrParamFlash = strParam;
										setCameraParam(mCameraParamExt.mFlashkey,strParam);
									}
								}
							});
						}
						dlgFlash.show();
					}else{
						ShowTip( R.string.tips_CameraNoSupport);
					}
				}
			}
		});
		// Picks how shots are focused; choosing Prev resets its step so the next press focuses
		// first.
		btnFocus.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!TakingPicture) {
					if (dlgFocus == null) {
						dlgFocus = new PropertyDialog(GPhotoMain.this);
						dlgFocus
								.Build(PropertyDialog.EnumDialogMode.emDlgFocus);
						dlgFocus.setOnDismissListener(new OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								if (dlgFocus.SelectIndex != -1) {
									// Dialog indexes 0..3 map to the four focus constants;
									// anything else falls back to auto.
									switch (dlgFocus.SelectIndex) {
									case 0:
										mCurrFocusMode = emFocusAuto;
										break;
									case 1:
										mCurrFocusMode = emFocusNot;
										break;
									case 2:
										mCurrFocusMode = emFocusPrev;
										mPrevFocusStep = 0;
										break;
									case 3:
										mCurrFocusMode = emFocusCustom;
										break;
									default:
										mCurrFocusMode = emFocusAuto;
										break;
									}
									mSetting_FocusModeIndex = dlgFocus.SelectIndex;
									setBtnFocusIcon();
								}
							}
						});
					}
					dlgFocus.show();
				}
			}
		});
		// Sets the camera's own focus-mode parameter, separate from the app-level focus mode
		// above.
		btnFocusMode.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (mCameraParamExt.mSupportdFocusMode) {
					if (dlgFocusMode == null) {
						dlgFocusMode = new DynamicPropertyDialog(
								GPhotoMain.this);
						dlgFocusMode
								.Build(DynamicPropertyDialog.EnumDynamicDialogMode.emDlgFocusMode ,mCameraParamExt.mFocusModeValueStrings);
						dlgFocusMode
								.setOnDismissListener(new OnDismissListener() {
									public void onDismiss(
											DialogInterface dialog) {
										if (dlgFocusMode.SelectIndex != -1) {
											String strParam = getStringFromArray(
													R.array.focusmode_values,
													dlgFocusMode.SelectIndex);
											mSetting_FocusMethodIndex = dlgFocusMode.SelectIndex;
											setBtnFocusMethodIcon();
											mCurrParamFocusMethod = strParam;
											setCameraParam(mCameraParamExt.mFocusKey,strParam);
										}
									}
								});
					}
					dlgFocusMode.show();
				}else{
					ShowTip( R.string.tips_NoSupportFocusMode);
				}
			}
		});
        //模板
		dlgSelScene.setOnDismissListener(new OnDismissListener() {
			// Loads a template only when the user picked one, but always resumes preview blending
			// that btnPrivate01 may have paused.
			public void onDismiss(DialogInterface dialog) {
				if (dlgSelScene.mSelected  ){
					mSceneTemplateFile = dlgSelScene.mSelTemplatePngFileName;
					mSceneTemplateParam = dlgSelScene.mSelTemplateParam;
					mSceneTemp.LoadTemplate(mSceneTemplateFile, mSceneTemplateParam);
				}
				mIsPausePreview = false;
			}
		});

	}

	/*************************************************************************************************************/
	private String getStringFromArray(int textArrayResId, int index) {
		// Returns "" when the resource or index is bad, so callers never get null.
		ArrayAdapter<CharSequence> arrayAdpValues = null;
		String strItem = "";

		try {
			arrayAdpValues = ArrayAdapter.createFromResource(this, textArrayResId, android.R.layout.simple_list_item_1);
			strItem = (String) arrayAdpValues.getItem(index);
		}
		catch (Exception ep) {
		}
		return strItem;
	}

	/**
	 * Returns 0 when the array cannot be read.
	 */
	private int getCountFromArray(int textArrayResId) {
		ArrayAdapter<CharSequence> arrayAdpValues = null;
		int iCount = 0;

		try {
			arrayAdpValues = ArrayAdapter.createFromResource(this, textArrayResId, android.R.layout.simple_list_item_1);
			iCount = arrayAdpValues.getCount();
		}
		catch (Exception ep) {
		}
		return iCount;
	}

	/**
	 * Null without a save directory; share names add ".Share.jpg" so they never clash with the
	 * saved picture.
	 */
	private String GetSavePicFileName(boolean IsShare) {
		String FileNameString = null;

		if (mSaveFilePath != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			Date date = new Date();
			String curTime = format.format(date);
			if (IsShare == false) {
				FileNameString = mSaveFilePath + "C360_" + curTime + ".jpg";
			}
			else {
				FileNameString = mSaveFilePath + "C360_" + curTime + ".Share.jpg";
			}
		}
		return FileNameString;
	}

	/**************************************** 通用函数 ****************************************/
	protected void JoinCameraMode() {
		// Recomputes sizes, sets the mode label and button visibility, attaches the preview
		// callback only in scene mode, then restarts the preview through startPreview so every
		// stored camera setting is reapplied.
		String myPrevTip = null;
		String myParamFilter = "none";

		// Must come before startPreview, because resetCameraSettings reads PictureWidth and
		// PrevWidth which this sets.
		getPictureSize();
		PictureWidth = NormalTakePictWidth;
		PictureHeight = NormalTakePictHeight;
		
		// 切换模式时将暂停预览线程.
		mIsPausePreview = true;
		// 切换模式时将释放显示缓冲.
		mCustomView.mImgData = null;
		// 综合滤镜方式
		if (mCameraMode == emCamModeEffect) {
			mCameraTypeName = getString(R.string.camode_Effect);
			if (mIsRandomEffect == false) {
				myPrevTip = mEffectName;
			}
			else {
				myPrevTip = getStringFromArray(R.array.effect_title, 0);
			}
			// Without a callback no preview frames are copied outside scene mode.
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.VISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		// 倾斜移轴模式
		if (mCameraMode == emCamModeTiltShift) {
			mCameraTypeName = getString(R.string.camode_TiltShift);
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.VISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		else if (mCameraMode == emCamModeScene) {
			// Reloads the saved template each time scene mode is entered.
			mSceneTemp.LoadTemplate(mSceneTemplateFile, mSceneTemplateParam);
			mCameraTypeName = getString(R.string.camode_Scene);
			// 重新显示缓冲区视图.
			mCustomView.setVisibility(View.VISIBLE);
			mCamera.setPreviewCallback(this);

			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.INVISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		else if (mCameraMode == emCamModeFunny) {
			mCameraTypeName = getString(R.string.camode_Funny);
			myPrevTip = mFunnyName;
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.INVISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		else if (mCameraMode == emCamModeSelf) {
			mCameraTypeName = getString(R.string.camode_Self);
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.VISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		else if (mCameraMode == emCamModeNormal) {
			mCameraTypeName = getString(R.string.camode_Normal);
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.VISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
			myParamFilter = mCurrParamFilter;
		}
		// The preview is stopped before the effect parameter changes and restarted after.
		mCamera.stopPreview();
		// Only normal mode passes its filter; every other mode sets "none" so camera effects do
		// not stack with the app's own processing.
		if (mCameraParamExt.CheckSupportedEffect(myParamFilter) == true) {
			Camera.Parameters pm = mCamera.getParameters();
			pm.set("effect", myParamFilter);
			mCamera.setParameters(pm);
		}// end if.
		startPreview();

		// 更新按钮图标
		setBtnPrivate01Icon();
		setBtnPrivate02Icon();
		setBtnPrivate03Icon();
		this.mTopView.mPrevTipString = this.mCameraTypeName;
		if (myPrevTip != null) {
			this.mTopView.mPrevTipString += ("[" + myPrevTip + "]");
		}
		// Ghost mode shows no label at all.
		if (mCameraMode == emCamModeFunny && mFunnyIndex == 5) {
			this.mTopView.mPrevTipString = "";
		}
		this.mTopView.invalidate();
		System.gc();
		// Scene blending resumes only after the new preview and template are in place.
		mIsPausePreview = false;
	}
	
	
	
	/**
	 * Ignored while paused or during a shot; scene mode also needs a loaded template and pauses
	 * blending before shooting.
	 */
	private void ClickTakePicture() {
		if (mAppIsPause == false && TakingPicture == false) {
			switch (mCameraMode) {
			case emCamModeScene:
				if (mSceneTemp.mIsLoaded == true) {
					mIsPausePreview = true;
					TakePicture();
				}
				break;
			default:
				TakePicture();
				break;
			}
		}
	}
	
	/**
	 * Focus-only action for touch-take and Custom focus mode; the preview blending pauses until
	 * onAutoFocus ends.
	 */
	private void ClickTakeFocus() {
		if (TakingPicture == false && mIsFocusing == false) {
			mIsPausePreview = true;
			mIsFocusing = true;
			mTopView.mTakeTipString = getString(R.string.nowisfocusing);
			mTopView.invalidate();
			mCamera.autoFocus(this);
		}
	}
	
	/**
	 * Auto mode focuses and lets onAutoFocus shoot; Prev mode focuses on step 0, does nothing on
	 * step 1 and shoots on step 2; other modes shoot at once. A nonzero delay always goes through
	 * the countdown.
	 */
	protected void TakePicture() {
		if (TakingPicture == false) {
			if (mCurrFocusMode == emFocusAuto) {
				if (mCapDelayTime == 0) {
					TakingPicture = true;
					mIsFocusing = true;
					mTopView.mTakeTipString = getString(R.string.nowisfocusing);
					mTopView.invalidate();
					mCamera.autoFocus(this);
				}
				else {
					DoDelayTakePic();
				}
			}
			else if(mCurrFocusMode == emFocusPrev){
				// A press while step 1 is still focusing has no effect.
				if (mPrevFocusStep == 0) {
					mPrevFocusStep = 1;
					mIsFocusing = true;
					mTopView.mTakeTipString = getString(R.string.nowisfocusing);
					mTopView.invalidate();
					mCamera.autoFocus(this);
				}
				else if (mPrevFocusStep == 2) {
					if (mCapDelayTime == 0) {
						TakingPicture = true;
						if (mSetting_chk_use_stability == true) {
							StartStabilityTake();
						}
						else {
							DoTakePicture();
						}
					}
					else {
						DoDelayTakePic();
					}
				}
			}
			else {
				if (mCapDelayTime == 0) {
					TakingPicture = true;
					if (mSetting_chk_use_stability == true) {
						StartStabilityTake();
					}
					else {
						DoTakePicture();
					}
				}
				else {
					DoDelayTakePic();
				}
			}
		} // end if.
	}

	/**
	 * Schedules a task every 1000 ms starting now. With a 3-second delay it posts counts 3, 2, 1
	 * at 0 s, 1 s and 2 s and posts _MSG_TakePicture at 3 s; a second call while counting is
	 * ignored.
	 */
	private void DoDelayTakePic() {
		if (mIsDelayTaking == false) {
			mIsDelayTaking = true;
			mCurrCapTimeCount = mCapDelayTime;

			// Runs on the timer thread, so it only posts messages and never touches views.
			TimerTask myTask = new TimerTask() {
				@Override
				public void run() {
					Message myMsg = null;
					if (mCurrCapTimeCount >= 0) {
						if (mCurrCapTimeCount == 0) {
							// 执行拍照
							myMsg = new Message();
							myMsg.what = _MSG_TakePicture;
							mHandler.sendMessage(myMsg);
							mIsDelayTaking = false;
							cancel();
						}
						else {
							// 显示倒计时
							myMsg = new Message();
							myMsg.what = _MSG_ShowCapTimer;
							myMsg.arg1 = mCurrCapTimeCount;
							mHandler.sendMessage(myMsg);
							// 检测是否已取消.
							if (mIsDelayTaking == false) {
								// The cancel check comes after posting, so one last tick may still
								// arrive; the handler shows an empty tip for it because
								// mIsDelayTaking is false.
								cancel();
							}
						}
					}
					mCurrCapTimeCount--;// 递减.
				}
			};// end TimeTask
			// Fixed-delay scheduling on the shared timer.
			mTimerCap.schedule(myTask, 0, 1000);
		}// end if.
	}// end DoDelayTakePic.

	
	/**************************************** 自动对焦 ****************************************/
	// 自动对焦监听器
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Beeps on success, clears the focusing flag, marks the preview for restart on the next
		// zoom, and recentres the focus marker before acting on the focus mode.
		Log_i("GPhoto", "OnAutoFocus:" + success);

		if (success == true) {
			if (mSetting_chk_open_take_sound == true) {
				mSoundPlayer.play(mSoundIndex, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
		mIsFocusing = false;
		// Read by CameraZoom, which then restarts the preview instead of zooming.
		mNeedRestartCamera = true;
		this.mTopView.mFocusX = mScreenWidth / 2;
		this.mTopView.mFocusY = mScreenHeight / 2;

		if (mCurrFocusMode == emFocusAuto) {
			this.mTopView.mTakeTipString = "";
			this.mTopView.invalidate();
			// Auto mode only shoots when a shot was requested and focus succeeded; with a
			// countdown the shot is taken directly without a steadiness wait.
			if (TakingPicture == true && success == true) {
				if (mCapDelayTime == 0) {
					if (mSetting_chk_use_stability == true) {
						StartStabilityTake();
					}
					else {
						DoTakePicture();
					}
				}
				else {
					DoTakePicture();
				}
			}// end if.
			// Failed focus in auto mode drops the shot and unlocks input.
			if (success == false) {
				TakingPicture = false;
				mIsPausePreview = false;
			}
		}
		else if (mCurrFocusMode == emFocusPrev) {
			// Prev mode only changes its step; the shot waits for the next press.
			if (success == true) {
				mPrevFocusStep = 2;
				this.mTopView.mTakeTipString = getString(R.string.focuscomplete);
				this.mTopView.invalidate();
			}
			else {
				mPrevFocusStep = 0;
				this.mTopView.mTakeTipString = "";
				this.mTopView.invalidate();
			}
			mIsPausePreview = false;
		}
		else {
			this.mTopView.mTakeTipString = "";
			this.mTopView.invalidate();
			mIsPausePreview = false;
		}
		mTopView.invalidate();
	} 
	
	/**************************************** 触摸屏 ****************************************/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During the splash the views do not exist, so touches go to default handling.
		int iAction = event.getAction();
		boolean returnValue;

		// Touches during the splash, before InitApp has found the views, are left to the default.
		if (!mAppInitOK)
			return super.onTouchEvent(event);
		// In preview every touch feeds the gesture detector, which calls the gesture methods
		// below.
		if (IsPreviewState() == true) {
			returnValue = mGestureDetector.onTouchEvent(event);
		}
		else {
			// On the result screen, holding a finger down compares: effect and tilt-shift modes
			// hide the result image, scene and funny modes hide the button bar, and lifting the
			// finger shows it again.
			switch(mCameraMode) {
			case emCamModeEffect:
			case emCamModeTiltShift:
				if (layoutTaked.getVisibility() == View.VISIBLE) {
					if (iAction == MotionEvent.ACTION_DOWN) {
						if (layoutImageView.getVisibility() == View.VISIBLE) {
							layoutImageView.setVisibility(View.INVISIBLE);
						}
					}
					else if (iAction == MotionEvent.ACTION_UP) {
						if (layoutImageView.getVisibility() == View.INVISIBLE) {
							layoutImageView.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			case emCamModeScene:
			case emCamModeFunny:
				if (layoutImageView.getVisibility() == View.VISIBLE) {
					if (iAction == MotionEvent.ACTION_DOWN) {
						if (layoutTaked.getVisibility() == View.VISIBLE) {
							layoutTaked.setVisibility(View.INVISIBLE);
						}
					}
					else if (iAction == MotionEvent.ACTION_UP) {
						if (layoutTaked.getVisibility() == View.INVISIBLE) {
							layoutTaked.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			default:
				break;
			}			
			returnValue = super.onTouchEvent(event);
		}
		return returnValue;
	}

	/**
	 * Keeps the band values at the start of a drag, because onScroll applies the whole drag from
	 * the start point to them.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		mLastTiltShiftSizeBL = mSetting_TilfShiftSizeBL;
		mLastTiltShiftPosBL = mSetting_TilfShiftPosBL;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Long press toggles pause, except in tilt-shift mode where drags move the band. Leaving pause
	 * restores the controls and restarts the preview by message.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if (mCameraMode != emCamModeTiltShift) {
			if (mAppIsPause == true) {
				ShowTip(R.string.tips_AppLeavePause);
				layoutPrivateMenu.setVisibility(View.VISIBLE);
				btnCamMode.setVisibility(View.VISIBLE);
				btnTakePicture.setVisibility(View.VISIBLE);
				btnGobalMenu.setVisibility(View.VISIBLE);
				if (mCameraParamExt.mSupportdZoom == true) {
					mZoomSeekBar.setVisibility(View.VISIBLE);
				}
				else {
					mZoomSeekBar.setVisibility(View.INVISIBLE);
				}
				mAppIsPause = false;
				// 重新开始预览
				Message msg = new Message();
				msg.what = _MSG_StartPreview;
				mHandler.sendMessage(msg);
			}
			else {
				ShowTip(R.string.tips_AppJoinPause);
				layoutPrivateMenu.setVisibility(View.INVISIBLE);
				layoutGobalMenu.setVisibility(View.INVISIBLE);
				btnCamMode.setVisibility(View.INVISIBLE);
				btnTakePicture.setVisibility(View.INVISIBLE);
				btnGobalMenu.setVisibility(View.INVISIBLE);
				mZoomSeekBar.setVisibility(View.INVISIBLE);

				mCamera.stopPreview();
				mAppIsPause = true;
			}
		}
	}

	/**
	 * Moves and resizes the tilt-shift band from the whole drag since the gesture began, so values
	 * do not add up over events. Position and size are percent of PicViewHeight in direction 0 or
	 * of PicViewWidth in direction 1; the band keeps at least 20 px.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		int iLastXY = 0;
		int dxy = 0;
		int iLastSize = 0;
		int dxSize = 0;
		// 判断模式
		switch(mCameraMode) {
		case emCamModeTiltShift:
			switch(mSetting_TilfShiftDirect){
			case 0:
				// 获取viewpoint。
				iLastXY = (mLastTiltShiftPosBL * PicViewHeight) / 100;
				// Example with PicViewHeight 480 and start position 30: 144 px, dragging down 48
				// px gives 192 px and position 40.
				dxy = (int) (e2.getY() - e1.getY());
				iLastXY = iLastXY + dxy;
				// 验证数值范围
				if (iLastXY < 0) {
					iLastXY = 0;
				}
				else if (iLastXY > PicViewHeight) {
					iLastXY = PicViewHeight;
				}

				mSetting_TilfShiftPosBL = (iLastXY * 100) / PicViewHeight;

				// 获取SIZE
				iLastSize = (mLastTiltShiftSizeBL * PicViewHeight) / 100;
				// A fifth of the sideways drag is a percent of the height: 10 percent is 48 px, a
				// 100 px drag right gives 20 percent or 96 px, so 144 px and size 30.
				dxy = (int) (e2.getX() - e1.getX()) / 5;
				dxSize = (PicViewHeight * dxy) / 100;
				iLastSize = iLastSize + dxSize;

				if (iLastSize < 20) {
					iLastSize = 20;
				}
				else if (iLastSize > PicViewHeight) {
					iLastSize = PicViewHeight;
				}
				mSetting_TilfShiftSizeBL = (iLastSize * 100) / PicViewHeight;
				mTopView.invalidate();				
				break;
			// Direction 1 mirrors this: sideways drags move the band, upward drags widen it.
			case 1:
				// 获取viewpoint。
				iLastXY = (mLastTiltShiftPosBL * PicViewWidth) / 100;
				dxy = (int) (e2.getX() - e1.getX());
				iLastXY = iLastXY + dxy;
				// 验证数值范围
				if (iLastXY < 0) {
					iLastXY = 0;
				}
				else if (iLastXY > PicViewWidth) {
					iLastXY = PicViewWidth;
				}

				mSetting_TilfShiftPosBL = (iLastXY * 100) / PicViewWidth;

				// 获取SIZE
				iLastSize = (mLastTiltShiftSizeBL * PicViewWidth) / 100;
				dxy = (int) (e1.getY() - e2.getY()) / 5;
				dxSize = (PicViewWidth * dxy) / 100;
				iLastSize = iLastSize + dxSize;

				if (iLastSize < 20) {
					iLastSize = 20;
				}
				else if (iLastSize > PicViewWidth) {
					iLastSize = PicViewWidth;
				}
				mSetting_TilfShiftSizeBL = (iLastSize * 100) / PicViewWidth;
				mTopView.invalidate();
				break;
			}
			break;
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Moves the focus marker to the tap; with touch-take on the tap shoots, otherwise it only
	 * focuses in Custom focus mode.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mAppIsPause == false) {
			this.mTopView.mFocusX = (int) e.getX();
			this.mTopView.mFocusY = (int) e.getY();
			if (mSetting_chk_use_touchtake == true) {
				ClickTakePicture();
			}
			else {
				if (mCurrFocusMode == emFocusCustom) {
					ClickTakeFocus();
				}
			}
		}
		return false;
	}
	/**
	 * Returns status, buttons, zoom bar and top label to preview form; the label adds the effect
	 * or funny name, and ghost shows none.
	 */
	private void JoinPrevLayout() {
		mAppStatus = MyAppStatus.emstPreview;
		layoutImageView.setVisibility(View.INVISIBLE);
		layoutTaked.setVisibility(View.INVISIBLE);
		layoutPrivateMenu.setVisibility(View.VISIBLE);
		btnCamMode.setVisibility(View.VISIBLE);
		btnGobalMenu.setVisibility(View.VISIBLE);
		btnTakePicture.setVisibility(View.VISIBLE);
		if (mCameraParamExt.mSupportdZoom)
			mZoomSeekBar.setVisibility(View.VISIBLE);
		else
			mZoomSeekBar.setVisibility(View.INVISIBLE);

		mTopView.mPrevTipString = mCameraTypeName;

		switch (mCameraMode) {
		case emCamModeEffect:
		
			if (!mIsRandomEffect)
				mTopView.mPrevTipString += "[" + mEffectName + "]";
			else
				mTopView.mPrevTipString += "["
						+ getStringFromArray(R.array.effect_title, 0) + "]";
			break;
		case emCamModeFunny:
			if (mFunnyIndex != 5)
				mTopView.mPrevTipString += "[" + mFunnyName + "]";
			else
				mTopView.mPrevTipString = "";
			break;
		default:
			break;
		}
		mTopView.invalidate();
	}

	/**
	 * Opens the camera, reads its parameters into CameraParamExt, shows the zoom bar only when
	 * zoom is supported, and attaches the preview surface. Any failure releases the camera, leaves
	 * mCamera null and shows a tip.
	 */
	private void setupCamera() {
		try {
			
			mCamera = Camera.open();
			
           
			Camera.Parameters pm = mCamera.getParameters();
			
			mCameraParamExt.setParams( pm);
			
			if (mCameraParamExt.mSupportdZoom)
			{
				mZoomSeekBar.setVisibility(View.VISIBLE);
			}
			else				
				mZoomSeekBar.setVisibility(View.INVISIBLE);
			
			// Kept in lower case for later string checks.
			mCameraFlatten = pm.flatten().toLowerCase();
			
			// The flattened parameters are also written to a fixed file on external storage;
			// failures there are ignored.
			OutputStream out = null;
			try{
	        	out = new FileOutputStream("/sdcard/c360_debug.txt");
	    		out.write(mCameraFlatten.getBytes());
	    		out.flush();
	    		out.close();
	    	}catch(Exception e)
	    	{
	    		try { if (out != null) out.close(); } catch (IOException e1) { }
	    	}
			
			Log_i("GPhoto", mCameraFlatten);
			mCamera.setPreviewDisplay(mHolder);
		} catch (Exception exception) {
			// Camera.open throws when another app holds the camera or there is none.
			if (mCamera != null)
				mCamera.release();
			mCamera = null;
			ShowTipLong(R.string.tips_CameraError);
		}
		
		
	}
	    
	/**
	 * Sets the normal and tilt-shift picture sizes from the camera's list, then derives the
	 * on-screen preview box and the preview frame size.
	 */
	private void getPictureSize() {
		
		// Out-of-range indexes become -1 so they are picked automatically below.
		if (mSetting_list_photosize_Index < 0 ) 
			mSetting_list_photosize_Index = -1;
		else if (mSetting_list_photosize_Index > mCameraParamExt.mPicSizeList.size() - 1)
			mSetting_list_photosize_Index = -1;
		
		if (mSetting_list_photosize_Index == -1) {
			
			// from the end of the list, take the first size under 2,000,000 pixels
			int iCount = mCameraParamExt.mPicSizeList.size();
			int idx = 0;
			// The scan starts at the end of the list and takes the first size under 2,000,000
			// pixels, or index 0 if none: with [2048x1536, 1600x1200, 640x480] it stops at
			// 640x480, index 2.
			for(int i = iCount -1; i >=0; i--)
			{
				Point pt = mCameraParamExt.mPicSizeList.get(i);
				int iSize = pt.x * pt.y;
				if (iSize < 2000000)
				{
					idx = i;
					break;
				}				
			} 
			mSetting_list_photosize_Index = idx;
		}
		
		if (mSetting_list_tiltshiftpicsize_Index < 0 ) 
			mSetting_list_tiltshiftpicsize_Index = -1;
		else if (mSetting_list_tiltshiftpicsize_Index > mCameraParamExt.mPicSizeList.size() - 1)
			mSetting_list_tiltshiftpicsize_Index = -1;
		
		// Same pick for tilt-shift with an 800,000-pixel limit.
		if (mSetting_list_tiltshiftpicsize_Index == -1)
		{
			int iCount = mCameraParamExt.mPicSizeList.size();
			int idx = 0;
			for(int i = iCount -1; i >=0; i--)
			{
				Point pt = mCameraParamExt.mPicSizeList.get(i);
				int iSize = pt.x * pt.y;
				if (iSize < 800000)
				{
					idx = i;
					break;
				}				
			}
			
			mSetting_list_tiltshiftpicsize_Index = idx;
		}
		
		Point size = mCameraParamExt.mPicSizeList.get(mSetting_list_photosize_Index);
		
		NormalTakePictWidth = size.x;
		NormalTakePictHeight = size.y;
		
		Point size1 = mCameraParamExt.mPicSizeList.get(mSetting_list_tiltshiftpicsize_Index);
		TiltShiftTakePicWidth = size1.x;
		TiltShiftTakePicHeight = size1.y;
				
		// Tilt-shift mode shoots at its own smaller size.
		switch (mCameraMode) {
		case emCamModeTiltShift:						
			NormalTakePictWidth = TiltShiftTakePicWidth;
			NormalTakePictHeight = TiltShiftTakePicHeight;
			break;
		}
		DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
		
		int ScreenW = dm.widthPixels;
		int ScreenH = dm.heightPixels;
					
		// The box fits the picture's shape inside the screen. On an 800x480 screen a 2048x1536
		// picture gives 2048*480 < 1536*800, so height 480, width 640 and left offset 80.
		if (NormalTakePictWidth * ScreenH < NormalTakePictHeight * ScreenW)
		{
			PicViewHeight = ScreenH;
			PicViewWidth = PicViewHeight * NormalTakePictWidth / NormalTakePictHeight;		
			
			PicViewTop = 0;
			PicViewLeft = (ScreenW - PicViewWidth) / 2;	
		}
		else {
			PicViewWidth = ScreenW;
			PicViewHeight = PicViewWidth * NormalTakePictHeight / NormalTakePictWidth;		
			
			PicViewLeft = 0;
			PicViewTop = (ScreenH - PicViewHeight) / 2;	
		}
		AbsoluteLayout.LayoutParams lpParam = new AbsoluteLayout.LayoutParams(PicViewWidth, PicViewHeight, PicViewLeft, PicViewTop);    
		// The preview surface is placed in exactly this box, so overlays using PicView* line up
		// with it.
		mPreview.setLayoutParams(lpParam);		
		Log_i("GPhoto", "PicView Size:"+PicViewWidth+"x"+PicViewHeight );
		
		
		
		try {
			// Preview frame size by aspect: 4:3 (1.33) gives 320x240, 3:2 (1.5) gives 480x320,
			// 16:9 (1.78) gives 848x480.
			double PicBL = (double) NormalTakePictWidth / NormalTakePictHeight;
			if (PicBL < 1.45) {
				PrevWidth = 320;
				PrevHeight = 240;
			} else if (PicBL > 1.55) {
				PrevWidth = 848;
				PrevHeight = 480;
			} else {
				PrevWidth = 480;
				PrevHeight = 320;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Stops and releases the camera; callers check mCamera is not null first.
	 */
	private void releaseCamera() {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	/**
	 * An empty value is skipped. Otherwise the preview stops, one key is set and the preview
	 * restarts; any failure shows an error dialog.
	 */
	private void setCameraParam(String Key, String Value) {
		if (Value.length() > 0) {
			try{
				
				mCamera.stopPreview();
				Camera.Parameters myParam = mCamera.getParameters();
				myParam.set(Key, Value);
				mCamera.setParameters(myParam);
				mCamera.startPreview();
				
			}catch (Exception ex){
				ShowTipDialog("error", "setCameraParam crash");
			}
		}
	}

	/**
	 * Reapplies the stored settings, each only where the camera reported support, plus preview and
	 * picture size; startPreview runs it before each preview start.
	 */
	private void resetCameraSettings() {
		Camera.Parameters parameters = mCamera.getParameters();

		if (mCameraParamExt.mSupportMeter)
			parameters.set(mCameraParamExt.mMeterKey, mCurrParamMeter);
		if (mCameraParamExt.mSupportISO)
			parameters.set(mCameraParamExt.mISOKey, mCurrParamIso);
		if (mCameraParamExt.mSupportdFocusMode)
			parameters.set(mCameraParamExt.mFocusKey, mCurrParamFocusMethod);

		if (mCameraParamExt.CheckSupportedWhiteBalance(mCurrParamWhiteBlance))
			parameters.set(paramKey_WhiteBlance, mCurrParamWhiteBlance);

		if (mCameraParamExt.CheckSupportedFlash(mCurrParamFlash))
			parameters.set(mCameraParamExt.mFlashkey, mCurrParamFlash);

		// The night key is set only when the camera already lists it.
		if(parameters.get(paramKey_NightMode) != null )
			parameters.set(paramKey_NightMode, mCurrParamNight);
		
		// Anti-banding is "auto" when the option is on and "off" otherwise, each only when
		// supported.
		if (mSetting_chk_anti_banding)
		{
			if (mCameraParamExt.CheckSupportedAntibanding("auto"))
				parameters.set(paramKey_AntiBanding, "auto");
		}
		else
		{
			if (mCameraParamExt.CheckSupportedAntibanding("off"))
				parameters.set(paramKey_AntiBanding, "off");
		}

		parameters.setPreviewSize(PrevWidth, PrevHeight);
		mCamera.setParameters(parameters);

		// Picture size is set in its own call, so a rejected size does not undo the settings
		// already applied.
		try{
			parameters = mCamera.getParameters();
			parameters.setPictureSize(PictureWidth, PictureHeight);
			mCamera.setParameters(parameters);
		}catch(Exception e)
		{
			Log.e("GPhoto", "set camera picture size error");
		};
		
		Log_i("GPhoto", "preview size, w:" + PrevWidth + ",h:" + PrevHeight);
	}

	/**
	 * Clears the zoom restart flag, reapplies every setting, then starts the preview; a failure
	 * shows an error dialog.
	 */
	private void startPreview() {
		try {
			mNeedRestartCamera = false;
			resetCameraSettings();
			mCamera.startPreview();
		} catch (Exception e1) {
			Log.e("GPhoto", "Camera Preview error");
			 new AlertDialog.Builder(this).setTitle("Error").setMessage(R.string.tips_CameraError).setPositiveButton("OK", new
					 DialogInterface.OnClickListener() { 
						 public void onClick(DialogInterface dialoginterface, int i) { 
							 
						 } 
					 } ).show();
		}
	}
  
	/**
	 * Snapshots orientation, position and share name, hides the controls, silences the ringer if
	 * needed, and asks for the JPEG only; the result arrives in pictureCallbackJpeg.
	 */
	private void DoTakePicture() {
		mAppStatus = MyAppStatus.emstTakingPic;
		
		try {
			mPrevBmp = null;
			mStartStabilityTake = false;

			mIsPausePreview = true;
			TakingPicture = true;
			mTopView.mTakeTipString = "";
			mTopView.invalidate();
			
			this.HideAllControlView();
			
			// Orientation, position and share name are fixed now so the save and share match this
			// exact shot.
			TakePicDirect = mScreenDirect;
			
			mTakeLatitude = mCurrLatitude;
			mTakeLongitude = mCurrLongitude;
			
			mSharePicName = GetSavePicFileName(true);
			
			
			// Silences the ringer for the shutter when the take sound is off. The JPEG callback
			// restores it, or the catch below when the shot fails.
			if (!mSetting_chk_open_take_sound) 
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);			
			Log_i("GPhoto", "Call TakePicture");
			// Only the JPEG callback is passed; no shutter or raw callback.
			mCamera.takePicture(null, null, pictureCallbackJpeg);			
						
		} catch (Exception e) {			
			Log.e("GPhoto", "pictureCallbackJpeg Exception:" + e.toString());
			if (!mSetting_chk_open_take_sound)
				mAudioManager.setRingerMode(mOldRingMode);
			mCamera.startPreview();
			JoinPrevLayout();
			TakingPicture = false;
		}

	}

	/**
	 * Only scene mode receives frames, since JoinCameraMode sets the callback only there.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// in camera mode 1 the preview frame is blended with the loaded scene template
		if (mCameraMode == emCamModeScene) {	
			// mCanDraw allows one blend job at a time; it is set again when _MSG_MakeScenePrevPic
			// shows the result from mScenePrevBlendData.
			if (!mIsPausePreview && mSceneTemp.mIsLoaded && mCustomView.mCanDraw) {
				mCustomView.mCanDraw = false;
				ImgProcessThread myProcessThread = new ImgProcessThread(mContext, mHandler, data);
				myProcessThread.SetMakeScenePrevPicAction( mSceneTemp.mScenePrevBlendData, PrevWidth, PrevHeight, mSceneTemp.mTemplateParam);
				myProcessThread.start();								
			}
		}
		
	}   
	
	/**
	 * Hides every control for the shot; JoinPrevLayout or a result message brings them back.
	 */
	protected void HideAllControlView() {
		btnCamMode.setVisibility(View.INVISIBLE);
		btnTakePicture.setVisibility(View.INVISIBLE);
		btnGobalMenu.setVisibility(View.INVISIBLE);
		layoutGobalMenu.setVisibility(View.INVISIBLE);
		layoutPrivateMenu.setVisibility(View.INVISIBLE);
		layoutTaked.setVisibility(View.INVISIBLE); 
		mZoomSeekBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Draws an index from 1 to count-1, never 0: with 10 entries, 1..9. A repeat of the last draw
	 * gets one redraw, which may repeat again.
	 */
	private void SetRandomEffect()
	{
		int iCount = getCountFromArray(R.array.effect_values);
		
		int iRandom = (int) (Math.random() * (iCount - 1)) + 1;
		if (iRandom == mLastRandomValue)
			iRandom = (int) (Math.random() * (iCount - 1)) + 1;
		mLastRandomValue = iRandom;
		
		mEffectParam = getStringFromArray(R.array.effect_values, iRandom);
		mEffectName = getStringFromArray(R.array.effect_title, iRandom);
		
		Log_i("GPhoto", "SetRandomEffect :" + mEffectParam);
	}
		
	
	/**
	 * True only when external storage is mounted writable.
	 */
	private boolean CheckSDCard(){
		return Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Free space in MB is block size times free blocks over 1048576: 4096-byte blocks times 10000
	 * blocks gives 39 MB, which passes the 20 MB check.
	 */
	private boolean CheckSdcardSize(){
		boolean bRet = false;
		if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)){
        	try{
        		File path = Environment.getExternalStorageDirectory();
        		StatFs statFs = new StatFs(path.getPath());
        		long blocksize = statFs.getBlockSize();
        		long aviBlocks = statFs.getAvailableBlocks();
        		long isize = blocksize * aviBlocks / 1048576;
        		Log_i("GPhoto", "sdcard size:"+isize);
        		bRet = isize >= 20;
        	}catch(Exception e){
        		bRet = false;
        	}
        }		
		return bRet;
	}
	private void ShowTip(int resID){
		 Toast.makeText(this, getString(resID), Toast.LENGTH_SHORT).show();
	}
	private void ShowTipLong(int resID){
		 Toast.makeText(this, getString(resID), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * True only in live preview; the result screen and a shot in progress both count as not
	 * preview.
	 */
	public boolean IsPreviewState() {
		return mAppStatus == MyAppStatus.emstPreview; 
	}


	/**
	 * Camera errors are only logged.
	 */
	@Override
	public void onError(int error, Camera camera) {
		Log.e("GPhoto", "Camera error:" + error);		
	}

	/**
	 * Updates the current position only; mGpsConnected and the GPS tag are not changed here.
	 */
	@Override
	public void onLocationChanged(Location location) {
		mCurrLatitude = location.getLatitude();
		mCurrLongitude = location.getLongitude();
		Log_i("GPhoto", location.toString());				
	}

	@Override
	public void onProviderDisabled(String provider) {		
		ShowTip(R.string.tips_GpsNotOpen);
	}

	@Override
	public void onProviderEnabled(String provider) {
		ShowTip(R.string.tips_GpsIsOpen);		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Simple titled message with an OK button that only dismisses.
	 */
	private void ShowTipDialog(String strTitle, String strMsg)
	{
		new AlertDialog.Builder(this)
		  .setTitle(strTitle)
         .setMessage(strMsg)
         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	 
        	 @Override
        	 public void onClick(DialogInterface dialog, int which) {
        
        	 }
        }).show(); 
	}
	
	/**
	 * allInfo is in the flattened "key=v1,v2;key=..." form. The first entry that starts with key=
	 * decides the result, and later entries are not checked. Values are compared exactly against
	 * the text after that entry's first '='.
	 */
	private boolean CheckCameraSpecParam(String allInfo, String strKey, String strParam)
	{
		// Example: with "whitebalance=auto,daylight;flash-mode=off", key whitebalance and value
		// daylight give true, while key flash-mode and value on give false.
		String[] sourceStrArray = allInfo.split(";");
		for (int i = 0; i < sourceStrArray.length; i++) {
			String keyPrefix = strKey + "=";
			if (sourceStrArray[i].startsWith(keyPrefix))
			{
				String strKeyParam = sourceStrArray[i];
				
				int iPos = strKeyParam.indexOf("=");
				
				String valueList = strKeyParam.substring(iPos + 1);				
				String[] strArray = valueList.split(",");
				for (int j = 0; j < strArray.length; j++) {
					if (strArray[j].equals(strParam))
					{
						return true;
					}
				}
				
				return false;
			}
		}

		return false;		
	}
	   
	/**
	 * Builds the tilt-shift parameter string from the settings. With the defaults it reads
	 * "effect=tiltshift;direct=0;centerbl=30;sizebl=10;tsblurlv=1;tstype=0;tscolor=2;tsstep=25",
	 * the step being the setting plus 5.
	 */
	private void MakeTiltShiftParam(){
		
		mTiltShiftParam = "effect=tiltshift;direct=" + Integer.toString(mSetting_TilfShiftDirect)
				+ ";centerbl=" + Integer.toString(mSetting_TilfShiftPosBL) 
				+ ";sizebl=" + Integer.toString(mSetting_TilfShiftSizeBL)
				+ ";tsblurlv=" + Integer.toString(mSetting_TilfShiftAlphaIdx)
				+ ";tstype=" + Integer.toString(mSetting_TilfShiftBlurType)
				+ ";tscolor=" + Integer.toString(mSetting_TilfShiftColorIdx)
				+ ";tsstep=" + Integer.toString(mSetting_TilfShiftStepValue+5);
	}

	/**
	 * Overlay view whose public fields are set by the activity before invalidate; onDraw reads
	 * them together with the activity's settings and state.
	 */
	class TopView extends View
	{
		public int mFocusX, mFocusY;
		public Bitmap mBmpGpsOpen = null;
		public Bitmap mBmpGpsClose = null;
		public String mTakeTipString = "";
		public String mPrevTipString = "";
		public float mStabilityX = 0, mStabilityY = 0, mStabilityZ = 0;
		public int mFocusColor = 0xFF00FF00;
		public float mStabilityValue;
		
	    public TopView(Context context) 
	    {
	        super(context);
	        mBmpGpsOpen = BitmapFactory.decodeResource(getResources(), R.drawable.gps_open_tag);
	        mBmpGpsClose = BitmapFactory.decodeResource(getResources(), R.drawable.gps_close_tag);
	    }
		/**
		 * Draws a target that shakes with movement: X and Y changes times 20 px, clamped to ±10
		 * px. Green and centred at or under the threshold, yellow up to 0.1 above it, red beyond;
		 * with threshold 0.1, 0.15 is yellow.
		 */
		private void DrawStability(Canvas canvas)
		{
			if ( !mSetting_chk_use_stability || !mStartStabilityTake )	return;

			int r1, r2, r;
			Paint paint;
			int aColor;
			
			r = 10;
			r1 = 20;
			r2 = 40;
			int iPixelSpace = 20;
			int iAreaRandomX = (int)(mStabilityX * iPixelSpace), iAreaRandomY = (int)(mStabilityY * iPixelSpace);
			if ( iAreaRandomX < - r )	iAreaRandomX = -r;
			else if ( iAreaRandomX > r )	iAreaRandomX = r;
			if ( iAreaRandomY < - r )	iAreaRandomY = -r;
			else if ( iAreaRandomY > r )	iAreaRandomY = r;
			
			if ( mStabilityValue <= mDetectStabSen )
			{
				aColor = 0xFF00FF00;
				iAreaRandomX = 0;
				iAreaRandomY = 0;
			}
			else if ( mStabilityValue < ( mDetectStabSen + 0.1 ) )
			{
				aColor = 0xFFFFFF00;
			}
			else
			{
				aColor = 0xFFFF0000;
			}
			int cx = getWidth() / 2 + iAreaRandomX;
			int cy = getHeight() / 2 + iAreaRandomY;
			int x1 = cx - r2, x2 = cx + r2;
			int y1 = cy - r2, y2 = cy + r2;
			
			paint = new Paint();
			paint.setColor(aColor);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setAlpha(200);
			canvas.drawCircle(cx, cy, r1, paint);
			canvas.drawCircle(cx, cy, r2, paint);
			canvas.drawLine(x1, cy, x2, cy, paint);
			canvas.drawLine(cx, y1, cx, y2, paint);
		}
		/**
		 * Draws two horizontal and two vertical guide lines inset 10 percent from the edges, only
		 * in preview for effect and normal modes.
		 */
		private void DrawComposition(Canvas canvas)
		{
			if(mSetting_CompositionIndex == 0 || !IsPreviewState())	return;
			Rect rcArea = new Rect();
			Paint paint = new Paint();
			paint.setColor(0xFF00FF00);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setAlpha(240);
			int w = getWidth(), x;
			int h = getHeight(), y;
			// Index 1 puts lines at 0.618 and its mirror, so an 800 px width gets x = 494 and 306;
			// index 2 uses 0.7071, giving 565 and 235.
			final double a1 = 0.618, a2 = 0.7071;
			final int spw = w / 10, sph = h / 10;
			rcArea.set(spw, sph, w - spw, h - sph);
			double c1, c2;
			switch(mCameraMode)
			{
			case emCamModeEffect:
			case emCamModeNormal:
				switch(mSetting_CompositionIndex)
				{
				case 1:
					c1 = a1;
					c2 = a1;
					// horizontal lines
					y = (int)(h * c2);
					canvas.drawLine(rcArea.left, y, rcArea.right, y, paint);
					y = h - y;
					canvas.drawLine(rcArea.left, y, rcArea.right, y, paint);
					// vertical lines
					x = (int)(w * c1);
					canvas.drawLine(x, rcArea.top, x, rcArea.bottom, paint);
					x = w - x;
					canvas.drawLine(x, rcArea.top, x, rcArea.bottom, paint);
					break;
				case 2:
					c1 = a2;
					c2 = a2;
					// horizontal lines
					y = (int)(h * c2);
					canvas.drawLine(rcArea.left, y, rcArea.right, y, paint);
					y = h - y;
					canvas.drawLine(rcArea.left, y, rcArea.right, y, paint);
					// vertical lines
					x = (int)(w * c1);
					canvas.drawLine(x, rcArea.top, x, rcArea.bottom, paint);
					x = w - x;
					canvas.drawLine(x, rcArea.top, x, rcArea.bottom, paint);
					break;
				}
				break;
			default:
				break;
			}
		}
		/**
		 * Drawn only while focusing: two corner-bracket squares around the focus point with
		 * half-sides 20 and 24 px.
		 */
		private void DrawFocusRect(Canvas canvas)
		{
			if(!mIsFocusing)	return;
			int r1 = 20, r2 = r1 + 4;
			int x1 = mFocusX - r1, y1 = mFocusY - r1;
			int x2 = mFocusX + r1, y2 = mFocusY + r1;
			Paint paint = new Paint();
			paint.setColor(mFocusColor);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setAlpha(220);
			DrawHaftRect(canvas, x1, y1, x2, y2, paint);
			x1 = mFocusX - r2;
			y1 = mFocusY - r2;
			x2 = mFocusX + r2;
			y2 = mFocusY + r2;
			DrawHaftRect(canvas, x1, y1, x2, y2, paint);
		}
		/**
		 * Draws only the four corners of the rectangle, each arm a third of the width: 40 px wide
		 * gives 13 px arms.
		 */
		private void DrawHaftRect(Canvas canvas, final int x1, final int y1, final int x2,
				final int y2, final Paint paint)
		{
			int iLen = (x2 - x1) / 3;
			canvas.drawLine(x1, y1, x1 + iLen, y1, paint);
			canvas.drawLine(x2 - iLen, y1, x2, y1, paint);

			canvas.drawLine(x1, y2, x1+iLen, y2, paint);
			canvas.drawLine(x2 - iLen, y2, x2, y2, paint);

			canvas.drawLine(x1, y1, x1, y1+iLen, paint);
			canvas.drawLine(x1, y2 - iLen, x1, y2, paint);

			canvas.drawLine(x2, y1, x2, y1+iLen, paint);
			canvas.drawLine(x2, y2 - iLen, x2, y2, paint);
	    }
		/**
		 * Text is drawn along a vertical path at the left edge running from bottom to top, so it
		 * reads sideways. The mode label sits on a translucent rounded box; the take tip uses the
		 * label's measured box for its height offset.
		 */
		private void DrawInfo(Canvas canvas)
		{
			final int iMargin = 2;
			
			Path path = new Path();
			Paint paint = new Paint();
			Rect rcTextRect = new Rect();
			RectF rcBg = new RectF();

			path.moveTo(iMargin, mScreenHeight);
			path.lineTo(iMargin, 0);
			
	        paint.setColor(Color.BLACK);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setStrokeWidth(1);
	        paint.setTextSize(18);
	        Typeface typeface = Typeface.SERIF;
	        paint.setTypeface(typeface);
	        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	        paint.getTextBounds(mPrevTipString, 0, mPrevTipString.length(), rcTextRect);
	        int iTextW, iTextH;
	        if(mPrevTipString != null && mPrevTipString.length() > 0)
	        {
	        	iTextW = rcTextRect.width() + 10;
	        	iTextH = rcTextRect.height() + 10;
	        	// Because the text runs upward, the box's height on screen is the text width and
	        	// its width is the text height.
	        	rcBg.set(iMargin, mScreenHeight - iTextW, iTextH, mScreenHeight - iMargin);
	            paint.setColor(0x7F000000);
	            canvas.drawRoundRect(rcBg, 5, 5, paint);
	        	paint.setColor(0x7FFFFFFF);
	        	paint.setTextAlign(Paint.Align.LEFT);
		        canvas.drawTextOnPath(mPrevTipString, path, 5, iMargin + iTextH / 2 + 4, paint);
	        }
	        if(mTakeTipString != null && mTakeTipString.length() > 0)
	        {
	        	int i = rcTextRect.width() + 10;
	        	iTextW = i;
	        	iTextH = rcTextRect.height() + 10;
	        	paint.setColor(Color.GREEN);
	    		paint.setTextAlign(Paint.Align.CENTER);
		        canvas.drawTextOnPath(mTakeTipString, path, 0, iTextH * 2 + iMargin, paint);
	        }
		}
		/**
		 * Funny indexes 6 to 9 shade the top, bottom, right or left half, only in preview.
		 */
		private void DrawFunnyRect(Canvas canvas)
		{
			if(!IsPreviewState() || mCameraMode != emCamModeFunny)	return;
			Rect rcRect = new Rect();
			Paint paint = new Paint();
			int bgW = getWidth();
			int bgH = getHeight();
			paint.setColor(0x4F000000);
			paint.setStyle(Paint.Style.FILL);
			switch(mFunnyIndex)
			{
			case 6:
				rcRect.set(0, 0, bgW, bgH / 2);
				canvas.drawRect(rcRect, paint);
				break;
			case 7:
				rcRect.set(0, bgH / 2, bgW, bgH);
				canvas.drawRect(rcRect, paint);
				break;
			case 8:
				rcRect.set(bgW / 2, 0, bgW, bgH);
				canvas.drawRect(rcRect, paint);
				break;
			case 9:
				rcRect.set(0, 0, bgW / 2, bgH);
				canvas.drawRect(rcRect, paint);
				break;
			}
		}
		/**
		 * Shades the preview box outside the focus band, only in tilt-shift preview.
		 */
		private void DrawTiltShiftRect(Canvas canvas)
		{
			if(!IsPreviewState() || mCameraMode != emCamModeTiltShift)	return;
			Rect rcRect = new Rect();
			Paint paint = new Paint();
			int bgW = PicViewWidth;
			int bgH = PicViewHeight;
			paint.setColor(0x60000000);
			paint.setStyle(Paint.Style.FILL);
			int cxy, cwh, cxy1, cxy2;
			switch(mSetting_TilfShiftDirect)
			{
			case 0:// h
				// Size is the full band width, half on each side: height 480, position 30 and size
				// 10 give centre 144 and half-width 24, so 0..120 and 168..480 are shaded.
				cxy = bgH * mSetting_TilfShiftPosBL / 100;
				cwh = bgH * mSetting_TilfShiftSizeBL / 200;
				cxy1 = cxy - cwh;
				if(cxy1 < 0)	cxy1 = 0;
				cxy2 = cxy + cwh;
				rcRect.set(PicViewLeft, PicViewTop, PicViewLeft + bgW, PicViewTop + cxy1);
				canvas.drawRect(rcRect, paint);
				rcRect.set(PicViewLeft, PicViewTop + cxy2, PicViewLeft + bgW, PicViewTop + bgH);
				canvas.drawRect(rcRect, paint);
				break;
			case 1:// v
				cxy = bgW * mSetting_TilfShiftPosBL / 100;
				cwh = bgW * mSetting_TilfShiftSizeBL / 200;
				cxy1 = cxy - cwh;
				if(cxy1 < 0)	cxy1 = 0;
				cxy2 = cxy + cwh;
				rcRect.set(PicViewLeft, PicViewTop, PicViewLeft + cxy1, PicViewTop + bgH);
				canvas.drawRect(rcRect, paint);
				rcRect.set(PicViewLeft + cxy2, PicViewTop, PicViewLeft + bgW, PicViewTop + bgH);
				canvas.drawRect(rcRect, paint);
				break;
			}
		}
		
		/**
		 * Paints the whole view black during pause.
		 */
		private void DrawBlack(Canvas canvas)
		{
			Rect rcRect = new Rect();
			Paint paint = new Paint();
			int bgW = getWidth();
			int bgH = getHeight();
			rcRect.set(0, 0, bgW, bgH);
			paint.setColor(0xFF000000);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rcRect, paint);
		}
		
		/**
		 * The GPS icon shows only with map recording on; its state comes from mGpsConnected.
		 */
		private void DrawGpsTag(Canvas canvas)
		{
			if ( mSetting_chk_record_map )
			{
				if ( mGpsConnected )
				{
					if ( mBmpGpsOpen != null )
					{
						canvas.drawBitmap(mBmpGpsOpen, 1, 1, null);
					}
				}
				else
				{
					if ( mBmpGpsClose != null )
					{
						canvas.drawBitmap(mBmpGpsClose, 1, 1, null);
					}
				}
			}
		}
		
	    /**
	     * Pause replaces every other layer with black.
	     */
	    @Override protected void onDraw(Canvas canvas) 
	    {
	    	if ( !mAppIsPause )
	    	{
	    		DrawInfo(canvas);
	    		DrawComposition(canvas);
	    		DrawStability(canvas);
	    		DrawFocusRect(canvas);
	    		DrawFunnyRect(canvas);
	    		DrawTiltShiftRect(canvas);
	    		DrawGpsTag(canvas);
	    	}
	    	else
	    	{
	    		DrawBlack(canvas);
	    	}
	        super.onDraw(canvas);
	     }
	}

	/**
	 * Builds the ghost effect parameter with random position 0..99 percent, zoom 20..49 and alpha
	 * 20..39, using a random PNG from the ghost folder on external storage or, without one, the
	 * bundled image in the app's data directory. If no image is available, mFunnyParam stays as it
	 * was and a tip is shown.
	 */
	private void MakeGhostParam()
	{
		int posxbl, posybl;
		int zoombl;
		int iAlpha;
		String strPngFile = null;
		int iRand;

		posxbl = (int)(Math.random() * 100);
		posybl = (int)(Math.random() * 100);
		zoombl = 20 + (int)(Math.random() * 30);

		iAlpha = 20 + (int)(Math.random() * 20);
		// The folder is looked up on every shot, so added images are picked up without a restart.
		String strPngFilePath = Environment.getExternalStorageDirectory() + "/camera360/ghost/";
		File myFile = new File(strPngFilePath);
		if ( myFile.exists() )
		{
			File [] pngFiles = myFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith(".png");
				}
			});
			if ( pngFiles != null && pngFiles.length > 0 )
			{
				iRand = (int)(Math.random() * pngFiles.length);
				strPngFile = pngFiles[iRand].getPath();
				Log_i("GPhoto", "ghost file:" + strPngFile);
			}
		}
		
		if ( strPngFile == null )
		{
			// fall back to the bundled ghost image, kept in the app data directory
			try
			{
				// The bundled image is copied out of the assets once and reused.
				strPngFile = getPackageManager().getApplicationInfo(getPackageName(), 0).dataDir + "/test_ghost.png";
			} catch (PackageManager.NameNotFoundException e)
			{
				strPngFile = null;
				e.printStackTrace();
			}
			
			if ( strPngFile != null )
			{
				File f = new File(strPngFile);
				if ( !f.exists() )
				{
					// copy asset file to local
					InputStream is = null;
					FileOutputStream fos = null;
					try
					{
						AssetManager am = getAssets();
						is = am.open("test_ghost.png");
						fos = new FileOutputStream(strPngFile);
						
						byte[] buffer = new byte[4096];
						int size;
						while((size = is.read(buffer)) != -1)
						{
						    fos.write(buffer, 0, size);
						}

						fos.flush();
						fos.close();
						is.close();
						System.gc();
					}
					catch(Exception e)
					{
						// Any copy failure drops the fallback and its partial file, which leads to
						// the error tip.
						try { if (fos != null) fos.close(); if (is != null) is.close(); } catch (IOException e1) { }
						f.delete();
						strPngFile = null;
					}
				}
			}
		}
		
		// The chosen image path goes into the parameter as pngfile.
		if ( strPngFile != null )
		{
			String strParam = "effect=ghost;direct=" + Integer.toString(mScreenDirect)
					+ ";posxbl=" + Integer.toString(posxbl)
					+ ";posybl=" + Integer.toString(posybl)
					+ ";zoombl=" + Integer.toString(zoombl)
					+ ";alpha=" + Integer.toString(iAlpha)
							+ ";pngfile=" + strPngFile;
			mFunnyParam = strParam;
		}
		else
		{
			ShowTip(R.string.tips_GhostError);
		}
	}
	
	/**
	 * Draws the blended scene preview: mImgData holds mWidth x mHeight RGB pixels and is scaled
	 * letterboxed into the view.
	 */
	class CustomView extends View 
	{
		public int [] mImgData = null;
		public int mWidth, mHeight;
		public boolean mCanDraw = true;
		public CustomView(Context context) 
		{
			super(context);
		}
		/**
		 * Same fit as getPictureSize: a 320x240 frame on an 800x480 view becomes 640x480 with an
		 * 80 px left offset.
		 */
		private Rect GetDrawRect(int bmpW, int bmpH, int ScreenW, int ScreenH)
		{
			Rect rcDst = new Rect();
			int x1, x2, y1, y2, w, h;
			if ( bmpW * ScreenH < bmpH * ScreenW )
			{
				h = ScreenH;
				w = (h * bmpW) / bmpH;
				x1 = (ScreenW - w) / 2;
				x2 = x1 + w;
				y1 = 0;
				y2 = ScreenH;
			}
			else
			{
				w = ScreenW;
				h = (w * bmpH) / bmpW;
				y1 = (ScreenH - h) / 2;
				y2 = y1 + h;
				x1 = 0;
				x2 = ScreenW;
			}
			rcDst.set(x1, y1, x2, y2);
			return rcDst;
		}

		@Override protected void onDraw(Canvas canvas)
		{
			Log_i("GPhoto", "join onDraw");
			int scWidth = getWidth();
			int scHeight = getHeight();
			try
			{
				Paint paint = new Paint();
				paint.setFlags(Paint.FILTER_BITMAP_FLAG);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				canvas.drawRect(0, 0, scWidth, scHeight, paint);

				if ( mImgData != null )
				{
					// A new bitmap is built from the buffer on every draw, so the latest job's
					// pixels are always shown.
					Bitmap myBitmap = Bitmap.createBitmap(mImgData, mWidth, mHeight, Bitmap.Config.RGB_565);
					
					Rect rcDst = GetDrawRect(mWidth, mHeight, scWidth, scHeight);
					Rect rcSrc = new Rect(0, 0, mWidth, mHeight);
					canvas.drawBitmap(myBitmap, rcSrc, rcDst, paint);
				}
			}
			catch (Exception e)
			{
				Log.e("GPhoto", e.toString());
			}

			super.onDraw(canvas);
			Log_i("GPhoto", "leave onDraw");
		}

	}


}
