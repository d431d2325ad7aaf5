/*
 * Turns one of seven fixed resource groups into a list dialog of icon, title and text rows, and
 * records which row the user tapped. Build selects the group and fills the ListView. show resets
 * the result, and a row click stores its position and closes the dialog. Callers therefore call
 * Build, then show, then read SelectIndex once the dialog is gone.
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

/**
 * Lists every entry of a fixed resource group. Each row takes its title, text and icon from the
 * same index of that group's arrays, and SelectIndex is that index.
 */
public class PropertyDialog extends Dialog {
	/**
	 * Each value maps to one title/text/icons array triple in Build.
	 */
	public enum EnumDialogMode { emDlgSelCamMode, emDlgTimerCap, emDlgComposition, emDlgSelFunny, emDlgSelEffect, emDlgNight, emDlgFocus};
	/**
	 * Only a row click or show writes this, so it keeps the last pick until the next show.
	 */
	public int SelectIndex;
	private EnumDialogMode mCurrDialogMode = EnumDialogMode.emDlgSelCamMode;
	private Context mContext;
	private ListView mListView;
	public PropertyDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.propertydialog);
		mListView = (ListView) findViewById(R.id.PropertyList);
		mListView.setBackgroundColor(0xFF000000);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are added in array order, so the list position is also the index into the
				// resource arrays.
				SelectIndex = position;
				dismiss();
			}
		});
	}
	@Override
	public void show() {
		// -1 means the dialog closed without a pick.
		SelectIndex = -1;
		super.show();
	}
	/**
	 * Every enum value has a branch. A null mode matches none of them and leaves the current
	 * adapter in place.
	 */
	public void Build(EnumDialogMode aDialogMode) {
		mCurrDialogMode = aDialogMode;
		if (mCurrDialogMode == EnumDialogMode.emDlgSelCamMode) {
			BuildPropertyDialog(R.array.camermode_title,R.array.camermode_text,R.array.camermode_icons);
		} else if (mCurrDialogMode == EnumDialogMode.emDlgTimerCap) {
			BuildPropertyDialog(R.array.timercap_title,R.array.timercap_text,R.array.timercap_icons);
		} else if (mCurrDialogMode == EnumDialogMode.emDlgComposition) {
			BuildPropertyDialog(R.array.composition_title,R.array.composition_text,R.array.composition_icons);
		} else if (mCurrDialogMode == EnumDialogMode.emDlgSelFunny) {
			BuildPropertyDialog(R.array.funny_title,R.array.funny_text,R.array.funny_icons);
		} else if (mCurrDialogMode == EnumDialogMode.emDlgSelEffect) {
			BuildPropertyDialog(R.array.effect_title,R.array.effect_text,R.array.effect_icons);
		} else if (mCurrDialogMode == EnumDialogMode.emDlgNight) {
			BuildPropertyDialog(R.array.night_title,R.array.night_text,R.array.night_icons);
		} else if (mCurrDialogMode == EnumDialogMode.emDlgFocus) {
			BuildPropertyDialog(R.array.focus_title,R.array.focus_text,R.array.focus_icons);
		}
	}
	private void BuildPropertyDialog(int TitleArrayResId,int TextArrayResId,int IconArrayResId) {
		// The three adapters are used only to read the string arrays by index. They are never
		// attached to a view.
		ArrayAdapter<CharSequence> arrayAdpTitle = ArrayAdapter.createFromResource( mContext, TitleArrayResId,android.R.layout.simple_list_item_1);
		ArrayAdapter<CharSequence> arrayAdpText = ArrayAdapter.createFromResource( mContext, TextArrayResId,android.R.layout.simple_list_item_1);
		ArrayAdapter<CharSequence> arrayAdpIcons = ArrayAdapter.createFromResource( mContext, IconArrayResId,android.R.layout.simple_list_item_1);
		List<Map<String, Object>> myItems = new ArrayList<Map<String, Object>>();
		Map<String, Object> myItem;
		// The title array alone sets the row count, so the text and icon arrays may be shorter.
		int iCount = arrayAdpTitle.getCount();
		for (int i = 0;i < iCount;i++) {
			myItem = new HashMap<String, Object>();
			int iconResID = 0;
			try {
				// A name with no matching drawable gives 0. An icon array shorter than the titles
				// makes getItem throw, which the catch also turns into 0.
				iconResID = mContext.getResources().getIdentifier(arrayAdpIcons.getItem(i).toString(),"drawable", mContext.getPackageName());
			} catch (Exception e1) {
				iconResID = 0;
			}
			// A missing or unknown icon name shows error_icon.
			if (iconResID == 0) {
				iconResID = R.drawable.error_icon;
			}
			myItem.put("icon",iconResID);
			myItem.put("title",arrayAdpTitle.getItem(i));
			// A missing text entry shows as an empty string rather than failing.
			myItem.put("text",(i < arrayAdpText.getCount()) ? arrayAdpText.getItem(i) : "");
			myItems.add(myItem);
		}
		// The keys and view ids pair up by position. The icon value is a resource id, which
		// SimpleAdapter sets on the image view.
		SimpleAdapter adapter = new SimpleAdapter(mContext, 
				myItems,
				R.layout.dialogitem, 
				new String[]{ "icon", "title", "text"},
				new int[] { R.id.DlgItem_Icon, R.id.DlgItem_Title, R.id.DlgItem_Text });
		mListView.setAdapter(adapter);
	}
}
