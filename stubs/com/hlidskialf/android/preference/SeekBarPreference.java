/*
 * Stand-in for hlidskialf's SeekBarPreference (a small outside preference that can't be had):
 * an int preference edited with a seek bar in its dialog, kept in the preferences and
 * reported to the change listener as an Integer.
 */
package com.hlidskialf.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SeekBarPreference extends DialogPreference {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private SeekBar mSeekBar;
	private int mMax;
	private int mValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	@Override
	protected View onCreateDialogView() {
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);
		return mSeekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int value = mSeekBar.getProgress();
		if (positiveResult && callChangeListener(Integer.valueOf(value))) {
			mValue = value;
			persistInt(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return Integer.valueOf(a.getInt(index, 0));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		mValue = restoreValue ? getPersistedInt(mValue) : ((Integer) defaultValue).intValue();
	}
}
