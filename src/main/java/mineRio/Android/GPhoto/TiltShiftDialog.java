/*
 * Edits tilt-shift options (type, blur, colour and a step value) through three radio groups and a
 * seek bar. show preloads both the public fields and the controls from the caller's values. OK
 * reads the controls back and sets mSelOK, and Cancel only clears mSelOK.
 */
package mineRio.Android.GPhoto;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;

public class TiltShiftDialog extends Dialog {
	public boolean mSelOK;
	/**
	 * Indices into rbType, rbBlur and rbColor in their array order. mStepValue is the seek bar
	 * progress.
	 */
	public int mTypeIdx;
	public int mBlurIdx;
	public int mColorIdx;
	public int mStepValue;
	private Button btnOK;
	private Button btnCancel;
	private RadioButton[] rbType;
	private RadioButton[] rbBlur;
	private RadioButton[] rbColor;
	private SeekBar seekStep;
	/**
	 * Results are only meaningful after dismissal. Read mSelOK first; on cancel the fields keep
	 * the values passed to show().
	 */
	public TiltShiftDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tiltshift_dialog);
		btnOK = (Button) findViewById(R.id.btnTsOK);
		btnCancel = (Button) findViewById(R.id.btnTsCancel);
		// The array order defines the index: 0 is rbTypeGuass and 1 is rbTypeFocus. The blur and
		// colour arrays follow the same rule.
		rbType = new RadioButton[] {
				(RadioButton) findViewById(R.id.rbTypeGuass),
				(RadioButton) findViewById(R.id.rbTypeFocus) };
		rbBlur = new RadioButton[] {
				(RadioButton) findViewById(R.id.rbBlur00),
				(RadioButton) findViewById(R.id.rbBlur01),
				(RadioButton) findViewById(R.id.rbBlur02) };
		rbColor = new RadioButton[] {
				(RadioButton) findViewById(R.id.rbColor00),
				(RadioButton) findViewById(R.id.rbColor01),
				(RadioButton) findViewById(R.id.rbColor02) };
		seekStep = (SeekBar) findViewById(R.id.SeekBarBlurStep);
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelOK = false;
				dismiss();
			}
		});
		// Only OK copies the controls into the public fields.
		btnOK.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no button in a group is checked, the value preloaded by show is kept.
				mTypeIdx = GetChecked(rbType, mTypeIdx);
				mBlurIdx = GetChecked(rbBlur, mBlurIdx);
				mColorIdx = GetChecked(rbColor, mColorIdx);
				mStepValue = seekStep.getProgress();
				mSelOK = true;
				dismiss();
			}
		});
	}
	/**
	 * Preloads the fields so that a cancelled dialog reports the caller's own values back.
	 */
	public void show(int aTypeIdx,int aBlurIdx,int aColorIdx,int aStepValue)
	{
		mTypeIdx = aTypeIdx;
		mBlurIdx = aBlurIdx;
		mColorIdx = aColorIdx;
		mStepValue = aStepValue;
		// Cleared up front, so a dismissal by any path other than OK reports a cancel.
		mSelOK = false;
		SetChecked(rbType, mTypeIdx);
		SetChecked(rbBlur, mBlurIdx);
		SetChecked(rbColor, mColorIdx);
		seekStep.setProgress(mStepValue);
		super.show();
	}
	private void SetChecked(RadioButton[] aButtons,int aIndex) {
		// An index out of range leaves the group unchanged.
		if (aIndex >= 0 && aIndex < aButtons.length) {
			aButtons[aIndex].setChecked(true);
		}
	}
	/**
	 * Returns the first checked index, scanning in array order.
	 */
	private int GetChecked(RadioButton[] aButtons,int aDefault) {
		for (int i = 0;i < aButtons.length;i++) {
			if (aButtons[i].isChecked()) {
				return i;
			}
		}
		return aDefault;
	}
}
