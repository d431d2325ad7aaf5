package mineRio.Android.GPhoto;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.location.LocationListener;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera activity that switches between shooting modes and controls focus, timed capture and touch
 * gestures on the preview.
 */
public class GPhotoMain extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback,
		SensorListener, Camera.ErrorCallback, GestureDetector.OnGestureListener, LocationListener {

	/**** 公共变量 ****/
	
	private CameraParamExt mCameraParamExt;

	private String mCurrParamFilter;
	private boolean TakingPicture;	// 正在拍照
	private boolean mIsFocusing;
	
	private boolean mAppIsPause;
	private boolean mIsPausePreview;
	private boolean mIsDelayTaking;
	private boolean mNeedRestartCamera;
	
	private Handler mHandler;
	private Camera mCamera;	

	private Timer mTimerCap;
	private int mCurrCapTimeCount, mCapDelayTime;
	private int mPrevFocusStep;
	
	private String mCameraTypeName;

	private int mCameraMode; // 拍照模式
	// 变量
	private int mCurrFocusMode;
	// 相机参数
	private int NormalTakePictWidth;
	private int NormalTakePictHeight;
	private int PictureWidth;	// 拍照大小
	private int PictureHeight;
	private int PicViewWidth;	// 浏览大小
	private int PicViewHeight;
	
	private GestureDetector mGestureDetector; // 手势检测
	// 声音
	private SoundPool mSoundPlayer;
	private int mSoundIdnex;	// 对焦音效.
	
	// For Screen
	private int mScreenWidth;
	private int mScreenHeight;
	// For Files
	private String mSaveFilePath;

	
	/**************************************** 滤镜、特效 ****************************************/
	private boolean mIsRandomEffect;
	private String mEffectName;
	private int mFunnyIndex;
	private String mFunnyName;
	/**************************************** 场景 ****************************************/
	private String mSceneTemplateFile;
	private String mSceneTemplateParam;
	public GSceneTemplate mSceneTemp;
	// 设置参数
	private int mSetting_TilfShiftDirect;
	private int mSetting_TilfShiftSizeBL, mLastTiltShiftSizeBL;
	private int mSetting_TilfShiftPosBL, mLastTiltShiftPosBL;

	/**************************************** 控件 ****************************************/

	private CustomView mCustomView;	// 拍照结果显示
	private TopView mTopView;

	private RelativeLayout layoutImageView;	// 拍照结果显示、背景等
	private RelativeLayout layoutTaked;		// 浏览大图

	private LinearLayout layoutGobalMenu;

	private LinearLayout layoutPrivateMenu;

	private Button btnGobalMenu;

	private Button btnCamMode;

	private Button btnTakePicture;

	private Button btnPrivate01;

	private Button btnPrivate02;

	private Button btnPrivate03;

	private SeekBar mZoomSeekBar;

	/**************************************** 设置 ****************************************/
	private boolean mSetting_chk_use_stability;	// 启用防抖动
	private boolean mSetting_chk_use_touchtake;	// 单击拍照
	private boolean mSetting_chk_open_take_sound;	// 拍照声音

	/*************************************************************************************************************/
	private String getStringFromArray(int textArrayResId, int index) {
		ArrayAdapter<CharSequence> arrayAdpValues = null;
		String strItem = "";

		// Any failure, such as a bad resource id or index, returns an empty string.
		try {
			arrayAdpValues = ArrayAdapter.createFromResource(this, textArrayResId, android.R.layout.simple_list_item_1);
			strItem = (String) arrayAdpValues.getItem(index);
		}
		catch (Exception ep) {
		}
		return strItem;
	}

	private int getCountFromArray(int textArrayResId) {
		ArrayAdapter<CharSequence> arrayAdpValues = null;
		int iCount = 0;

		// Any failure returns a count of 0.
		try {
			arrayAdpValues = ArrayAdapter.createFromResource(this, textArrayResId, android.R.layout.simple_list_item_1);
			iCount = arrayAdpValues.getCount();
		}
		catch (Exception ep) {
		}
		return iCount;
	}

	private String GetSavePicFileName(boolean IsShare) {
		String FileNameString = null;

		// Returns null when no save path is set.
		if (mSaveFilePath != null) {
			// File names have one-second resolution, so two saves in the same second share a name.
			// mSaveFilePath is joined directly and must end with a separator.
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
		String myPrevTip = null;
		// Only mode 4 sends its own camera effect; all other modes reset it to "none".
		String myParamFilter = "none";

		getPictureSize();
		PictureWidth = NormalTakePictWidth;
		PictureHeight = NormalTakePictHeight;
		
		// 切换模式时将暂停预览线程.
		mIsPausePreview = true;
		// 切换模式时将释放显示缓冲.
		mCustomView.mImgData = null;
		// 综合滤镜方式
		if (mCameraMode == 0) {
			mCameraTypeName = getString(R.string.camode_Effect);
			if (mIsRandomEffect == false) {
				myPrevTip = mEffectName;
			}
			else {
				myPrevTip = getStringFromArray(R.array.effect_title, 0);
			}
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.VISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		// 倾斜移轴模式
		if (mCameraMode == 5) {
			mCameraTypeName = getString(R.string.camode_TiltShift);
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.VISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		else if (mCameraMode == 1) {
			mSceneTemp.LoadTemplate(mSceneTemplateFile, mSceneTemplateParam);
			mCameraTypeName = getString(R.string.camode_Scene);
			// 重新显示缓冲区视图.
			mCustomView.setVisibility(View.VISIBLE);
			// Scene mode is the only mode that receives preview frames here.
			mCamera.setPreviewCallback(this);

			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.INVISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		else if (mCameraMode == 2) {
			mCameraTypeName = getString(R.string.camode_Funny);
			myPrevTip = mFunnyName;
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.INVISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		else if (mCameraMode == 3) {
			mCameraTypeName = getString(R.string.camode_Self);
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.VISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
		}
		else if (mCameraMode == 4) {
			mCameraTypeName = getString(R.string.camode_Normal);
			mCamera.setPreviewCallback(null);
			mCustomView.setVisibility(View.INVISIBLE);
			btnPrivate01.setVisibility(View.VISIBLE);
			btnPrivate02.setVisibility(View.VISIBLE);
			btnPrivate03.setVisibility(View.INVISIBLE);
			myParamFilter = mCurrParamFilter;
		}
		// Preview is stopped before the effect parameter changes and restarted afterwards, and the
		// effect is set only when CheckSupportedEffect accepts it.
		mCamera.stopPreview();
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
		// In mode 2 with mFunnyIndex 5 the tip text is cleared.
		if (mCameraMode == 2 && mFunnyIndex == 5) {
			this.mTopView.mPrevTipString = "";
		}
		this.mTopView.invalidate();
		System.gc();
		mIsPausePreview = false;
	}
	
	
	
	private void ClickTakePicture() {
		if (mAppIsPause == false && TakingPicture == false) {
			switch (mCameraMode) {
			case 1:
				// Scene mode shoots only after its template has loaded.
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
	
	private void ClickTakeFocus() {
		// Ignored while a picture is being taken or a focus is already running.
		if (TakingPicture == false && mIsFocusing == false) {
			mIsPausePreview = true;
			mIsFocusing = true;
			mTopView.mTakeTipString = getString(R.string.nowisfocusing);
			mTopView.invalidate();
			mCamera.autoFocus(this);
		}
	}
	
	protected void TakePicture() {
		if (TakingPicture == false) {
			// Mode 0 focuses first and shoots from onAutoFocus; TakingPicture is set before
			// autoFocus so repeated presses are ignored until the callback.
			if (mCurrFocusMode == 0) {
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
			else if(mCurrFocusMode == 2){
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

	private void DoDelayTakePic() {
		// Only one countdown timer runs at a time; a second call while counting is ignored.
		if (mIsDelayTaking == false) {
			mIsDelayTaking = true;
			mCurrCapTimeCount = mCapDelayTime;

			TimerTask myTask = new TimerTask() {
				// Fires at once and then every 1000 ms, so with mCapDelayTime 3 the countdown
				// messages (what 1) carry 3, 2 and 1 and the take message (what 2) goes out on the
				// fourth tick, about 3 seconds in.
				@Override
				public void run() {
					Message myMsg = null;
					if (mCurrCapTimeCount >= 0) {
						if (mCurrCapTimeCount == 0) {
							// 执行拍照
							myMsg = new Message();
							myMsg.what = 2;
							mHandler.sendMessage(myMsg);
							mIsDelayTaking = false;
							cancel();
						}
						else {
							// 显示倒计时
							myMsg = new Message();
							myMsg.arg1 = mCurrCapTimeCount;
							myMsg.what = 1;
							myMsg.arg1 = mCurrCapTimeCount;
							mHandler.sendMessage(myMsg);
							// 检测是否已取消.
							if (mIsDelayTaking == false) {
								cancel();
							}
						}
					}
					// Still runs on the tick that cancels, so the count can drop below zero; the
					// check above keeps those values from being sent.
					mCurrCapTimeCount--;// 递减.
				}
			};// end TimeTask
			mTimerCap.schedule(myTask, 0, 1000);
		}// end if.
	}// end DoDelayTakePic.

	
	/**************************************** 自动对焦 ****************************************/
	// 自动对焦监听器
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Log_i("GPhoto", "OnAutoFocus:" + success);

		if (success == true) {
			if (mSetting_chk_open_take_sound == true) {
				mSoundPlayer.play(mSoundIdnex, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
		mIsFocusing = false;
		mNeedRestartCamera = true;
		// The focus marker returns to the screen centre after every focus result.
		this.mTopView.mFocusX = mScreenWidth / 2;
		this.mTopView.mFocusY = mScreenHeight / 2;

		if (mCurrFocusMode == 0) {
			this.mTopView.mTakeTipString = "";
			this.mTopView.invalidate();
			if (TakingPicture == true && success == true) {
				// With a countdown set, the stability path is skipped and the picture is taken
				// straight away.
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
			// Clearing these after a failed focus lets the next tap start a fresh attempt.
			if (success == false) {
				TakingPicture = false;
				mIsPausePreview = false;
			}
		}
		else if (mCurrFocusMode == 2) {
			// Two-step mode: the first press only focuses; a press after success (step 2) shoots;
			// a failure sends the next press back to focusing.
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
		int iAction = event.getAction();
		boolean returnValue;

		// Outside preview, pressing and holding hides one result layer so the one below shows, and
		// releasing shows it again.
		if (IsPreviewState() == true) {
			returnValue = mGestureDetector.onTouchEvent(event);
		}
		else {
			switch(mCameraMode) {
			case 0:
			case 5:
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
			case 1:
			case 2:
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

	@Override
	public boolean onDown(MotionEvent e) {
		// Baseline for onScroll, which measures from the gesture start and not from the previous
		// scroll event.
		mLastTiltShiftSizeBL = mSetting_TilfShiftSizeBL;
		mLastTiltShiftPosBL = mSetting_TilfShiftPosBL;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Long press toggles the paused state in every mode except tilt-shift.
		if (mCameraMode != 5) {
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
				msg.what = 11;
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

				// While paused the preview stays stopped and ClickTakePicture does nothing;
				// resuming asks mHandler (message 11) to restart it.
				mCamera.stopPreview();
				mAppIsPause = true;
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		int iLastXY = 0;
		int dxy = 0;
		int iLastSize = 0;
		int dxSize = 0;
		// 判断模式
		switch(mCameraMode) {
		case 5:
			switch(mSetting_TilfShiftDirect){
			case 0:
				// 获取viewpoint。
				iLastXY = (mLastTiltShiftPosBL * PicViewHeight) / 100;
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
				// A fifth of the horizontal drag is a percent of the view height: a 100 px drag
				// gives 20, and 20% of 400 px is 80 px.
				dxy = (int) (e2.getX() - e1.getX()) / 5;
				dxSize = (int) ((PicViewHeight * dxy) / 100);
				iLastSize = iLastSize + dxSize;

				// The band never gets narrower than 20 px or wider than the view; integer division
				// truncates the stored percentage.
				if (iLastSize < 20) {
					iLastSize = 20;
				}
				else if (iLastSize > PicViewHeight) {
					iLastSize = PicViewHeight;
				}
				mSetting_TilfShiftSizeBL = (iLastSize * 100) / PicViewHeight;
				mTopView.invalidate();				
				break;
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
				// In this direction dragging up widens the band.
				dxy = (int) (e1.getY() - e2.getY()) / 5;
				dxSize = (int) ((PicViewWidth * dxy) / 100);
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

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mAppIsPause == false) {
			this.mTopView.mFocusX = (int) e.getX();
			this.mTopView.mFocusY = (int) e.getY();
			if (mSetting_chk_use_touchtake == true) {
				ClickTakePicture();
			}
			else {
				// Without touch-to-take, a tap focuses only in focus mode 3; the tap point is
				// stored as the focus marker either way.
				if (mCurrFocusMode == 3) {
					ClickTakeFocus();
				}
			}
		}
		return false;
	}
}
