/*
 * Runs one image or file job per thread off the UI thread and reports back through the caller's
 * Handler using GPhotoMain message codes. The caller builds it with a Handler and image bytes,
 * calls one Set action method (each overwrites mAction, so the last call wins), then starts it.
 * run() branches on mAction and reads the fields the setter filled, calls GPhotoJNI for native
 * effect or scene work, or writes files itself. Files it writes are announced to the media
 * scanner. Most branches then null the JNI object and the data.
 */
package mineRio.Android.GPhoto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImgProcessThread extends Thread {
	private String TAG = "GPhoto";
	private Context mContext;
	public enum EnumProcessAction
	{
		emActNone, emActSaveFile, emActMakeThumEffectImg, emActMakeEffectImg, 
		emActMakeScenePrevImg, emActMakeSceneImg, emActSaveBitmapFile, emActIntentResult,
		emActAutoSave,emActTakeWithDetectStability}
	private GPhotoJNI mGPhotoJNI;
	/**
	 * Input image bytes from the constructor; the thumbnail effect branch passes them as JPEG, and
	 * SaveFile writes them to disk unchanged.
	 */
	private byte[] mData = null;
	private int[] mPtrScenePrevImgData;
	Handler mHandler;
	private EnumProcessAction mAction;
	private String mSaveFileName;
	private String mParams;
	private int mWidth;
	private int mHeight;
	private int mSceneWidth;
	private int mSceneHeight;
	private Bitmap mBitmap = null;
	/**
	 * Only the value 1 matters: it adds EXIF orientation 6 (rotate 90° clockwise) in the effect
	 * branch.
	 */
	private int mDirect = 0;
	/**
	 * Zero means no position; the GPS tag is added only when both latitude and longitude are
	 * nonzero.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	/**
	 * Leaves the action at emActNone, so starting without a setter sleeps three seconds and then
	 * sends _MSG_MakeThumPic with no payload.
	 */
	public ImgProcessThread(Context context, Handler _Handler, byte[] _data)
	{
		mContext = context;
		mGPhotoJNI = new GPhotoJNI();
		this.mHandler = _Handler;
		mAction = EnumProcessAction.emActNone;
		
		this.mData = _data;
	}
	
	/**
	 * Drops the native wrapper and the image bytes; ClearAndFree also asks for a garbage
	 * collection.
	 */
	private void Clear()
	{
		mGPhotoJNI = null;
		mData = null;
	}
	
	private void ClearAndFree()
	{
		Clear();
		System.gc();
		Log.i(TAG, "Free GPhotoJNI");
	}
	
	/**
	 * The setters only store fields; call one before start(), because run() reads mAction once at
	 * entry.
	 */
	public void SetSavePicAction(String FileName)
	{
		mAction = EnumProcessAction.emActSaveFile;
		this.mSaveFileName = FileName;
	}
	
	public void SetSaveBitmapAction(Bitmap bmp, String FileName)
	{
		this.mBitmap = bmp;
		mAction = EnumProcessAction.emActSaveBitmapFile;
		mSaveFileName = FileName;
	}
	
	public void SetMakeThumEffectPicAction(int Width, int Height, String Params)
	{
		mWidth = Width;
		mHeight = Height;
		mParams = Params;
		mAction = EnumProcessAction.emActMakeThumEffectImg;
	}
	
	public void SetMakeEffectPicAction(String Params, String strSaveFileName, int Direct, double Longitude, double Latitude)
	{
		mParams = Params;
		mSaveFileName = strSaveFileName;
		mDirect = Direct;
		mLatitude = Latitude;
		mLongitude = Longitude;
		mAction = EnumProcessAction.emActMakeEffectImg;
	}
	
	public void SetMakeScenePrevPicAction(int[] PtrScenePrevImgData, int Width, int Height, String Params)
	{
		mWidth = Width;
		mHeight = Height;
		mParams = Params;
		mPtrScenePrevImgData = PtrScenePrevImgData;
		mAction = EnumProcessAction.emActMakeScenePrevImg;
	}

	public void SetMakeScenePicAction(int SceneWidth, int SceneHeight, String Params, String saveFileName)
	{
		mSceneWidth = SceneWidth;
		mSceneHeight = SceneHeight;
		mParams = Params;
		mSaveFileName = saveFileName;
		mAction = EnumProcessAction.emActMakeSceneImg;
	}
	
	public void SetIntentResultAction(String strFileName)
	{
		mSaveFileName = strFileName;
		mAction = EnumProcessAction.emActIntentResult;
	}
	
	public void SetAutoSaveAction()
	{
		mAction = EnumProcessAction.emActAutoSave;
	}
	
	public void TakeWithDetectStability()
	{
		mAction = EnumProcessAction.emActTakeWithDetectStability;
	}
	
	/**
	 * Sends a media scan broadcast for the saved file if it exists. For the effect action it also
	 * scans a companion file whose name is the save name minus its last four characters plus
	 * "_org.jpg", so "/p/a.jpg" gives "/p/a_org.jpg". This assumes a four-character extension.
	 */
	private void RegistPicToSystem()
	{
		if (mSaveFileName != null)
		{
			File myFile = new File(mSaveFileName);
			if (myFile.exists())
			{
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(mSaveFileName));
				intent.setData(uri);
				mContext.sendBroadcast(intent);					
			}
			
			if (mAction == EnumProcessAction.emActMakeEffectImg)
			{
				String myOrgFileName = mSaveFileName.substring( 0, mSaveFileName.length()-4);
				myOrgFileName += "_org.jpg";
				File myFileOrg = new File(myOrgFileName);
				if (myFileOrg.exists())
				{
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(new File(myOrgFileName));
					intent.setData(uri);
					mContext.sendBroadcast(intent);	
				}
			}
		}
	}
	
	@Override
	public void run()
	{
		Log.i(TAG, "Join Thread");
		if (mAction == EnumProcessAction.emActNone )
		{
			try{
				sleep(3000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}

			Message myMsg = new Message();
			myMsg.what = GPhotoMain._MSG_MakeThumPic;
			mHandler.sendMessage(myMsg);
			ClearAndFree();
		}
		else if (mAction == EnumProcessAction.emActSaveFile)
		{
			// When space is short, only a tip is shown; nothing is saved and the fields are not
			// cleared.
			if (CheckSdcardSize())
			{
				SaveFile();
				ClearAndFree();
			}
			else
			{
				ShowTip(R.string.tips_sdcardnosize);
			}
		}
		else if (mAction == EnumProcessAction.emActMakeThumEffectImg)
		{
			// The native call returns an int array, which reaches the Handler as msg.obj.
			int[] myData = mGPhotoJNI.MakeEffectThumImageFromJpeg(mData, mData.length, mWidth, mHeight, mParams);
			Message myMsg = new Message();
			myMsg.what = GPhotoMain._MSG_MakeThumPic;
			myMsg.obj = myData;
			mHandler.sendMessage(myMsg);
			ClearAndFree();
		}
		else if (mAction == EnumProcessAction.emActMakeEffectImg)
		{
			int imgLength = mData.length;
			// Step 1 returns an image id, or -1 on failure. The length is saved first because
			// mData is released right after, freeing memory before step 2.
			int imgID = mGPhotoJNI.MakeEffectImageStep1(mData, imgLength);
			mData = null;
			System.gc();
			if (imgID != -1)
			{
				JpegExifMaker jMaker = new JpegExifMaker();
				if (mDirect ==1)
				{
					jMaker.AddDirect(6);
				}
				if (mLatitude!=0 && mLongitude !=0)
				{
					jMaker.AddGpsInfo(mLatitude, mLongitude);
				}
				// The EXIF block built above goes to step 2 together with the id and the original
				// length.
				mGPhotoJNI.MakeEffectImageStep2(imgID, imgLength, mParams, jMaker.mData, jMaker.mData.length);
			}
			
			// _MSG_SaveCompleted is sent whenever a save name is set, even if step 1 returned -1.
			if (mSaveFileName != null)
			{
				Message myMsg = new Message();
				myMsg.what = GPhotoMain._MSG_SaveCompleted;
				mHandler.sendMessage(myMsg);
			}
			
			// Waits one second before the scan broadcast.
			try{
				sleep(1000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			RegistPicToSystem();
			ClearAndFree();

			
		}
		else if (mAction == EnumProcessAction.emActMakeScenePrevImg)
		{
			try
			{
				// Exceptions are logged and no message is sent. This branch calls Clear() only,
				// without requesting garbage collection.
				mGPhotoJNI.MakeScenePrevImage(mPtrScenePrevImgData, mData, mWidth, mHeight, mParams);
				Log.i(TAG, "MakeScenePrevImage ok");
				Message myMsg = new Message();
				myMsg.what = GPhotoMain._MSG_MakeScenePrevPic;
				mHandler.sendMessage(myMsg);
			}
			catch (Exception e)
			{
				Log.e(TAG, "emActMakeScenePrevImg:"+e.toString());
			}
			Clear();
		}
		else if (mAction == EnumProcessAction.emActMakeSceneImg)
		{
			// The native call also receives the save name. A null result skips _MSG_MakeScenePic,
			// but _MSG_SaveCompleted still follows whenever a name is set.
			int[] myData = mGPhotoJNI.MakeSceneImage(mData, mData.length, mSceneWidth, mSceneHeight, mParams, mSaveFileName);
			if (myData != null)
			{
				Log.i(TAG, "MakeSceneImage ok");
				Message myMsg = new Message();
				myMsg.what = GPhotoMain._MSG_MakeScenePic;
				myMsg.obj = myData;
				mHandler.sendMessage(myMsg);
			}
			if (mSaveFileName != null)
			{
				Message myMsg = new Message();
				myMsg.what = GPhotoMain._MSG_SaveCompleted;
				mHandler.sendMessage(myMsg);
			}
			RegistPicToSystem();
			ClearAndFree();
		}
		else if (mAction == EnumProcessAction.emActSaveBitmapFile)
		{
			File myFile = new File(mSaveFileName);
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(myFile));
				// JPEG quality 85. The bitmap reference is cleared only when the write succeeds.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos); 
				bos.flush();
				bos.close(); 
				mBitmap = null;
			} catch (Exception e) {
				Log.e(TAG, "Save Bitmap Error:"+e.toString());
				try { if (bos != null) bos.close(); } catch (IOException e1) { }
			}
			RegistPicToSystem();
			ClearAndFree();
		}
		else if (mAction == EnumProcessAction.emActIntentResult)
		{
			// Unlike the other branches, this one neither scans nor clears; the decoded bitmap is
			// handed over as msg.obj.
			File myFile = new File(mSaveFileName);
			// Polls every 500 ms until the file exists, is readable and decodes. It has no
			// timeout; an interrupt ends it.
			while (true)
			{
				try {
					sleep(500);
				} catch (InterruptedException e) {
					break;
				}
				if (myFile.exists())
				{
					if (myFile.canRead())
					{
						Bitmap intentBmp = BitmapFactory.decodeFile(mSaveFileName);
						if (intentBmp != null)
						{
							Log.i(TAG, "save intent file ok");
					        Message myMsg = new Message();
					        myMsg.what = GPhotoMain._MSG_MakeIntentResult;
					        myMsg.obj = intentBmp;
					        mHandler.sendMessage(myMsg);
							break;
						}
					}
				}
			}
		}
		else if (mAction == EnumProcessAction.emActAutoSave)
		{
			// Sends a countdown: i from 0 to 5 gives arg1 values 5, 4, 3, 2, 1, 0, which is six
			// messages about one second apart.
			for (int i=0; i<=5; i++)
			{
				Message myMsg = new Message();
				myMsg.what = GPhotoMain._MSG_AutoSavePicture;
				myMsg.arg1 = 5-i;
				mHandler.sendMessage(myMsg);
				try{
					sleep(1000);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (mAction == EnumProcessAction.emActTakeWithDetectStability)
		{
			// Sends the same countdown messages as the auto-save branch.
			for (int i=0; i<=5; i++)
			{
				Message myMsg = new Message();
				myMsg.what = GPhotoMain._MSG_AutoSavePicture;
				myMsg.arg1 = 5-i;
				mHandler.sendMessage(myMsg);
				try{
					sleep(1000);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		Log.i(TAG, "Leave Thread");
	}

	/**
	 * Writes the raw bytes as they are. A missing path or device shows the no-sdcard tip; any
	 * other I/O error shows the no-space tip.
	 */
	private void SaveFile()
	{
		FileOutputStream stream = null;
		try { 
			stream = new FileOutputStream(mSaveFileName);
			stream.write(mData);
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			ShowTip(R.string.tips_nosdcard);
		} catch (IOException e) {
			try { stream.close(); } catch (IOException e1) { }
			ShowTip(R.string.tips_sdcardnosize);
		}  
	}
	
	/**
	 * Returns true only if external storage is mounted and at least 5 MB is free.
	 */
	private boolean CheckSdcardSize()
	{
		boolean bRet = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(path.getPath());
			long blocksize = statFs.getBlockSize();
			long aviBlocks = statFs.getAvailableBlocks();
			// Both factors are long, so the product cannot overflow int. For example, 4096-byte
			// blocks × 2560 available = 10,485,760 bytes, which divides to 10 MB and passes the
			// check.
			long isize = blocksize*aviBlocks/(1024*1024);
			Log.i(TAG, "sdcard size:"+isize);
			if (isize >= 5)
			{
				bRet  = true;
			}
		}
		else
		{
			bRet = false;
		}
		return bRet;
	}
	
	private void ShowTip(final int resID)
	{
		// Toasts need a looper thread, so show it on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, mContext.getString(resID), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
