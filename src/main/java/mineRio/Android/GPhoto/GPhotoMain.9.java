package mineRio.Android.GPhoto;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.location.LocationListener;
import android.util.Log;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;

// Ghost-overlay setup and the drawing views that paint stability, composition, focus, filter and
// tilt-shift guides.
public class GPhotoMain extends Activity implements
		SurfaceHolder.Callback, Camera.PreviewCallback,
		Camera.AutoFocusCallback, SensorListener, Camera.ErrorCallback, GestureDetector.OnGestureListener, LocationListener
{
	// for camera status
	private enum MyAppStatus
	{
		emstPreview,
		emstTakingPic,
		emstShowEffectImage
	};

	private int mCameraMode;
	private float mDetectStabSen;
	private String mFunnyParam = null;
	private int mFunnyIndex = 0;
	private int mScreenDirect;
	private int mScreenHeight;
	private int mSetting_CompositionIndex;
	private int mSetting_TilfShiftDirect;
	private int mSetting_TilfShiftPosBL;
	private int mSetting_TilfShiftSizeBL;
	private boolean mSetting_chk_record_map;
	private boolean mSetting_chk_use_stability;
	private boolean mStartStabilityTake;
	private boolean mGpsConnected;
	private boolean mIsFocusing;
	private int PicViewWidth, PicViewHeight, PicViewLeft, PicViewTop;
	private boolean mAppIsPause;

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
			// The tilt reading moves the crosshair 20 px per unit and is clamped to ±10 px. For
			// example, 0.3 gives 6 px, and 0.8 gives 16 px, which is cut to 10.
			int iAreaRandomX = (int)(mStabilityX * iPixelSpace), iAreaRandomY = (int)(mStabilityY * iPixelSpace);
			if ( iAreaRandomX < - r )	iAreaRandomX = -r;
			else if ( iAreaRandomX > r )	iAreaRandomX = r;
			if ( iAreaRandomY < - r )	iAreaRandomY = -r;
			else if ( iAreaRandomY > r )	iAreaRandomY = r;
			
			// At or below mDetectStabSen the crosshair is green and snapped to the centre. Up to
			// 0.1 above it, it is yellow. Beyond that it is red.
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
			// Lines sit at the ratio from one edge and mirrored from the other. For example, with
			// h 480 and 0.618, y is 296 and 184. The lines span only the inner 80% of the view.
			final double a1 = 0.618, a2 = 0.7071;
			final int spw = w / 10, sph = h / 10;
			rcArea.set(spw, sph, w - spw, h - sph);
			double c1, c2;
			// Only camera modes 0 and 4 get composition lines.
			switch(mCameraMode)
			{
			case 0:
			case 4:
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
		private void DrawHaftRect(Canvas canvas, final int x1, final int y1, final int x2,
				final int y2, final Paint paint)
		{
			// Each corner arm is a third of the box width. The same length is used for the
			// vertical arms, so the box is assumed square. For example, a 40 px box gives 13 px
			// arms.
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
		private void DrawInfo(Canvas canvas)
		{
			final int iMargin = 2;
			
			Path path = new Path();
			Paint paint = new Paint();
			Rect rcTextRect = new Rect();
			RectF rcBg = new RectF();

			// The path runs up the left edge, so text drawn on it reads bottom to top, rotated a
			// quarter turn.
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
	        	// Because the text is rotated, the text width sets the vertical extent of the
	        	// background and the text height sets its horizontal extent.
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
		private void DrawFunnyRect(Canvas canvas)
		{
			if(!IsPreviewState() || mCameraMode != 2)	return;
			Rect rcRect = new Rect();
			Paint paint = new Paint();
			int bgW = getWidth();
			int bgH = getHeight();
			paint.setColor(0x4F000000);
			paint.setStyle(Paint.Style.FILL);
			// Indexes 6 to 9 shade the top, bottom, right and left halves respectively. Any other
			// index draws nothing.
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
		private void DrawTiltShiftRect(Canvas canvas)
		{
			if(!IsPreviewState() || mCameraMode != 5)	return;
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
				// Position and size are percentages of the picture height. cwh is half the clear
				// band, hence /200. For example, with bgH 400, pos 50 and size 40: cxy 200, cwh
				// 80, so rows 120..280 stay clear. Multiplying before dividing keeps integer
				// precision.
				cxy = bgH * mSetting_TilfShiftPosBL / 100;
				cwh = bgH * mSetting_TilfShiftSizeBL / 200;
				cxy1 = cxy - cwh;
				// Only the top edge of the band is clamped.
				if(cxy1 < 0)	cxy1 = 0;
				cxy2 = cxy + cwh;
				rcRect.set(PicViewLeft, PicViewTop, PicViewLeft + bgW, PicViewTop + cxy1);
				canvas.drawRect(rcRect, paint);
				rcRect.set(PicViewLeft, PicViewTop + cxy2, PicViewLeft + bgW, PicViewTop + bgH);
				canvas.drawRect(rcRect, paint);
				break;
			case 1:// v
				// Same as the horizontal case, but the percentages are taken of the picture width.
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
		
	    @Override protected void onDraw(Canvas canvas) 
	    {
	    	// While paused the overlay is blanked to black instead of drawing the guides. When not
	    	// paused, later calls paint over earlier ones.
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

	private void MakeGhostParam()
	{
		int posxbl, posybl;
		int zoombl;
		int iAlpha;
		String strPngFile = null;
		int iRand;

		// Position is a random 0..99 percent, zoom 20..49 and alpha 20..39.
		posxbl = (int)(Math.random() * 100);
		posybl = (int)(Math.random() * 100);
		zoombl = 20 + (int)(Math.random() * 30);

		iAlpha = 20 + (int)(Math.random() * 20);
		String strPngFilePath = "/sdcard/camera360/ghost/";
		File myFile = new File(strPngFilePath);
		if ( myFile.exists() )
		{
			File [] pngFiles = myFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// The extension match ignores case, so .PNG files are accepted too.
					return pathname.getName().toLowerCase().endsWith(".png");
				}
			});
			if ( pngFiles.length > 0 )
			{
				// Math.random() is below 1, so the index is always within the array.
				iRand = (int)(Math.random() * pngFiles.length);
				strPngFile = pngFiles[iRand].getPath();
				Log_i("GPhoto", "ghost file:" + strPngFile);
			}
		}
		
		// With no user ghost image, the bundled asset is copied into the app data directory once
		// and reused afterwards.
		if ( strPngFile == null )
		{
			// fall back to the bundled ghost image, kept in the app data directory
			try
			{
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
					try
					{
						AssetManager am = getAssets();
						InputStream is = am.open("test_ghost.png");
						FileOutputStream fos = new FileOutputStream(strPngFile);
						
						byte[] buffer = new byte[4096];
						int size;
						// Copies in 4 KB chunks until read signals end of stream with -1.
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
						// Any copy failure drops the fallback, which leads to the error tip.
						strPngFile = null;
					}
				}
			}
		}
		
		// mFunnyParam is only replaced on success. On failure it keeps its previous value.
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
	
	class CustomView extends View 
	{
		public int [] mImgData = null;
		public int mWidth, mHeight;
		public boolean mCanDraw = true;
		public CustomView(Context context) 
		{
			super(context);
		}
		private Rect GetDrawRect(int bmpW, int bmpH, int ScreenW, int ScreenH)
		{
			Rect rcDst = new Rect();
			int x1, x2, y1, y2, w, h;
			// Compares the two aspect ratios by cross-multiplying, with no division. A bitmap
			// relatively taller than the screen fills the height. Otherwise it fills the width.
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
				// For example, 640x480 on a 480x800 view: w 480, h 360, y1 220, leaving 220 px
				// bars above and below.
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
				// The black fill forms the bars around the fitted image.
				canvas.drawRect(0, 0, scWidth, scHeight, paint);

				if ( mImgData != null )
				{
					// mImgData must hold at least mWidth * mHeight pixels. A short array throws,
					// and the exception is only logged. The bitmap is rebuilt on every draw.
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
