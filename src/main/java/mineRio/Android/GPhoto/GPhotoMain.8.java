package mineRio.Android.GPhoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GPhotoMain extends Activity implements
		SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback,
		SensorListener, Camera.ErrorCallback, GestureDetector.OnGestureListener, LocationListener {

	private SurfaceView mPreview;
	private SurfaceHolder mHolder;
	private SeekBar mZoomSeekBar;
	private CameraParamExt mCameraParamExt;
	private Context mContext;

	private int mCameraMode;
	private String mCameraTypeName;

	private String mFunnyName;
	private LinearLayout layoutGobalMenu;
	private LinearLayout layoutPrivateMenu;
	private RelativeLayout layoutTaked;
	private RelativeLayout layoutImageView;
	private Button btnGobalMenu;
	private Button btnCamMode;
	private Button btnTakePicture;

	private int TakePicDirect;
	private boolean TakingPicture;
	

	private Bitmap mPrevBmp;

	private AudioManager mAudioManager;
    
	private int mSetting_list_photosize_Index;
	private int mSetting_list_tiltshiftpicsize_Index;
	private boolean mSetting_chk_anti_banding;
	private boolean mSetting_chk_open_take_sound;
		 
	private TopView mTopView;
	private CustomView mCustomView;
	private boolean mIsPausePreview;
	private int mFunnyIndex;
	private boolean mStartStabilityTake;
	private boolean mNeedRestartCamera;
	
	public GSceneTemplate mSceneTemp;
	
	private boolean mIsRandomEffect;
	private String mEffectParam;
	private String mEffectName;
	
	private int mScreenDirect;
	private String mSharePicName;
	
	private double mCurrLatitude;
	private double mCurrLongitude;
	private double mTakeLatitude;
	private double mTakeLongitude;

	private String mCurrParamFlash;
	private String mCurrParamFocusMethod;
	private String mCurrParamIso;
	private String mCurrParamMeter;
	private String mCurrParamNight;
	private String mCurrParamWhiteBlance;

	private Camera mCamera;
	private String mCameraFlatten;
	private Camera.PictureCallback pictureCallbackJpeg;

	private int NormalTakePictWidth;
	private int NormalTakePictHeight;
	private int TiltShiftTakePicWidth;
	private int TiltShiftTakePicHeight;	
	private int PictureWidth;
	private int PictureHeight;
	private int PrevWidth;
	private int PrevHeight;
	private int PicViewWidth;
	private int PicViewHeight;
	private int PicViewLeft;
	private int PicViewTop;
	 
	private int mSetting_TilfShiftDirect;
	private int mSetting_TilfShiftSizeBL;
	private int mSetting_TilfShiftPosBL;
	private int mSetting_TilfShiftAlphaIdx;
	private int mSetting_TilfShiftStepValue;
	private int mSetting_TilfShiftBlurType;
	private int mSetting_TilfShiftColorIdx;
	private String mTiltShiftParam;
	
	private enum MyAppStatus 
	{  
		emstPreview,
		emstTakingPic,  
		emstShowEffectImage 
	}  
	/**
	 * Static, so the state is shared by every instance of this activity.
	 */
	private static MyAppStatus mAppStatus;
	
    private int mLastRandomValue;     
	private Handler mHandler;
	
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
		case 0:
		
			if (!mIsRandomEffect)
				mTopView.mPrevTipString += "[" + mEffectName + "]";
			else
				mTopView.mPrevTipString += "["
						+ getStringFromArray(R.array.effect_title, 0) + "]";
			break;
		case 2:
			// Funny index 5 clears the tip entirely instead of appending a name.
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
			
			// The flattened parameter string is lower-cased before it is stored and logged.
			mCameraFlatten = pm.flatten().toLowerCase();
			
			// Failure to write the debug dump is ignored and does not stop camera setup.
			try{
	        	OutputStream out = new FileOutputStream("/sdcard/c360_debug.txt");
	    		out.write(mCameraFlatten.getBytes());
	    		out.flush();
	    		out.close();
	    	}catch(Exception e)
	    	{	    		
	    	}
			
			Log_i("GPhoto", mCameraFlatten);
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException exception) {
			mCamera.release();
			mCamera = null;
		}
		
		
	}
	    
	private void getPictureSize() {
		
		// An index outside 0..size-1 is reset to -1 so the fallback below picks a default.
		if (mSetting_list_photosize_Index < 0 ) 
			mSetting_list_photosize_Index = -1;
		else if (mSetting_list_photosize_Index > mCameraParamExt.mPicSizeList.size() - 1)
			mSetting_list_photosize_Index = -1;
		
		// With no valid saved index, this scans from the end of the list and takes the first size
		// under 2,000,000 pixels. If none qualifies, idx stays 0.
		if (mSetting_list_photosize_Index == -1) {
			
			// from the end of the list, take the first size under 2,000,000 pixels
			int iCount = mCameraParamExt.mPicSizeList.size();
			int idx = 0;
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
		
		if (mSetting_list_tiltshiftpicsize_Index == -1)
		{
			int iCount = mCameraParamExt.mPicSizeList.size();
			int idx = 0;
			for(int i = iCount -1; i >=0; i--)
			{
				Point pt = mCameraParamExt.mPicSizeList.get(i);
				int iSize = pt.x * pt.y;
				// Tilt-shift shots use a smaller ceiling of 800,000 pixels, with the same scan and
				// the same fallback to index 0.
				if (iSize < 800000)
				{
					idx = i;
					break;
				}				
			}
			
			mSetting_list_tiltshiftpicsize_Index = idx;
		}
		
		// Both indexes are valid here, but only if the size list is non-empty. An empty list
		// leaves index 0, which get() rejects.
		Point size = mCameraParamExt.mPicSizeList.get(mSetting_list_photosize_Index);
		
		NormalTakePictWidth = size.x;
		NormalTakePictHeight = size.y;
		
		Point size1 = mCameraParamExt.mPicSizeList.get(mSetting_list_tiltshiftpicsize_Index);
		TiltShiftTakePicWidth = size1.x;
		TiltShiftTakePicHeight = size1.y;
				
		// In mode 5 the view and preview are sized from the tilt-shift picture, not the normal
		// one.
		switch (mCameraMode) {
		case 5:						
			NormalTakePictWidth = TiltShiftTakePicWidth;
			NormalTakePictHeight = TiltShiftTakePicHeight;
			break;
		}
		DisplayMetrics dm=new DisplayMetrics(); 
		dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
		
		int ScreenW = dm.widthPixels;
		int ScreenH = dm.heightPixels;
					
		// Cross-multiplying compares the picture and screen aspect ratios without division. For
		// 2048x1536 on 800x480, 983040 < 1228800, so the picture is height-bound: 480 high,
		// 480*2048/1536 = 640 wide, left = (800-640)/2 = 80.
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
		mPreview.setLayoutParams(lpParam);		
		Log_i("GPhoto", "PicView Size:"+PicViewWidth+"x"+PicViewHeight );
		
		
		
		try {
			// Maps the picture ratio to a fixed preview size: 4:3 (1.33) gives 320x240, 3:2 (1.5)
			// gives 480x320 and 16:9 (1.78) gives 848x480.
			double PicBL = NormalTakePictWidth * 1.0 / (NormalTakePictHeight * 1.0);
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

	private void releaseCamera() {
		// Preview is stopped before release. mCamera is null afterwards, so it must be reopened
		// before further use.
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	private void setCameraParam(String Key, String Value) {
		// An empty value is ignored. Preview is stopped around setParameters, and any failure is
		// reported in a dialog instead of being thrown.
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

	private void resetCameraSettings() {
		Camera.Parameters parameters = mCamera.getParameters();

		if (mCameraParamExt.mSupportMeter)
			parameters.set(mCameraParamExt.mMeterKey, mCurrParamMeter);
		if (mCameraParamExt.mSupportISO)
			parameters.set(mCameraParamExt.mISOKey, mCurrParamIso);
		if (mCameraParamExt.mSupportdFocusMode)
			parameters.set(mCameraParamExt.mFocusKey, mCurrParamFocusMethod);

		if (mCameraParamExt.CheckSupportedWhiteBalance(mCurrParamWhiteBlance))
			parameters.set("whitebalance", mCurrParamWhiteBlance);

		if (mCameraParamExt.CheckSupportedFlash(mCurrParamFlash))
			parameters.set(mCameraParamExt.mFlashkey, mCurrParamFlash);

		if(parameters.get("nightshot-mode") != null )
			parameters.set("nightshot-mode", mCurrParamNight);
		
		if (mSetting_chk_anti_banding)
		{
			if (mCameraParamExt.CheckSupportedAntibanding("auto"))
				parameters.set("antibanding", "auto");
		}
		else
		{
			if (mCameraParamExt.CheckSupportedAntibanding("off"))
				parameters.set("antibanding", "off");
		}

		// The preview size is applied in its own setParameters call first. A rejected picture size
		// below then only logs, and the preview and other settings stay applied.
		parameters.setPreviewSize(PrevWidth, PrevHeight);
		mCamera.setParameters(parameters);

		// Parameters are re-read so the picture size is set on what the camera accepted.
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
			
			// Orientation and location are copied at shutter time, so location updates arriving
			// before the JPEG callback do not change what this shot records.
			TakePicDirect = mScreenDirect;
			
			mTakeLatitude = mCurrLatitude;
			mTakeLongitude = mCurrLongitude;
			
			mSharePicName = GetSavePicFileName(true);
			
			
			// Silences the ringer for the shutter when the take sound is off. This method never
			// restores the ringer mode.
			if (!mSetting_chk_open_take_sound) 
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);			
			Log_i("GPhoto", "Call TakePicture");
			mCamera.takePicture(null, null, pictureCallbackJpeg);			
						
		} catch (Exception e) {			
			Log.e("GPhoto", "pictureCallbackJpeg Exception:" + e.toString());
			mCamera.startPreview();
			JoinPrevLayout();
			TakingPicture = false;
		}

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// in camera mode 1 the preview frame is blended with the loaded scene template
		if (mCameraMode == 1) {	
			// mCanDraw is cleared before the thread starts, so at most one blend runs at a time.
			// Frames that arrive until it is set again are dropped, as are frames while preview is
			// paused.
			if (!mIsPausePreview && mSceneTemp.mIsLoaded && mCustomView.mCanDraw) {
				mCustomView.mCanDraw = false;
				ImgProcessThread myProcessThread = new ImgProcessThread(mContext, mHandler, data);
				myProcessThread.SetMakeScenePrevPicAction( mSceneTemp.mScenePrevBlendData, PrevWidth, PrevHeight, mSceneTemp.mTemplateParam);
				myProcessThread.start();								
			}
		}
		
	}   
	
	protected void HideAllControlView() {
		btnCamMode.setVisibility(View.INVISIBLE);
		btnTakePicture.setVisibility(View.INVISIBLE);
		btnGobalMenu.setVisibility(View.INVISIBLE);
		layoutGobalMenu.setVisibility(View.INVISIBLE);
		layoutPrivateMenu.setVisibility(View.INVISIBLE);
		layoutTaked.setVisibility(View.INVISIBLE); 
		mZoomSeekBar.setVisibility(View.INVISIBLE);
	}

	private void SetRandomEffect()
	{
		int iCount = getCountFromArray(R.array.effect_values);
		
		// Picks an index in 1..iCount-1, never 0. Index 0 of effect_title is the title shown when
		// random mode is on. With iCount = 10, Math.random()*9 gives 0..8, plus 1 gives 1..9. A
		// repeat of the last value is redrawn once only, so a repeat can still occur.
		int iRandom = (int) (Math.random() * (iCount - 1)) + 1;
		if (iRandom == mLastRandomValue)
			iRandom = (int) (Math.random() * (iCount - 1)) + 1;
		mLastRandomValue = iRandom;
		
		mEffectParam = getStringFromArray(R.array.effect_values, iRandom);
		mEffectName = getStringFromArray(R.array.effect_title, iRandom);
		
		Log_i("GPhoto", "SetRandomEffect :" + mEffectParam);
	}
		
	
	private boolean CheckSDCard(){
		return Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED);
	}
	
	private boolean CheckSdcardSize(){
		boolean z = false;
		if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)){
        	try{
        		File path = Environment.getExternalStorageDirectory();
        		StatFs statFs = new StatFs(path.getPath());
        		long blocksize = statFs.getBlockSize();
        		long aviBlocks = statFs.getAvailableBlocks();
        		// Bytes become MiB by dividing by 1048576. At least 20 MiB must be free: for
        		// example, 5120 blocks of 4096 bytes is exactly 20. Any exception counts as not
        		// enough space.
        		long isize = blocksize * aviBlocks / 1048576;
        		Log_i("GPhoto", "sdcard size:"+isize);
        		z = isize >= 20;
        	}catch(Exception e){
        		z = false;
        	}
        }		
		return z;
	}
	private void ShowTip(int resID){
		 Toast.makeText(this, getString(resID), Toast.LENGTH_SHORT).show();
	}
	private void ShowTipLong(int resID){
		 Toast.makeText(this, getString(resID), Toast.LENGTH_LONG).show();
	}
	
	public boolean IsPreviewState() {
		return mAppStatus == MyAppStatus.emstPreview; 
	}


	@Override
	public void onError(int error, Camera camera) {
		Log.e("GPhoto", "Camera error:" + error);		
	}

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
	 * allInfo is in the flattened "key=v1,v2;key=..." form. The first entry whose text contains
	 * key= anywhere decides the result, and later entries are not checked. Values are compared
	 * exactly against the text after that entry's first '='.
	 */
	private boolean CheckCameraSpecParam(String allInfo, String strKey, String strParam)
	{
		String[] sourceStrArray = allInfo.split(";");
		for (int i = 0; i < sourceStrArray.length; i++) {
			String keyPrefix = strKey + "=";
			if (sourceStrArray[i].indexOf(keyPrefix) != -1)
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
	   
	private void MakeTiltShiftParam(){
		
		mTiltShiftParam = "effect=tiltshift;direct=" + Integer.toString(mSetting_TilfShiftDirect)
				+ ";centerbl=" + Integer.toString(mSetting_TilfShiftPosBL) 
				+ ";sizebl=" + Integer.toString(mSetting_TilfShiftSizeBL)
				+ ";tsblurlv=" + Integer.toString(mSetting_TilfShiftAlphaIdx)
				+ ";tstype=" + Integer.toString(mSetting_TilfShiftBlurType)
				+ ";tscolor=" + Integer.toString(mSetting_TilfShiftColorIdx)
				+ ";tsstep=" + Integer.toString(mSetting_TilfShiftStepValue+5);
	}

}
