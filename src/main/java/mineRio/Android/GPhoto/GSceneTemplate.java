/*
 * Loads a scene template image on a background thread through the native library and records its
 * full, screen-fit and preview sizes. LoadTemplate stores the file name and parameters, clears
 * mIsLoaded, and starts a thread that runs setImageFromAssetFile and then sets the flag. Callers
 * wait on that volatile flag before reading the size fields or mScenePrevBlendData. If the named
 * file does not exist, a template bundled in the assets is copied to the app's data directory and
 * used with built-in parameters. finalize frees the native scene data.
 */
package mineRio.Android.GPhoto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GSceneTemplate {
	private final String TAG = "GPhoto";
	private Context mContext;
	private  GPhotoJNI mGPhotoJNI;
	public  int mOrgWidth;
	public  int mOrgHeight;
	public  int mMidWidth;
	public  int mMidHeight;
	public  int mPrevWidth;
	public  int mPrevHeight;
	
	private void Log_i(String TAG, String msg){
	}
	
	
	
	public  String mTemplateFile;
	public  String mTemplateParam;
	public  volatile boolean mIsLoaded;
	//预先处理好的混合数据，前景和背景图像都在此处混合好了
	public  int [] mScenePrevBlendData;
	/**
	 * Passed to SetSceneTemplateData as the size limit; the preview dimensions are read back from
	 * the native side afterwards.
	 */
	private final int MAXPrevWH = 300;
	
	private final String FDefaultTempFileNameInAsset = "test_template.png";
	private String FDefaultTempFileNameInSdCard = "/sdcard/camera360/template/test_template.png";
	private final String FDefaultTempParam ="type=0;cutscale=50:36;cutdirect=5;pos=128,41,635,152,548,431,139,347;effect=colorsketch";
	//创意背景的外层处理
	GSceneTemplate(Context context){
		this.mContext = context;
		mPrevWidth = 0;
		mPrevHeight = 0;
		mIsLoaded = false;
		mScenePrevBlendData = null;
		this.mGPhotoJNI = new GPhotoJNI();

		try {
			// The default template is copied into the app's data directory; the sdcard path is
			// used only when the package lookup fails.
			this.FDefaultTempFileNameInSdCard = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0).dataDir
					+ "/test_template.png";
		} catch (PackageManager.NameNotFoundException e) {
			this.FDefaultTempFileNameInSdCard = "/sdcard/camera360/template/test_template.png";
		}
	}
	@Override
	protected void finalize() throws Throwable {
		mGPhotoJNI.FreeSceneData();
		mGPhotoJNI = null;
		mScenePrevBlendData = null;
		super.finalize();
	}
	//使用异步线程加载
	public boolean LoadTemplate(String TempFileName, String Params){
		this.mIsLoaded = false;
		this.mTemplateFile = TempFileName;
		this.mTemplateParam = Params;

		//start action threads;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				setImageFromAssetFile();
				// Set even when loading fails, so the flag marks completion, not success.
				mIsLoaded = true;
			}
		}).start();
		return true;
	}
	
	
	/**
	 * The mid size is the template fitted to the screen but never enlarged. For example, a 400x300
	 * template on an 800x480 screen fits to 640x480, which is wider than 400, so it falls back to
	 * 400x300.
	 */
	private void SetSceneMidSize(){
		Rect rc = this.GetDrawRect(mOrgWidth, mOrgHeight);
		mMidWidth = rc.width();
		mMidHeight = rc.height();
		if(mMidWidth > mOrgWidth)
		{
			mMidWidth = mOrgWidth;
			mMidHeight = mOrgHeight;
		}
	}
	
    private Rect GetDrawRect(int bmpW, int bmpH){
    	Rect rcDst = new Rect();
    	DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
        
    	int ScreenW = dm.widthPixels;
    	int ScreenH = dm.heightPixels;
        
        int x1,x2,y1,y2;
        // Compares aspect ratios by cross-multiplying. If the image is relatively taller than the
        // screen, it fills the screen height and is centred horizontally; otherwise it fills the
        // width and is centred vertically. For 400x300 on 800x480, 192000 < 240000, so the result
        // spans x 80 to 720 and y 0 to 480.
        if(bmpW * ScreenH < bmpH * ScreenW)
        {
        	y1 = 0;
        	y2 = ScreenH;
        	int w = (ScreenH*bmpW)/bmpH;
        	x1 = (ScreenW - w)/2; //x居中
        	x2 = x1 + w;
        }
        else
        {
        	x1 = 0;
        	x2 = ScreenW;
        	int h = (ScreenW*bmpH)/bmpW;
        	y1 = (ScreenH - h)/2; //y居中
        	y2 = y1 + h;
        }
        rcDst.set(x1,y1,x2,y2);
		return rcDst;
    }
	
	private boolean setImageFromAssetFile(){
		try {
			File t = new File(mTemplateFile);
			
			if(!t.exists())
			{
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = mContext.getAssets().open(FDefaultTempFileNameInAsset);
					
					fos = new FileOutputStream(FDefaultTempFileNameInSdCard);
					// Copies the asset in 4096-byte chunks until read returns -1 at the end of the
					// stream.
					byte[]	buf = new byte[4096];
					int bytesRead;
					while((bytesRead = is.read(buf)) != -1) {
					  fos.write(buf, 0, bytesRead);   
					}
					fos.flush();
				} finally {
					if (fos != null) fos.close();
					if (is != null) is.close();
				}
				System.gc();
				// From here on the copied default file and its built-in parameter string replace
				// what LoadTemplate was given.
				mTemplateFile = FDefaultTempFileNameInSdCard;
				mTemplateParam = FDefaultTempParam;
			}
			
			t = new File(mTemplateFile);
			
			if(t.exists())
			{
				boolean bRet = mGPhotoJNI.SetSceneTemplateData(mTemplateFile, MAXPrevWH);
				if(bRet){
					mOrgWidth = mGPhotoJNI.GetSceneTemplateWidth();
					mOrgHeight = mGPhotoJNI.GetSceneTemplateHeight();
					mPrevWidth = mGPhotoJNI.GetScenePrevTemplateWidth();
					mPrevHeight = mGPhotoJNI.GetScenePrevTemplateHeight();
					//计算中等尺寸
					SetSceneMidSize();
					// The old buffer is released before the new one is allocated, sized to one int
					// per preview pixel; for example, 300x225 gives 67500 ints.
					mScenePrevBlendData = null;
					System.gc();
					mScenePrevBlendData = new int[mPrevWidth * mPrevHeight];
				}
				return bRet;
			}
			return false;

		} catch (Exception e) {
			Log.e(TAG, "getImageFromAssetFile Error:" + e.toString());
			return false;
		}
	}
}
