package com.wellaren.mobile.view.colorpicker;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A settings entry for a colour: a click opens the ColorPicker on the stored colour, and the
 * picked colour is stored as an int under the entry's key, as SettingManager reads the font
 * colours. It has no default of its own; the first start stores the theme's colours.
 */
public class ColorPickerPreference extends Preference implements ColorPicker.OnColorChangedListener {

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		new ColorPicker(getContext(), this, getPersistedInt(0)).show();
	}

	@Override
	public void colorChanged(int color) {
		if (callChangeListener(color)) {
			persistInt(color);
			notifyChanged();
		}
	}
}
