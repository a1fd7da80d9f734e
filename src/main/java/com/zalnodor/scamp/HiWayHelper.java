package com.zalnodor.scamp;

import android.app.Activity;
import android.util.Log;
import android.view.Display;

public class HiWayHelper {
	
	/**
	 * Determine whether the phone is currently in vertical mode or not.
	 * @return true if the display is taller than wide
	 */
	public static boolean isVertical(Activity act) {
		Display d = act.getWindowManager().getDefaultDisplay();
		Log.d("HW", "screen size " + d.getWidth() + "x" + d.getHeight());
		// The comparison is strict, so a square display counts as not vertical.
		return d.getWidth() < d.getHeight(); 
	}
		
}
