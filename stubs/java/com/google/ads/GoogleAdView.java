// Stand-in for the ad service's classes, so the app builds without them: it fetches and shows
// nothing real, only a grey box with the word "Ad".
package com.google.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GoogleAdView extends View {
	private AdSenseSpec mSpec;
	private AdViewListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GoogleAdView(Context context) {
		super(context);
		Init();
	}
	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	private void Init() {
		setBackgroundColor(Color.LTGRAY);
		setMinimumHeight(48);
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickAd();
				}
			}
		});
	}
	public void setAdViewListener(AdViewListener listener) {
		mListener = listener;
	}
	/**
	 * Keeps the spec and reports an immediate, empty fetch.
	 */
	public void showAds(AdSenseSpec spec) {
		mSpec = spec;
		if (mListener != null) {
			mListener.onStartFetchAd();
			mListener.onFinishFetchAd();
		}
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(Math.max(12f, Math.min(getHeight() / 2f, 32f)));
		mPaint.setTextAlign(Paint.Align.CENTER);
		float y = getHeight() / 2f - (mPaint.ascent() + mPaint.descent()) / 2f;
		canvas.drawText("Ad", getWidth() / 2f, y, mPaint);
	}
}
