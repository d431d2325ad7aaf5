/*
 * Adapts a list of maps into rows that each show a bitmap and a text label. mIndex names the keys:
 * mIndex[0] must map to a Bitmap and mIndex[1] to a String in every map. getView reuses
 * convertView rows and keeps their child views in a ViewHolder tag to skip repeated lookups. New
 * rows get the background read from the myGallery style.
 */
package mineRio.Android.GPhoto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class IconSimpleAdapter extends BaseAdapter {
	int mGalleryItemBackground;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mList;
	private String[] mIndex;

	public IconSimpleAdapter(Context context, String[] index,
			List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mIndex = index;

		TypedArray a = context.obtainStyledAttributes(R.styleable.myGallery);
		// Takes the first attribute of the myGallery styleable, or 0 if it is unset, and recycles
		// the TypedArray as the platform requires.
		mGalleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list is unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		Bitmap mIcon;
		String mItem;
		ViewHolder holder;

		mIcon = (Bitmap) mList.get(position).get(mIndex[0]);
		// The label is shown with a leading space before the map's text.
		mItem = " " + (String) mList.get(position).get(mIndex[1]);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.simple_list_item_icon,
					null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView
					.findViewById(R.id.simple_list_item_icon_tv);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.simple_list_item_icon_iv);

			holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
			convertView.setTag(holder);
			// Background and scale type are set once, when a row is created, because recycled rows
			// already carry them.
			convertView.setBackgroundResource(mGalleryItemBackground);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// recycled views must show the item at this position
		holder.text.setText(mItem);
		holder.icon.setImageBitmap(mIcon);

		return convertView;
	}

	private class ViewHolder {
		TextView text;
		ImageView icon;
	}

}
