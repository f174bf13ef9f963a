/*
 * Turns a granted USB permission broadcast into a LIVESCAN_MSG_PERMISSION message, posted through
 * the FrameLink that created this receiver.
 */
package com.fm.bio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

final class PermissionReceiver extends BroadcastReceiver {

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Denials and other actions are ignored, so only a grant reaches the handler.
		if (action.equals("com.android.example.USB_PERMISSION")) {
			boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			if (isGranted) {
				transport.notifyHandler(ID_Fpr.LIVESCAN_MSG_PERMISSION);
			}
	      }
	}
	PermissionReceiver(FrameLink tp) {
		transport = tp;
	}

	private FrameLink transport;
}
