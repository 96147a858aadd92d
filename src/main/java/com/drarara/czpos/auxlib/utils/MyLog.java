/*
 * Writes info-level log messages only while the static isPrintLog flag, false by default, is set.
 */
package com.drarara.czpos.auxlib.utils;

import android.util.Log;

public class MyLog {
	public static String TAG = MyLog.class.getSimpleName();
	public static boolean isPrintLog = false;

	public static void PrintLog(String TAG, String msg) {
		if (isPrintLog) {
			Log.i(TAG, msg);
		}
	}
}
