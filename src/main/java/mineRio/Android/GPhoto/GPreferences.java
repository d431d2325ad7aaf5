/*
 * Settings screen built from R.xml.gpreferences and filled at runtime from the extras of the
 * Intent that started it. The caller passes the photo-size, ISO and metering lists as string
 * arrays and the current choices as strings. Each value is attached to its ListPreference, which
 * GetPreference finds by key by walking the categories of the root screen. Two download entries
 * open market searches when tapped. The list_photosize array is read without a null check, so the
 * starting Intent must carry it.
 */
package mineRio.Android.GPhoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

public class GPreferences extends PreferenceActivity {
    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.gpreferences);
        Bundle myBundle = this.getIntent().getExtras();
        String[] list_photosize = myBundle.getStringArray("list_photosize");

        // Entry values are the positions as strings, so three sizes get the values "0", "1" and
        // "2", and the stored setting is an index into the caller's list.
        String[] list_photosizeValues = new String[list_photosize.length];
        for(int ni=0; ni<list_photosize.length; ni++){
        	list_photosizeValues[ni] = Integer.toString(ni);
        }
    	
        String curr_savepath = myBundle.getString("curr_savepath");
        
        ListPreference picSizeListPreference = (ListPreference) GetPreference("list_photosize");
        if(picSizeListPreference != null)
        {
        	picSizeListPreference.setEntries(list_photosize);
        	picSizeListPreference.setEntryValues(list_photosizeValues);
        	String strIdxString = myBundle.getString("mSetting_list_photosize_Index");
        	// The caller sends the current index as a string, such as "1"; setValue then selects
        	// the entry whose value matches, which is the size at that position.
        	picSizeListPreference.setDefaultValue(strIdxString);
        	picSizeListPreference.setValue(strIdxString);
        	Log.i("GPhoto", "photo list idx:" + strIdxString);
        }
        
        // The tilt-shift size list reuses the same labels and index values as the photo-size list
        // and differs only in its stored index.
        picSizeListPreference = (ListPreference) GetPreference("list_tiltshiftpicsize");
        if(picSizeListPreference != null)
        {
        	picSizeListPreference.setEntries(list_photosize);
        	picSizeListPreference.setEntryValues(list_photosizeValues);
        	String strIdxString = myBundle.getString("mSetting_list_tiltshiftpicsize_Index");
        	picSizeListPreference.setDefaultValue(strIdxString);
        	picSizeListPreference.setValue(strIdxString);
        	Log.i("GPhoto", "tiltshift mode pic size list idx:" + strIdxString);
        }

        ListPreference list_savepathPreference = (ListPreference) GetPreference("list_savepath");
        if(list_savepathPreference != null)
        {
        	// Only the summary changes here, to show the caller's current save path.
        	list_savepathPreference.setSummary(curr_savepath);
        }
        
        String[] list_iso = myBundle.getStringArray("list_iso");
        ListPreference list_IsoPreference = (ListPreference) GetPreference("list_iso");
        if(list_IsoPreference != null)
        {
        	list_IsoPreference.setEntries(list_iso);
        	// ISO labels serve as their own values, so the stored setting is the label text
        	// itself.
        	list_IsoPreference.setEntryValues(list_iso);
        	list_IsoPreference.setSummary(myBundle.getString("mCurrParamIso"));
        }
        String[] list_meter = myBundle.getStringArray("list_meter");
        ListPreference list_meterPreference = (ListPreference)GetPreference("list_meter");
        if(list_meterPreference != null)
        {
        	// A missing meter list means metering is not supported, so the item is disabled and
        	// shows a tip in place of choices.
        	if(list_meter != null)
        	{
        		list_meterPreference.setEntries(list_meter);
            	list_meterPreference.setEntryValues(list_meter);
            	list_meterPreference.setSummary(myBundle.getString("mCurrParamMeter"));
        	}
        	else
        	{
        		list_meterPreference.setEnabled(false);
        		list_meterPreference.setSummary(R.string.tips_NoSupportMeter);
        	}
        }
        
        //定义下载按钮的事件
        Preference download_scenePreference = GetPreference("key_download_scene");
        if(download_scenePreference != null)
        {
        	download_scenePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
			        Uri uri = Uri.parse("market://search?q=Camera360 Scene");    			    
			        Intent it = new Intent(Intent.ACTION_VIEW,uri);    	            
			        GPreferences.this.startActivity(it);
					// Returning false leaves the preference's default click handling in place
					// after the market search starts.
					return false;
				}
			});
        }//end if
      
        Preference download_ghostPreference = GetPreference("key_download_ghost");
        if(download_ghostPreference != null)
        {
        	download_ghostPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
        		@Override
        		public boolean onPreferenceClick(Preference preference) {
        			Uri uri = Uri.parse("market://search?q=Camera360 Ghost");    			    
        			Intent it = new Intent(Intent.ACTION_VIEW,uri);    	            
        			GPreferences.this.startActivity(it);
        			return false;
				}
        	});
        }//end if
    }
    //-------------------------------------------------------------------------
    private Preference GetPreference(String mKey)
    {
        // Searches exactly two levels. Each child of the root is cast to PreferenceCategory, so
        // the XML must keep every top-level item a category, or the cast throws. Keys nested
        // deeper than that are not found. The method returns the first match, or null if no key
        // matches.
        PreferenceScreen mRoot = this.getPreferenceScreen();
        Preference retPreference = null;
        for(int i=0;i<mRoot.getPreferenceCount();i++)
        {
            PreferenceCategory ppc=(PreferenceCategory)mRoot.getPreference(i);
            for(int j=0;j < ppc.getPreferenceCount();j++)
            {
            	Preference ppIn = ppc.getPreference(j);
                String strKey = ppIn.getKey();
                if(strKey != null && strKey.equals(mKey))
                {
                	retPreference = ppIn;
                	Log.i("GPhoto", "find:" + mKey);
                	break;
                }
            }
            // The inner break leaves only the inner loop, so this check stops the outer loop as
            // well.
            if(retPreference != null)
            {
                break;
            }
        }
        return retPreference;
    }
    
    //-------------------------------------------------------------------------
}
