/*
 * Lists, as icon/title/text rows, the camera values passed in by a caller that also appear in one
 * of four groups of app resource arrays: white balance, filter, flash and focus mode. Build picks
 * the group, matches each value against that group's values array, and takes the icon, title and
 * text at the matching index, so the four arrays of a group must be parallel. A tap stores the
 * matched resource index, not the list position, in SelectIndex and closes the dialog. show resets
 * SelectIndex to -1, so -1 after dismissal means nothing was chosen.
 */
package mineRio.Android.GPhoto;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicPropertyDialog extends Dialog {
	public enum EnumDynamicDialogMode { emDlgWhiteBlance, emDlgFilter, emDlgFlash, emDlgFocusMode}; 	
	/**
	 * Holds an index into the chosen group's resource arrays, or -1.
	 */
	public int SelectIndex;
	private EnumDynamicDialogMode mCurrDialogMode = EnumDynamicDialogMode.emDlgWhiteBlance;
	private Context mContext;
	private ListView mListView;
	private boolean mCanUse;
	/**
	 * Maps each visible row position to its resource-array index. When some values have no match,
	 * only the leading entries are filled.
	 */
	private String[] mValueList;	
	private int[] mIndexList;
	public DynamicPropertyDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.propertydialog);
		mCanUse = false;
		mListView = (ListView) findViewById(R.id.PropertyList);
		mListView.setBackgroundColor(0xFF000000);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 在此响应列表项的单击事件，参数 position 表示列表项的位置索引
				SelectIndex = mIndexList[position];
				dismiss();
			}
		});
	}
	@Override
	public void show() {
		SelectIndex = -1;
		super.show();
	}
	/**
	 * False until Build receives a non-null list, so callers can check it before calling show.
	 */
	public boolean CanUse() {
		return mCanUse;
	}
	/**
	 * Call this before show. A null list disables the dialog and leaves any earlier adapter in
	 * place.
	 */
	public void Build(EnumDynamicDialogMode aDialogMode,String[] ValueList) {
		mCurrDialogMode = aDialogMode;
		mValueList = ValueList;
		if (mValueList == null) {
			mCanUse = false;
			return;
		}
		mCanUse = true;
		if (mCurrDialogMode == EnumDynamicDialogMode.emDlgWhiteBlance) {
			BuildPropertyDialog(R.array.whiteblance_title,R.array.whiteblance_text,R.array.whiteblance_icons,R.array.whiteblance_values);
		} else if (mCurrDialogMode == EnumDynamicDialogMode.emDlgFilter) {
			BuildPropertyDialog(R.array.filter_title,R.array.filter_text,R.array.filter_icons,R.array.filter_values);
		} else if (mCurrDialogMode == EnumDynamicDialogMode.emDlgFlash) {
			BuildPropertyDialog(R.array.flash_title,R.array.flash_text,R.array.flash_icons,R.array.flash_values);
		} else if (mCurrDialogMode == EnumDynamicDialogMode.emDlgFocusMode) {
			BuildPropertyDialog(R.array.focusmode_title,R.array.focusmode_text,R.array.focusmode_icons,R.array.focusmode_values);
		}
	}
	/**
	 * Values with no match in the values array get no row, so there can be fewer rows than
	 * mValueList entries. For example, camera values {"auto","foo"} with "foo" absent give one
	 * row, and mIndexList[0] holds the index of "auto".
	 */
	private void BuildPropertyDialog(int TitleArrayResId,int TextArrayResId,int IconArrayResId,int ValueArrayResId) {
		ArrayAdapter<CharSequence> arrayAdpTitle = ArrayAdapter.createFromResource( mContext, TitleArrayResId,android.R.layout.simple_list_item_1);
		ArrayAdapter<CharSequence> arrayAdpText = ArrayAdapter.createFromResource( mContext, TextArrayResId,android.R.layout.simple_list_item_1);
		ArrayAdapter<CharSequence> arrayAdpIcons = ArrayAdapter.createFromResource( mContext, IconArrayResId,android.R.layout.simple_list_item_1);
		ArrayAdapter<CharSequence> arrayAdpValues = ArrayAdapter.createFromResource( mContext, ValueArrayResId,android.R.layout.simple_list_item_1);
		List<Map<String, Object>> myItems = new ArrayList<Map<String, Object>>();
		Map<String, Object> myItem;
		int iCount = mValueList.length;
		int iIndex,idx;
		String strValue;
		idx = 0;
		mIndexList = new int[iCount];
		for (int i = 0;i < iCount;i++) {
			strValue = mValueList[i];
			iIndex= FindSpecValue(strValue,arrayAdpValues);
			if (iIndex != -1) {
				myItem= new HashMap<String, Object>();
				int iconResID = R.drawable.error_icon;
				try {
					// The icon array holds drawable names, which are turned into ids at run time.
					// If the lookup throws, the error icon is kept.
					iconResID = mContext.getResources().getIdentifier((String) arrayAdpIcons.getItem(iIndex),"drawable", mContext.getPackageName());
				} catch (Exception e1) {

				}
				myItem.put("icon",iconResID);
				myItem.put("title",arrayAdpTitle.getItem(iIndex));
				myItem.put("text",arrayAdpText.getItem(iIndex));
				myItems.add(myItem);
				mIndexList[idx++] = iIndex;
			}
		}
		SimpleAdapter adapter = new SimpleAdapter(mContext, 
				myItems,
				R.layout.dialogitem, 
				new String[]{ "icon", "title", "text"},
				new int[] { R.id.DlgItem_Icon, R.id.DlgItem_Title, R.id.DlgItem_Text });
		mListView.setAdapter(adapter);

	}
	
	/**
	 * Scans in order and returns the first index whose text equals aValue exactly, or -1 if none
	 * does.
	 */
	private int FindSpecValue(String aValue,ArrayAdapter<CharSequence> aArrayAdp) {
		int iCount = aArrayAdp.getCount();
		int iIndex = -1;
		String strValue;
		for (int i = 0;i < iCount;i++) {
			strValue = (String) aArrayAdp.getItem(i);
			if (strValue.equals(aValue)) {
				iIndex = i;
				break;
			}
		}
		return iIndex;
	}
	
}
