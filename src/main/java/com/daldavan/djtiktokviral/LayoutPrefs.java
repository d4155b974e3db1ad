package com.daldavan.djtiktokviral;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The grid's layout settings.
 */
final class LayoutPrefs {

	static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

	// the settings screen's checkbox, on by default
	static boolean useAdaptiveColumns(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS, true);
	}

	// the width in px that the default column count is laid out for
	static int getReferenceWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
