// Stand-in for the ad service's classes, so the app builds without them: it fetches and shows
// nothing real. The setters only keep their values.
package com.google.ads;

public class AdSenseSpec {
	public enum AdType { TEXT, IMAGE, TEXT_IMAGE }

	private String mClientId;
	private String mCompanyName;
	private String mAppName;
	private String mKeywords;
	private String mChannel;
	private AdType mAdType = AdType.TEXT;
	private boolean mAdTestEnabled;

	public AdSenseSpec(String clientId) {
		mClientId = clientId;
	}
	public AdSenseSpec setCompanyName(String companyName) {
		mCompanyName = companyName;
		return this;
	}
	public AdSenseSpec setAppName(String appName) {
		mAppName = appName;
		return this;
	}
	public AdSenseSpec setKeywords(String keywords) {
		mKeywords = keywords;
		return this;
	}
	public AdSenseSpec setChannel(String channel) {
		mChannel = channel;
		return this;
	}
	public AdSenseSpec setAdType(AdType adType) {
		mAdType = adType;
		return this;
	}
	public AdSenseSpec setAdTestEnabled(boolean enabled) {
		mAdTestEnabled = enabled;
		return this;
	}
}
