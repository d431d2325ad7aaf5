/*
 * Shows a dialog with a denoise on/off choice plus denoise and sharpen percentages taken from two
 * seek bars. show(aUse, aDeNoisePercent, aSharpenPercent) seeds the public fields and the
 * controls. OK copies the controls back into the fields and sets mSelOK, while Cancel only clears
 * mSelOK, so the fields keep their seeded values. Three preset buttons move both seek bars at
 * once, and the seek bar listeners keep each percent label in step with its bar.
 */
package mineRio.Android.GPhoto;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class DeNoiseDialog extends Dialog {
	public boolean mSelOK;
	public boolean mUse;
	public int mDeNoisePercent;
	public int mSharpenPercent;
	private Button btnOK;
	private Button btnCancel;
	private RadioButton rbUse;
	private RadioButton rbNoUse;
	private TextView tvDeNoisePercent;
	private SeekBar seekDeNoise;
	private TextView tvSharpenPercent;
	private SeekBar seekSharpen;
	private Button btnDefault_1;
	private Button btnDefault_2;
	private Button btnDefault_3;
	private Context mContext;
	/**
	 * Inflates the layout and attaches every listener once, so each later show call only has to
	 * update the state of the controls.
	 */
	public DeNoiseDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.denoise_dialog);
		btnOK = (Button) findViewById(R.id.btn_dlgden_ok);
		btnCancel = (Button) findViewById(R.id.btn_dlgden_cancel);
		rbUse = (RadioButton) findViewById(R.id.dlgden_rb_use);
		rbNoUse = (RadioButton) findViewById(R.id.dlgden_rb_nouse);
		tvDeNoisePercent = (TextView) findViewById(R.id.dlgden_denpercent);
		seekDeNoise = (SeekBar) findViewById(R.id.seekDenoise);
		tvSharpenPercent = (TextView) findViewById(R.id.dlgden_sharpenpercent);
		seekSharpen = (SeekBar) findViewById(R.id.seekSharpen);
		btnDefault_1 = (Button) findViewById(R.id.btnDlgDenDefault_1);
		btnDefault_2 = (Button) findViewById(R.id.btnDlgDenDefault_2);
		btnDefault_3 = (Button) findViewById(R.id.btnDlgDenDefault_3);
		// Cancel leaves mUse and both percentages as they were seeded.
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelOK = false;
				dismiss();
			}
		});
		btnOK.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelOK = true;
				mUse = rbUse.isChecked();
				mDeNoisePercent = seekDeNoise.getProgress();
				mSharpenPercent = seekSharpen.getProgress();
				dismiss();
			}
		});
		// This listener also fires for setProgress calls made in code, which is how the preset
		// buttons update the labels.
		seekDeNoise.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				tvDeNoisePercent.setText(Integer.toString(progress) + "%");
			}
		});
		seekSharpen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				tvSharpenPercent.setText(Integer.toString(progress) + "%");
			}
		});
		
		// The presets only move the bars. Nothing is stored until OK copies the progress values.
		btnDefault_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekDeNoise.setProgress(6);
				seekSharpen.setProgress(0);
			}
		});
		
		btnDefault_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekDeNoise.setProgress(15);
				seekSharpen.setProgress(8);
			}
		});

		btnDefault_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekDeNoise.setProgress(30);
				seekSharpen.setProgress(16);
			}
		});
	}
	/**
	 * Use this overload rather than the plain show, so the fields and controls are reset each time
	 * the dialog opens. The labels are set directly because setProgress does not notify the
	 * listener when the value is unchanged.
	 */
	public void show(boolean aUse,int aDeNoisePercent,int aSharpenPercent)
	{
		mUse = aUse;
		mDeNoisePercent = aDeNoisePercent;
		mSharpenPercent = aSharpenPercent;
		// Reset here so that closing the dialog without pressing OK, including with the back key,
		// reports no selection.
		mSelOK = false;
		rbUse.setChecked(mUse);
		rbNoUse.setChecked(!mUse);
		seekDeNoise.setProgress(mDeNoisePercent);
		tvDeNoisePercent.setText(Integer.toString(mDeNoisePercent) + "%");
		seekSharpen.setProgress(mSharpenPercent);
		tvSharpenPercent.setText(Integer.toString(mSharpenPercent) + "%");
		super.show();
	}
}
