/*
 * Shows a title-less dialog with a text ad banner and three buttons, and records in mSelOK how the
 * user left it. show() resets mSelOK to false. Cancel leaves it false, while OK, Buy and a click
 * on the ad set it true before dismissing, so a caller reads mSelOK after dismissal to decide
 * whether to go on. Buy also opens a market search through the Context given to the constructor.
 */
package mineRio.Android.GPhoto;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.ads.AdSenseSpec;
import com.google.ads.AdViewListener;
import com.google.ads.GoogleAdView;

public class GAdDialog extends Dialog {
	//---------------------------------------------------
	public boolean mSelOK;

	private Context mContext;
	private Button   btnOK;
	private Button   btnCancel;
	private Button   btnBuy;
	public  GAdDialog(Context context) {
		super(context);
		mContext = context;
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.ad_dialog);

		this.btnOK = (Button)findViewById(R.id.addlg_ok);
		this.btnBuy = (Button)findViewById(R.id.addlg_buy);
		this.btnCancel = (Button)findViewById(R.id.addlg_cancel);

		//设置广告条
		StartAD();

		this.btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//close adv dlg;
				mSelOK = false;
				dismiss();
			}
		});

		this.btnOK.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//close adv dlg;
				mSelOK = true;
				dismiss();
			}
		});

		//purchase no ADs;
		this.btnBuy.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//close adv dlg;
				mSelOK = true;
				dismiss();

				//start market to buy app;
			    Uri uri = Uri.parse("market://search?q=Camera 360 Ads Free");    			    
			    Intent it = new Intent(Intent.ACTION_VIEW,uri);    	            
	            mContext.startActivity(it);
			}
		});

		
	}
	
	@Override
	public void show() {
		// Reset on each show so a true left over from an earlier showing is not read as this
		// showing's choice.
		mSelOK = false;
		super.show();
	}

	private void StartAD(){
		// Retrieve the ad view
		GoogleAdView googleAdView = (GoogleAdView) findViewById(R.id.adview);
		googleAdView.setVisibility(View.VISIBLE);
		// Assign each AdSenseSpec parameter explicitly
		AdSenseSpec adSenseSpec = new AdSenseSpec("ca-mb-app-pub-XXXXXXXXXXXXXXXX")// client id
				.setCompanyName("Example Co")
				.setAppName("camera360")
				.setKeywords("love,vocation,nikon,canon,sony,samsung,smusic,ringtone,video,lyrics,mp3,celebrity,top+music,artist,free,hip,hop,rock,pop,buy music,music player,picture,image,stories,android+game,mobile+game,fun,entertainment")
				.setChannel("CHANNEL_ID")
				.setAdType(AdSenseSpec.AdType.TEXT).setAdTestEnabled(false);

		googleAdView.showAds(adSenseSpec);

		
		//点击广告后adsense的处理
		googleAdView.setAdViewListener(new AdViewListener() {
			@Override
			public void onStartFetchAd() {
			}

			@Override
			public void onFinishFetchAd() {
			}

			@Override
			public void onClickAd() {
				mSelOK = true;
				dismiss();
			}
		});


	}
}
