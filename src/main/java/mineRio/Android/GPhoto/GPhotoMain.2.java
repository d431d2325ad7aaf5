package mineRio.Android.GPhoto;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;

public class GPhotoMain extends Activity implements
		SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback,
		SensorListener, Camera.ErrorCallback, GestureDetector.OnGestureListener, LocationListener
{
	// ///////////////////版本号控制///////////////////////
	private final boolean BETA_VER = true; // 是否公测版
	private int mVerType = 1; // 版本类型
	// ///////////////////////////////////////////////////

	// ///////////////////系统内部常量///////////////////////
	private final String TAG = "GPhoto";
	private final String PREF = "GPhoto_PREF";
	private String PREF_SET = "mineRio.Android.GPhotoAD_preferences";
	private final int MENU_ALBUM = Menu.FIRST;
	private final int MENU_SET = Menu.FIRST + 1;
	private final int MENU_HELP = Menu.FIRST + 2;
	private final int MENU_ABOUT = Menu.FIRST + 3;

	// ///////////////////////////////////////////////////
	// 相机参数关键字
	private final String paramKey_WhiteBlance = "whitebalance";
	private final String paramKey_NightMode = "nightshot-mode";
	private final String paramKey_AntiBanding = "antibanding";
	private final String paramKey_Contrast = "contrast";
	private final String paramKey_ContrastMin = "contrast-min";
	private final String paramKey_ContrastMax = "contrast-max";
	private final String paramKey_Sharpness = "sharpness";
	private final String paramKey_SharpnessMin = "sharpness-min";
	private final String paramKey_SharpnessMax = "sharpness-max";

	// 应用状态私有定义
	private enum MyAppStatus
	{
		emstPreview, // 预览中状态
		emstTakingPic, // 只捕捉中
		emstShowEffectImage
		// 显示效果图状态
	};
	
	private AudioManager mAudioManager;
	private int mOldRingMode=0;
	
	/**
	 * These stay final with constant initializers because the handler's switch uses them as case
	 * labels.
	 */
	private final int emCamModeEffect = 0; // 各拍摄模式
	private final int emCamModeScene = 1;
	private final int emCamModeFunny = 2;
	private final int emCamModeSelf = 3;
	private final int emCamModeNormal = 4;
	private final int emCamModeTiltShift = 5;
	private final int emFocusAuto = 0; // 各对焦模式
	private final int emFocusNot = 1;
	private final int emFocusPrev = 2;
	private final int emFocusCustom = 3;
	private String mAlbumPacketName = null;
	private String mAlbumAppName = null;
	private String mEffectParam; //当前使用的效果参数
	private String mEffectName; //当前使用的效果名
	private boolean TakingPicture = false; // 是否捕捉处理中
	private boolean DoTakePic=false; //对焦完毕后是否继续捕捉
	private boolean mIsRandomEffect = true;//是否效果模式下随机抽取效果
	private String mCameraTypeName = "AAA";//场景效果图显示的提示名
	private int mMakeGpsState = 0; //GPS获取进度状态
	private boolean mGpsConnected = false; //GPS连接成功
	private int mCapDelayTime = 0; //拍摄延迟时间
	private int mCurrCapTimeCount = 0; //当前延迟捕捉的计次
	private boolean mIsDelayTaking = false; //是否延迟拍摄模式中
	private boolean mCanUseFocusKey = true; //按键对焦是否可用
	private boolean mIsFocusing = false; //是否对焦中
	private int NormalTakePictWidth = 2048;// 捕捉图片宽
	private int NormalTakePictHeight = 1536;// 捕捉图片高
	private int TiltShiftTakePicWidth = 1024;// 移轴捕捉图片宽
	private int TiltShiftTakePicHeight = 768;// 移轴捕捉图片高
	private int PictureWidth = 2048;//摄像头输出照片宽,高
	private int PictureHeight = 1536;
	private int PrevWidth = 320; //摄像头预览图片宽
	private int PrevHeight = 240;
	private int PicViewWidth = 320; //效果图的实际显示尺寸
	private int PicViewHeight = 320;
	private int PicViewLeft = 0; //存储实际图片显示的区域
	private int PicViewTop = 0;
	private float mLastSensorX = 0;
	private float mLastSensorY = 0;
	private float mLastSensorZ = 0; // 传感器状态
	private int mZoomPercent = 0; // 预览放大倍率
	private Camera mCamera = null;
	private LocationManager mGpsMrg = null; 
	private int mFunnyIndex;
	private String mFunnyParam;
	private String mFunnyName;
	private DynamicPropertyDialog dlgWhiteBlance = null;
	private DynamicPropertyDialog dlgCameraFilter = null;
	private PropertyDialog dlgNight = null;
	private DynamicPropertyDialog dlgFlash = null;
	private DynamicPropertyDialog dlgFocusMode = null;
	private PropertyDialog dlgFocus = null;
	private PropertyDialog dlgTimerCap = null;
	private PropertyDialog dlgSelEffect = null;
	private PropertyDialog dlgSelFunny = null;
	private PropertyDialog dlgComposition = null;
	TiltShiftDialog dlgTiltShiftOption = null;
	DeNoiseDialog dlgDeNoiseOption = null;
	GAdDialog dlgAD = null;
	private String mCameraFlatten = ""; // 相机参数
	private int mCameraMode; // 摄影模式 0=特效，1=场景，2=无厘头，3=自拍，4=普通，5=移轴
	private ImageView imgPrevView;
	private Button btnSavePicture;
	public GSceneTemplate mSceneTemp;
	private RelativeLayout layoutImageView;
	private RelativeLayout layoutTaked;
	private int mPrevFocusStep;
	private ProgressBar prgBar;
	private byte[] mTakedData; //相机可直接输出jpeg数据
	private int TakePicDirect;
	private Uri mCaptureIntentUri;
	private Context mContext;
	private int mCurrFocusMode;
	private CustomView mCustomView;
	private TopView mTopView;
	private boolean mIsPausePreview;
	private boolean mSetting_chk_autosave;
	private boolean mSetting_chk_normal_autosave;
	private boolean mSetting_chk_open_take_sound;
	private double mTakeLatitude;
	private double mTakeLongitude;
	private String mTiltShiftParam;
	private Timer mTimerCap = new Timer(); // 延迟捕捉用的计时器
	private Bitmap mPrevBmp = null;
	private int mLastRandomValue = 100; //上次抽奖的值
	private ImgProcessThread mAutoSaveThread = null; //自动保存线程,为null表示未在自动保存
	private boolean mAppIsPause = false;
	private boolean mAppInitOK = false;
	private boolean mNeedRestartCamera = false;
	/**
	 * Created while the activity is built, so messages run on the UI thread; worker threads and
	 * the capture timer report here by message code.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

				case 1: // 延迟计时的显示

					if(!mIsDelayTaking)
						mTopView.mTakeTipString = "";
					else
						mTopView.mTakeTipString = getString(R.string.timer_count_down) + Integer.toString(msg.arg1);
					mTopView.invalidate();
					break;

				case 2: // 延迟拍摄计时结束
					// In auto-focus mode the shot goes through the auto-focus callback on this
					// activity; otherwise it is taken at once.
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
					
					
				case 3: // 效果图
				{
					mAppStatus = MyAppStatus.emstShowEffectImage;
					prgBar.setVisibility(View.INVISIBLE);
					int[] myData;
					myData = (int[]) msg.obj;
					// myData must hold at least PicViewWidth * PicViewHeight pixels, e.g. 320 *
					// 320 = 102400 ints, or the bitmap cannot be built.
					mPrevBmp = Bitmap.createBitmap(myData, PicViewWidth,
							PicViewHeight, Bitmap.Config.RGB_565);
					imgPrevView.setImageBitmap(mPrevBmp);
					layoutImageView.setVisibility(View.VISIBLE);
					msg.obj = null;myData = null;myData=null;System.gc();
					layoutTaked.setVisibility(View.VISIBLE);
					switch(mCameraMode)
					{
						case emCamModeEffect: //炫彩暖屋
							// mEffectName must already match the effect used for this shot, which
							// the random pick before the worker starts ensures.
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
					if(mSetting_chk_autosave)
						StartAutoSaveThread();
				}
					break;
					

				case 4: // 场景预览合成图
					mCustomView.mImgData = mSceneTemp.mScenePrevBlendData;
					mCustomView.mWidth = mSceneTemp.mPrevWidth;
					mCustomView.mHeight = mSceneTemp.mPrevHeight;
					mCustomView.invalidate();
					mCustomView.mCanDraw = true;
					msg.obj = null;
					break;
					
					
				case 5:  //场景效果图
				{
					mAppStatus = MyAppStatus.emstShowEffectImage;
					prgBar.setVisibility(View.INVISIBLE);
					int[] myData;
					myData = (int[]) msg.obj;
					// The scene worker must produce an image of mMidWidth by mMidHeight, the size
					// requested when it was started.
					mPrevBmp = Bitmap.createBitmap(myData, mSceneTemp.mMidWidth,
							mSceneTemp.mMidHeight, Bitmap.Config.RGB_565);
					imgPrevView.setImageBitmap(mPrevBmp);
					layoutImageView.setVisibility(View.VISIBLE);
					msg.obj = null;
					myData = null;
					myData = null;
					System.gc();
					mTopView.mPrevTipString = mCameraTypeName; 
					mTopView.invalidate();
					layoutTaked.setVisibility(View.VISIBLE);
					if(mSetting_chk_autosave)
						StartAutoSaveThread();
				}
					break;
				
				case 6: // 返回file/return file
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
							float scale = (float) (512.0 / (intentBmp.getWidth() * 1.0));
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
					// Every path sets a result first, so the caller always gets OK or CANCELED
					// before the activity closes.
					finish();
				}
					break;

				case 7: //剩余自动保存的计数
					// Counts arriving after auto-save has finished or been cleared are ignored.
					if (mAutoSaveThread != null)
					{
						mTopView.mTakeTipString = Integer.toString(msg.arg1);
						if (msg.arg1 == 0)
						{
							mTopView.mTakeTipString = "";
							ShowTip(R.string.tips_AutoSaved);
							// Cleared before the click so that later countdown messages no longer
							// act.
							mAutoSaveThread = null;
							btnSavePicture.performClick();
						}
						mTopView.invalidate();
					}
					break;

				case 8: //GPS建立
					ShowTipLong(R.string.tips_GpsIsOpen);
					mTopView.invalidate();
					break;
					
				case 9: //图片保存线程结束
					mSaveingCount--;
					break;
					
				// Init, resume and the ad start run in this order; mAppInitOK becomes true only
				// after all three return.
				case 10: //应用初始化
					InitApp();
					DoResume();
					StartAD();
					mAppInitOK = true;
					break;
					
				case 11: //启动预览
					startPreview();
					break;
					
				default:
					break;
			}
			// Every message refreshes the top view, even for codes that need no redraw.
			mTopView.invalidate();
			super.handleMessage(msg);
		}
	};

	public GPhotoMain()
	{
	}

	/**
	 * Static, so this state is shared by every instance of the activity in the process, not reset
	 * per instance.
	 */
	private static MyAppStatus mAppStatus;
	
	/**
	 * Incremented when a background save starts and decremented by message 9 when it ends; each
	 * start must be paired with exactly one message 9.
	 */
	private static int mSaveingCount = 0;
	// 拍照JPEG数据回调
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
				// With the shutter sound setting off, the ringer mode kept in mOldRingMode is
				// restored here; failures are swallowed so image processing still runs.
				if(!mSetting_chk_open_take_sound)
					mAudioManager.setRingerMode(mOldRingMode);;
			}
			catch (Exception ex)
			{
			}

			try
			{
				// 显示效果小图,效果替换
				mPrevFocusStep = 0;
				Log_i(TAG, "mCameraMode:" + mCameraMode);
				// The JPEG is kept for the later save in every branch except normal auto-save,
				// which hands it straight to the saving thread.
				mTakedData=_data;
				if (mCameraMode == emCamModeNormal)
				{
					// Without auto-save, normal mode only builds a preview thumbnail with an empty
					// effect parameter.
					if(!mSetting_chk_normal_autosave)
					{
						prgBar.setVisibility(View.VISIBLE);
						ImgProcessThread myImgProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
						myImgProcessThread.SetMakeThumEffectPicAction(PicViewWidth, PicViewHeight, "");
						myImgProcessThread.start();
					}
					else
					{
						// Counted before the thread starts; message 9 from the thread brings the
						// count back down.
						mSaveingCount++;
						String FileNameString = GetSavePicFileName(false);
						String strParam = "savefile=" + FileNameString;
						ImgProcessThread myProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
						myProcessThread.SetMakeEffectPicAction(strParam,FileNameString, TakePicDirect, mTakeLongitude,mTakeLatitude);
						myProcessThread.start();
						// Preview restarts at once, so the next shot can be taken while this one
						// is still being saved.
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
					if(mIsRandomEffect)
						SetRandomEffect();
					ImgProcessThread myImgProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
					myImgProcessThread.SetMakeThumEffectPicAction(PicViewWidth, PicViewHeight, mEffectParam);
					myImgProcessThread.start();
				}
				else if (mCameraMode == emCamModeTiltShift) //移轴模式
				{
					prgBar.setVisibility(View.VISIBLE);
					// Tilt-shift parameters are rebuilt for every shot before the worker reads
					// mTiltShiftParam.
					MakeTiltShiftParam();
					ImgProcessThread myImgProcessThread = new ImgProcessThread(mContext, mHandler, mTakedData);
					myImgProcessThread.SetMakeThumEffectPicAction(PicViewWidth, PicViewHeight, mTiltShiftParam);
					myImgProcessThread.start();
				}
				else if (mCameraMode == emCamModeFunny)
				{
					// The ghost effect needs its parameter built per shot; other funny effects use
					// mFunnyParam as already set.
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
					// Scene output uses the template's mid size, which message 5 relies on to
					// build its bitmap.
					myImgProcessThread.SetMakeScenePicAction(mSceneTemp.mMidWidth,mSceneTemp.mMidHeight, mSceneTemp.mTemplateParam, null);
					myImgProcessThread.start();
				}
				mTopView.invalidate();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "pictureCallbackJpeg Exception:" + ex.toString());
				// On any failure the preview and layout come back and TakingPicture is cleared, so
				// the user can shoot again.
				mCamera.startPreview();
				JoinPrevLayout();
				TakingPicture = false;				
			}
		}
	};

}
