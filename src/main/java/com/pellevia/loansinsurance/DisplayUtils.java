package com.pellevia.loansinsurance;

import android.content.Context;

/**
 * Display settings read from resources.
 */
final class DisplayUtils {
	private DisplayUtils() {
	}

	/**
	 * Whether grids adapt their column count to the width of their view.
	 */
	static boolean usesAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * The width in pixels that the requested count of grid columns fills.
	 */
	static int getDefaultGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.default_grid_width);
	}
}
