/*
 * Loads scene templates from external storage on a background thread and shows them as a thumbnail
 * gallery. BuildWithThread fills three parallel lists (display rows, PNG paths and parameter
 * lines) and publishes them together with two volatile flags. ShowDialog checks those flags on the
 * UI thread and only attaches the adapter once per build. A tap copies the PNG path and parameter
 * at that position and closes the dialog.
 */
package mineRio.Android.GPhoto;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a scene template. Templates are the PNG files in the template folder, each
 * with a same-named .txt holding its parameter line. After dismissal, mSelected tells whether one
 * was picked.
 */
public class SceneDialog extends Dialog {
	private final String TAG = "GPhoto";
	/**
	 * Thumbnail width in pixels. The height follows the source aspect ratio.
	 */
	private final int THUMB_WIDTH = 80;
	// Set by the worker thread: mHadTemplateData first, then mIsComplete.
	public volatile boolean mIsComplete;
	public volatile boolean mHadTemplateData;
	public boolean mSelected;
	public String mSelTemplatePngFileName;
	public String mSelTemplateParam;

	private Context mContext;
	private Gallery mGallery;
	/**
	 * This is cleared by each BuildWithThread, so the next ShowDialog attaches an adapter over the
	 * new lists.
	 */
	private boolean mAdapterSet;
	/**
	 * Index i in all three lists describes the same template. The worker replaces the lists as a
	 * whole and never edits them in place.
	 */
	private List<Map<String, Object>> mItems;
	private List<String> mPngFiles;
	private List<String> mParams;

	public SceneDialog(Context context) {
		super(context);
		mContext = context;
		mIsComplete = false;
		mHadTemplateData = false;
		mSelected = false;
		mAdapterSet = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabscenedialog);
		mGallery = (Gallery) findViewById(R.id.GallerySceneView01);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelTemplatePngFileName = mPngFiles.get(position);
				mSelTemplateParam = mParams.get(position);
				mSelected = true;
				dismiss();
			}
		});
	}

	/**
	 * Reads the templates on a worker thread. ShowDialog only shows the list once this is done.
	 */
	public void BuildWithThread() {
		mIsComplete = false;
		mHadTemplateData = false;
		mAdapterSet = false;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Building into locals means the UI never sees half-filled field lists.
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				List<String> pngFiles = new ArrayList<String>();
				List<String> params = new ArrayList<String>();
				try {
					LoadTemplates(items, pngFiles, params);
				} catch (Exception e) {
					// On an exception, whatever templates loaded before the failure are still
					// published below.
					Log.e(TAG, "SceneDialog build error:" + e.toString());
				}
				// These plain writes come before the volatile write of mIsComplete. A thread that
				// then reads mIsComplete as true therefore also sees the new lists.
				mItems = items;
				mPngFiles = pngFiles;
				mParams = params;
				mHadTemplateData = !items.isEmpty();
				mIsComplete = true;
			}
		});
		thread.start();
	}

	public void ShowDialog() {
		// The building tip takes priority. An empty folder is only reported once loading has
		// finished.
		if (!mIsComplete) {
			Toast.makeText(mContext, R.string.tips_SceneBuilding, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!mHadTemplateData) {
			Toast.makeText(mContext, R.string.tips_SceneNone, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!mAdapterSet) {
			mGallery.setAdapter(new IconSimpleAdapter(mContext, new String[]{ "icon", "name"}, mItems));
			mAdapterSet = true;
		}
		// Cleared before showing, so closing without a tap leaves it false.
		mSelected = false;
		show();
	}

	private void LoadTemplates(List<Map<String, Object>> aItems, List<String> aPngFiles, List<String> aParams) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/camera360/template");
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// File sorting compares pathnames, so the gallery shows templates in name order.
		Arrays.sort(files);
		for (File f : files) {
			String fileName = f.getName();
			// The extension test ignores case, but the matching .txt name must match exactly. For
			// example, "beach.PNG" needs "beach.txt".
			if (!f.isFile() || !fileName.toLowerCase().endsWith(".png")) {
				continue;
			}
			String baseName = fileName.substring(0, fileName.length() - 4);
			File txt = new File(dir, baseName + ".txt");
			if (!txt.isFile()) {
				continue;
			}
			String param = ReadFirstLine(txt);
			Bitmap thumb = MakeThumb(f.getAbsolutePath());
			// An empty .txt gives "" rather than null, so that template is still listed with an
			// empty parameter.
			if (param == null || thumb == null) {
				continue;
			}
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", thumb);
			item.put("name", baseName);
			aItems.add(item);
			aPngFiles.add(f.getAbsolutePath());
			aParams.add(param);
		}
	}

	/**
	 * Returns the trimmed first line, "" for an empty file, or null if it can't be read.
	 */
	private String ReadFirstLine(File aFile) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(aFile));
			String line = reader.readLine();
			return (line == null) ? "" : line.trim();
		} catch (Exception e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Decodes a subsampled copy and scales it to THUMB_WIDTH wide, keeping the aspect.
	 */
	private Bitmap MakeThumb(String aPngFile) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(aPngFile, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample size doubles while the next step would still be at least THUMB_WIDTH wide.
		// Example: width 1000 stops at 8, about 125 pixels, because 1000/16 = 62 is under 80.
		while (opts.outWidth / (sample * 2) >= THUMB_WIDTH) {
			sample *= 2;
		}
		// Fresh options, so the bounds-only flag from the first pass is off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(aPngFile, opts);
		if (bmp == null) {
			return null;
		}
		// Example: 125x94 becomes 80 x (94*80/125) = 80x60. The minimum of 1 keeps a very wide
		// image from getting a height of 0.
		int h = Math.max(1, (bmp.getHeight() * THUMB_WIDTH) / bmp.getWidth());
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_WIDTH, h, true);
		// createScaledBitmap can hand back the source when no scaling is needed, so the source is
		// only recycled when it is a different object.
		if (thumb != bmp) {
			bmp.recycle();
		}
		return thumb;
	}
}
