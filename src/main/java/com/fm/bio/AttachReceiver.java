/*
 * Turns the USB attach and detach broadcasts into LIVESCAN_MSG_IN and LIVESCAN_MSG_OUT messages,
 * posted through the FrameLink that created this receiver.
 */
package com.fm.bio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

final class AttachReceiver extends BroadcastReceiver {

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			transport.notifyHandler(ID_Fpr.LIVESCAN_MSG_IN);
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			transport.notifyHandler(ID_Fpr.LIVESCAN_MSG_OUT);
		}
	}
	AttachReceiver(FrameLink tp) {
		transport = tp;
	}

	private FrameLink transport;
}
