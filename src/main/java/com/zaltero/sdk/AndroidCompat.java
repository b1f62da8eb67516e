/*
 * Shared static display fields; loading the class parses the SDK level string.
 */
package com.zaltero.sdk;

import android.graphics.Point;
import android.os.Build;

class AndroidCompat {
	protected static boolean initialized = false;
	protected static Point displaySize;
	
	
	static {
		Integer.parseInt(Build.VERSION.SDK);
	}
}
