/*
 * Reads a Camera.Parameters object and turns its key/value entries into, for each feature, a list
 * of supported values, a support flag and the key to write the setting under. setParams stores the
 * parameters and then runs one probe per feature. Each probe reads raw strings through
 * getParamValues, tries other keys or built-in defaults when the first key is absent, and reports
 * the outcome through ShowValueList. The public arrays, lists, flags and keys hold the results and
 * stay null or false until setParams has run. The Check* methods test a value against those arrays
 * by exact match.
 */
package mineRio.Android.GPhoto;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CameraParamExt {
	private String TAG = "GPhoto";

	/**
	 * Each value array is null when the camera reports no matching key. ISO is the exception: it
	 * falls back to a single "auto" entry.
	 */
	public String[] mAntibandingValueStrings = null;
	public String[] mEffectValueStrings = null;
	public String[] mWhiteBalanceValueStrings = null;
	public String[] mFlashValueStrings = null;
	public String[] mFocusModeValueStrings = null;
	/**
	 * Both size lists hold landscape points (x is the larger side) sorted by ascending area. After
	 * setParams the picture list is never empty, but the preview list may be.
	 */
	public ArrayList<Point> mPreviewSizeList;
	public ArrayList<Point> mPicSizeList;
	public String[] mISOValuesStrings = null;
	public String[] mMeterValuesStrings = null;
	
	/**
	 * Each probe resets its flag to false before it starts, so a second setParams call never keeps
	 * a true value from an earlier camera.
	 */
	public boolean mSupportdAntibanding;
	public boolean mSupportdEffect;
	public boolean mSupportdWhiteBalance;
	public boolean mSupportdFlash;
	public boolean mSupportdFocusMode;
	public boolean mSupportISO;
	public boolean mSupportMeter;
	/**
	 * These keys are chosen by the probes, so a caller writes each setting under the key this
	 * camera actually reported, for example "ledflash" instead of "flash-mode".
	 */
	public String mFlashkey;
	public String mISOKey;
	public String mFocusKey;
	public String mMeterKey;
	
	public boolean mSupportdZoom = false;
	/**
	 * mZoomMin is set to 0 whenever a max is parsed.
	 */
	public int mZoomMax = 0;
	public int mZoomMin = 0;
	public String mZoomKey;

	private String mFlatten = "";
	private Camera.Parameters mCameraParams = null;

	private void Log_i(String strTag, String strText) {
	}
	private void Log_i(String strText) {
		Log_i(TAG, strText);
	}
	/**
	 * Call this before reading any public field or calling a Check* method, since every probe
	 * reads mCameraParams. The flattened string is only used for logging. The probes write
	 * separate fields, so their order here only changes the log order.
	 */
	public void setParams(Camera.Parameters aCameraParams) {
		mCameraParams = aCameraParams;
		mFlatten = mCameraParams.flatten();
		Log_i(TAG, "setFlatten:" + mFlatten);
		getSupportedAntibanding();
		getSupportedColorEffects();
		getSupportedWhiteBalance();
		getSupportedFlashModes();
		getSupportedZoomParam();
		getPictureSizeValues();
		getPreviewSizeValues();
		getFocusModeValues();
		getIsoValues();
		getMeterValues();
	}
	
	/**
	 * Meter mode has no fallback key, so the flag is true only when "meter-mode-values" exists.
	 */
	private void getMeterValues() {
		mSupportMeter = false;
		mMeterKey = "meter-mode";
		mMeterValuesStrings = getParamValues("meter-mode-values");
		if (mMeterValuesStrings != null) {
			mSupportMeter = true;
			ShowValueList("meter-mode-values", mMeterValuesStrings);
		}
	}
	/**
	 * Tries "iso-values" first, then "picture-iso-values", and leaves mISOKey on whichever key
	 * matched. When both are missing, mISOKey stays "picture-iso", the list becomes {"auto"} and
	 * mSupportISO stays false. Callers therefore get a one-entry list while the flag reports no
	 * support.
	 */
	private void getIsoValues() {
		mSupportISO = false;
		mISOKey = "iso";
		mISOValuesStrings = getParamValues("iso-values");		
		if (mISOValuesStrings == null) {
			mISOKey = "picture-iso";
			mISOValuesStrings = getParamValues("picture-iso-values");
			if (mISOValuesStrings == null) {
				mISOValuesStrings = new String[] { "auto" };
			} else {
				mSupportISO = true;
			}
		} else {
			mSupportISO = true;
		}
		ShowValueList("iso-values", mISOValuesStrings);
	}
	
	/**
	 * Uses the same two-step lookup as ISO ("focus-mode-values", then "autofocus-values") but has
	 * no default. When both keys are missing, the values are null and mFocusKey is left as
	 * "autofocus".
	 */
	private void getFocusModeValues() {
		mSupportdFocusMode = false;
		mFocusKey = "focus-mode";
		mFocusModeValueStrings = getParamValues("focus-mode-values");
		if (mFocusModeValueStrings == null) {
			mFocusKey = "autofocus";
			mFocusModeValueStrings = getParamValues("autofocus-values");
			if (mFocusModeValueStrings != null) {
				mSupportdFocusMode = true;
			} else {
				mSupportdFocusMode = false;
			}
		} else {
			mSupportdFocusMode = true;
		}
		ShowValueList("focus-mode-values",mFocusModeValueStrings);
	}

	private void getSupportedAntibanding() {
		mAntibandingValueStrings = getParamValues("antibanding-values");
		mSupportdAntibanding = false;
		if (mAntibandingValueStrings != null) {
			mSupportdAntibanding = true;
		}
		ShowValueList("antibanding-values",mAntibandingValueStrings);
	}

	boolean CheckSupportedAntibanding(String strValue) {
		return CheckSupportedParam(mAntibandingValueStrings, strValue);
	}

	/**
	 * Makes sure "none" is always an option. If the camera list lacks it, a copy is built with
	 * "none" in front, so {"mono","sepia"} becomes {"none","mono","sepia"}. If "none" is present,
	 * the camera order is kept.
	 */
	private void getSupportedColorEffects() {
		String[] tmpList = getParamValues("effect-values");
		mSupportdEffect = false;
		if (tmpList != null) {
			boolean bFind = CheckSupportedParam(tmpList, "none");
			if (bFind) {
				mEffectValueStrings = tmpList;
			} else {
				int iCount = tmpList.length;
				mEffectValueStrings = new String[iCount + 1];
				mEffectValueStrings[0] = "none";
				for (int i = 0; i < iCount; i++) {
					mEffectValueStrings[i + 1] = tmpList[i];
				}
			}
			mSupportdEffect = true;
		} else {
			mEffectValueStrings = null;
		}
		ShowValueList("effect-values",mEffectValueStrings);
	}

	boolean CheckSupportedEffect(String strValue) {
		return CheckSupportedParam(mEffectValueStrings, strValue);
	}

	private void getSupportedWhiteBalance() {
		String[] tmpList = getParamValues("whitebalance-values");
		mSupportdWhiteBalance = false;
		mWhiteBalanceValueStrings = tmpList;
		if (tmpList != null) {
			mSupportdWhiteBalance = true;
		}
		ShowValueList("whitebalance-values",mWhiteBalanceValueStrings);
	}

	boolean CheckSupportedWhiteBalance(String strValue) {
		return CheckSupportedParam(mWhiteBalanceValueStrings, strValue);
	}

	/**
	 * Checks four sources in order: "flash-mode-values", "ledflash-values", then a bare
	 * current-value key, "flashmode" or "flash-mode". The last two give no value list, so a fixed
	 * {"off","on"} pair is assumed and mFlashkey names the key that was found.
	 */
	private void getSupportedFlashModes() {
		mFlashkey = "flash-mode";
		String[] tmpList = getParamValues("flash-mode-values");
		mSupportdFlash = false;
		mFlashValueStrings = null;
		if (tmpList != null) {
			mFlashkey = "flash-mode";
			mFlashValueStrings = tmpList;
			mSupportdFlash = true;
		} else {
			tmpList = getParamValues("ledflash-values");
			if (tmpList != null) {
				mFlashkey = "ledflash";
				mFlashValueStrings = tmpList;
				mSupportdFlash = true;
			} else {
				boolean bAdd = false;
				String strParam = mCameraParams.get("flashmode");
				if (strParam != null) {
					mFlashkey = "flashmode";
					bAdd = true;
				} else {
					strParam = mCameraParams.get("flash-mode");
					if (strParam != null) {
						mFlashkey = "flash-mode";
						bAdd = true;
					}
				}
				if (bAdd) {
					mSupportdFlash = true;
					mFlashValueStrings = new String[2];
					mFlashValueStrings[0] = "off";
					mFlashValueStrings[1] = "on";
				}
			}
		}
		ShowValueList("flash-mode-values",mFlashValueStrings);
	}

	boolean CheckSupportedFlash(String strValue) {
		return CheckSupportedParam(mFlashValueStrings, strValue);
	}

	/**
	 * Tries two zoom schemes. The first needs "taking-picture-zoom" and a numeric
	 * "taking-picture-zoom-max". The second needs "zoom-supported" equal to "true", a numeric
	 * "max-zoom" and a "zoom" key. The catch swallows a non-numeric max, which leaves that scheme
	 * unsupported.
	 */
	private void getSupportedZoomParam() {
		mSupportdZoom = false;
		String strParam = mCameraParams.get("taking-picture-zoom");
		if (strParam != null) {
			strParam = mCameraParams.get("taking-picture-zoom-max");
			if (strParam != null) {
				try {
					mZoomMax = Integer.parseInt(strParam);
					mZoomMin = 0;
					mSupportdZoom = true;
					mZoomKey = "taking-picture-zoom";
				} catch (Exception e) {
				}
			}
		}
		if (!mSupportdZoom) {
			strParam = mCameraParams.get("zoom-supported");
			if (strParam != null) {
				if (strParam.equals("true")) {
					strParam = mCameraParams.get("max-zoom");
					if (strParam != null) {
						try {
							// mZoomMax is overwritten here before "zoom" is checked, so read the
							// bounds only when mSupportdZoom is true.
							mZoomMax = Integer.parseInt(strParam);
							mZoomMin = 0;
							strParam = mCameraParams.get("zoom");
							if (strParam != null) {
								mSupportdZoom = true;
								mZoomKey = "zoom";
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	/**
	 * Rejects four exact width/height pairs. The test uses the size as reported, so a pair listed
	 * height-first does not match.
	 */
	private boolean PictureSizeValid(int w, int h)
	{
		boolean bRet = true;
		if (w == 1280 && h == 768)
		{
			bRet = false;
		}
		if (w == 2592 && h == 1552)
		{
			bRet = false;
		}
		if (w == 2048 && h == 1216)
		{
			bRet = false;
		}
		if (w == 640 && h == 384)
		{
			bRet = false;
		}
		return bRet;
	}
	/**
	 * Parses entries like "2048x1536" into points. Entries that do not split into exactly two
	 * parts, or are not numeric, are skipped without notice.
	 */
	private void getPictureSizeValues() {
		String[] strArray = getParamValues("picture-size-values");
		mPicSizeList = new ArrayList<Point>();
		if (strArray != null) {
			for (int j = 0; j < strArray.length; j++) {
				String strValue = strArray[j];
				String[] strSize = strValue.split("x");
				if (strSize.length == 2) {
					Log_i(TAG, strSize[0] + "x" + strSize[1]);
					try {
						int w = Integer.parseInt(strSize[0].trim());
						int h = Integer.parseInt(strSize[1].trim());
						Point mySize = new Point();
						// Turns each size to landscape, so "768x1024" is stored as (1024, 768).
						if (w > h) {
							mySize.set(w, h);
						} else {
							mySize.set(h, w);
						}
						// The filter checks the unswapped w and h, not the stored point.
						boolean bOK = PictureSizeValid(w, h);
						if (bOK) {
							mPicSizeList.add(mySize);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// When nothing usable was parsed, three fixed 4:3 sizes are used instead. They are already
		// in ascending order, so sorting is skipped.
		if (mPicSizeList.size() == 0) {
			mPicSizeList.add(new Point(512, 384));
			mPicSizeList.add(new Point(1024, 768));
			mPicSizeList.add(new Point(2048, 1536));
		} else {
			// Sorts by pixel area, smallest first. Collections.sort is stable, so sizes with equal
			// areas keep their parsed order.
			Collections.sort(mPicSizeList, new Comparator<Point>() {
				public int compare(Point object1, Point object2) {
					int size1 = object1.x * object1.y;
					int size2 = object2.x * object2.y;
					if (size1 < size2) {
						return -1;
					} else if (size1 > size2) {
						return 1;
					} else {
						return 0;
					}
				}
			});
		}
	}

	/**
	 * Parses the same way as picture sizes but with no rejection filter and no defaults, so the
	 * list can stay empty.
	 */
	private void getPreviewSizeValues() {
		String[] strArray = getParamValues("preview-size-values");

		mPreviewSizeList = new ArrayList<Point>();
		if (strArray == null) {
			// When the camera publishes no list, the single current "preview-size" value is used
			// as a one-entry list.
			strArray = getParamValues("preview-size");
		}
		if (strArray != null) {
			for (int j = 0; j < strArray.length; j++) {
				String strValue = strArray[j];
				String[] strSize = strValue.split("x");
				if (strSize.length == 2) {
					Log_i(TAG, strSize[0] + "x" + strSize[1]);
					try {
						int w = Integer.parseInt(strSize[0].trim());
						int h = Integer.parseInt(strSize[1].trim());
						Point mySize = new Point();
						if (w > h) {
							mySize.set(w, h);
						} else {
							mySize.set(h, w);
						}
						mPreviewSizeList.add(mySize);
					} catch (Exception e) {
					}
				}
			}
		}
		// Same ascending-area order as the picture list.
		if (mPreviewSizeList.size() != 0) {
			Collections.sort(mPreviewSizeList, new Comparator<Point>() {
				public int compare(Point object1, Point object2) {
					int size1 = object1.x * object1.y;
					int size2 = object2.x * object2.y;
					if (size1 < size2) {
						return -1;
					} else if (size1 > size2) {
						return 1;
					} else {
						return 0;
					}
				}
			});
		}
	}

	/**
	 * Returns the comma-separated values stored under strKey, or null when the key is absent. Text
	 * up to the first "=" is dropped. With no "=", indexOf gives -1 and substring(0) keeps the
	 * whole string, so "auto,50hz" becomes {"auto","50hz"}.
	 */
	String[] getParamValues(String strKey) {
		String strParams = mCameraParams.get(strKey);
		String[] strArray = null;
		if (strParams != null) {
			int iPos = strParams.indexOf("=");
			String strValues = strParams.substring(iPos + 1);
			if (strValues != null) {
				strArray = strValues.split(",");
			}
		}
		return strArray;
	}

	/**
	 * Matches exactly and is case-sensitive. A null list means the feature is unsupported and
	 * returns false.
	 */
	private boolean CheckSupportedParam(String[] paramList, String strValue) {
		boolean bRet = false;
		if (paramList != null) {
			for (int i = 0; i < paramList.length; i++) {
				if (paramList[i].equals(strValue)) {
					return true;
				}
			}
		} else {
			return bRet;
		}
		return bRet;
	}

	/**
	 * Sends each entry with its index to Log_i, or a single "not supported" line for a null list.
	 */
	private void ShowValueList(String strKey,String[] ValueList) {
		if (ValueList != null)
		{
			for(int i = 0 ;i < ValueList.length;i++)
			{
				Log_i(TAG,strKey+"["+Integer.toString(i)+"]:"+ValueList[i]);
				
			}				
		} else {
			Log_i(TAG,strKey + " not supported");
		}
	}
}
