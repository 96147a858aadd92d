/*
 * Receives broadcasts and, only for one action string, logs it, hands the stored response callback
 * to AuxProxy, runs AuxProxy's response parser and aborts the broadcast. acquireWakeLock
 * separately wakes the screen for a moment using the power service looked up in the constructor.
 */
package com.drarara.czpos.auxlib.broadcastreceiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.drarara.czpos.auxlib.AuxProxy;
import com.drarara.czpos.auxlib.IAuxMessageRespons;
import com.drarara.czpos.auxlib.NcCardLib;

public class KeyReceiver extends BroadcastReceiver {
	private String TAG = KeyReceiver.class.getSimpleName();
	private Context mContext;
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock=null;// 电源锁
	private IAuxMessageRespons mIAuxMessageRespons;
	public KeyReceiver(Context context,IAuxMessageRespons aux) {
		mContext = context;
		mIAuxMessageRespons = aux;
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}
	public void setIAuxMessageRespons(IAuxMessageRespons aux) {
		mIAuxMessageRespons = aux;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if ("com.ncap.aux.KEY145DOWN".equals(intent.getAction())) {
			NcCardLib.getInstance().Log(2, "KeyReceiver接收到了广播");
			// The callback is handed over again on every matching broadcast before the parser
			// runs, so a callback replaced through setIAuxMessageRespons takes effect from the
			// next broadcast.
			AuxProxy.getinstance().SetEventResponce(mIAuxMessageRespons);
			AuxProxy.getinstance().AuxResponseParser();
			// Only has effect on an ordered broadcast, where it stops lower-priority receivers
			// from getting it.
			this.abortBroadcast();
		}

	}

	// 点亮屏幕
	@SuppressWarnings("deprecation")
	@SuppressLint("InvalidWakeLockTag")
	public void acquireWakeLock()
	{
		// Because wakeLock is set back to null below, this check passes on every call.
		if (null == wakeLock )
		{
			wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Tag");
			wakeLock.acquire();

			// Released right after acquiring: ACQUIRE_CAUSES_WAKEUP turns the screen on at
			// acquire, and ON_AFTER_RELEASE lets it stay on a little longer after release.
			wakeLock.release(); 
			wakeLock = null;  
		}
	}

}
