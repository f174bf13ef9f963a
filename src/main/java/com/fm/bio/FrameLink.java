/*
 * Handles the USB side of the scanner and builds BMP images. The constructor registers attach and
 * detach receivers. openDevice then finds the device with the fixed ids, requests permission when
 * needed, claims a mass-storage or HID interface and picks the endpoints, after which readData and
 * writeData exchange command blocks with it. Each transfer is a 31-byte command, an optional data
 * phase and a 13-byte status read, and commandTag advances once per status read. close releases
 * the receivers and the connection, and makeBmp is a static helper that does not touch the USB
 * state.
 */
package com.fm.bio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;

public final class FrameLink {

    /**
     * Wraps an 8-bit greyscale image of width0*height0 bytes in a BMP file: 54 header bytes, a
     * 1024-byte palette, then the pixels from offset 1078. Width and height are written
     * little-endian; for example, 256 becomes 00 01 00 00 and 360 becomes 68 01 00 00. Rows are
     * copied without padding, which matches BMP row alignment only when width0 is a multiple of 4,
     * as 256 is.
     */
    public static byte[] makeBmp(byte[] buffer, int width0, int height0) {
        int imgSize = width0*height0+1078;
        byte[] bmp = new byte[imgSize];

        // The offset field 54,4,0,0 equals 54 + 4*256 = 1078, the start of the pixel data.
        byte[] header = {
                //file header(0,14)
                0x42,0x4d,				//文件格式标识 byte 0
                0,0,0,0,				//文件大小(in byte) byte 2
                0,0,					//reserved byte 6
                0,0,					//reserved	byte 8
                54,4,0,0,				//位图中第一个像素点的位置偏移量 byte 10
                //information header(40byte,0x28)
                0x28,0,0,0,				//信息头大小 byte 14
                0,0,0,0,				//width byte 18
                (byte)(height0&0xFF),0x00,0x00,0x00,	//height byte 22
                1,0,					//target plat,1 byte 26
                8,0,					//bits per pixel,8 byte 28
                //compression byte 30
                0,0,0,0,
                //image data length byte 34
                0,0,0,0,
                0,0,0,0,				//水平分辨率  byte 38
                0,0,0,0,				//垂直分辨率 byte 42
                //圖片使用的顏色數(byte 46)
                0,0,0,0,
                //重要的顏色數(byte 50)
                0,0,0,0
        };
        //palette information 256*32/8 = 1024bytes
        //real data byte 1078
        header[18] = (byte) (width0&0xff);
        header[19] = (byte) ((width0>>8)&0xff);
        header[20] = (byte) ((width0>>16)&0xff);
        header[21] = (byte) ((width0>>24)&0xff);
        header[22] = (byte) (height0&0xff);
        header[23] = (byte) ((height0>>8)&0xff);
        header[24] = (byte) ((height0>>16)&0xff);
        header[25] = (byte) ((height0>>24)&0xff);
        System.arraycopy(header, 0, bmp, 0, 54);

        byte[] palette = new byte[1024];
        int color = 0;
        // Entry i is (i, i, i, 0) in blue, green, red, reserved order, so pixel 0 is black and
        // pixel 255 is white; 256 entries of 4 bytes fill the 1024 bytes.
        for(int index=0;index<(256*32/8);index+=4)
        {
            palette[index+2] = (byte) color;
            palette[index+1] = (byte) color;
            palette[index+0] = (byte) color;
            palette[index+3] = 0;
            color = color+1;
        }
        System.arraycopy(palette, 0, bmp, 54, 1024);
        //BMP rows are stored bottom-up
        for (int i = 0; i < height0; i++)
        {
            // A positive height means bottom-up storage, so source row i lands at row height0-1-i.
            // With 360 rows, row 0 goes to 1078 + 359*width0.
            System.arraycopy(buffer, i*width0, bmp, 1078+(height0-1-i)*width0, width0);
        }
        return bmp;
    }

    public FrameLink(Context context, Handler handler) {
	  permissionReceiver = new PermissionReceiver(this);
	  attachReceiver = new AttachReceiver(this);
	  this.context = context;
	  this.handler = handler;
	  // openDevice accepts only a device with exactly these ids.
	  vendorId = 0x2109;
	  productId = 0x7638;
	  // On a new instance this flag is always false, so both actions are registered with the same
	  // receiver; close() unregisters them.
	  if (false == receiverRegistered) {
	      IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	      IntentFilter filter1 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
	      context.registerReceiver(attachReceiver, filter);
	      context.registerReceiver(attachReceiver, filter1);

	      receiverRegistered = true;
	  }
  }

  /**
   * Posts a message with what set to ID_Fpr.LIVESCAN_MSG_KEY and the given code in arg1. Without a
   * handler, the notification is dropped.
   */
  public final void notifyHandler(int msg)
  {
	  if(handler==null){
		  return;
      }
      Message message = handler.obtainMessage();
      message.what = ID_Fpr.LIVESCAN_MSG_KEY;
      message.arg1 = msg;
      handler.sendMessage(message);
  }


  /**
   * Return codes are 0 when the device is opened and claimed, -1 when there is no UsbManager, -2
   * when there are no devices or no matching device with a supported interface, -3 when open or
   * claim fails, and -4 when permission was requested. After -4, a later call is needed once the
   * grant arrives as LIVESCAN_MSG_PERMISSION.
   */
  public final int openDevice() {
      usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

      if (usbManager == null) {
          return -1;
      }

      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
      if (deviceList == null || deviceList.size() == 0) {
          return -2;
      }

      Iterator<UsbDevice> iterator = deviceList.values().iterator();
      UsbDevice device;

      // The same action string is used by the permission filter below and checked by
      // PermissionReceiver, which ties the grant broadcast to this request.
      PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
         new Intent("com.android.example.USB_PERMISSION"), 0);
      while (iterator.hasNext()) {
          device = iterator.next();
          int ven = device.getVendorId();
          int pro = device.getProductId();
          // The first matching device with a supported interface is used. A match without such an
          // interface lets the loop continue, and the method ends in -2.
          if (ven == vendorId && pro == productId) {
        	  // The permission receiver is registered only once, the first time a matching device
        	  // is seen.
        	  if (false == permissionRegistered) {
        	      IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        	      context.registerReceiver(permissionReceiver, filter);

        	      permissionRegistered = true;
          	  }

        	  if (false == usbManager.hasPermission(device)) {
              	  usbManager.requestPermission(device, permissionIntent);
              	  return -4;
              }

              // Get the first supported interface, then open the device and claim it
              usbInterface = findInterface(device);
              if (usbInterface != null) {
            	  boolean claimed = false;
            	  UsbDeviceConnection newConnection = usbManager.openDevice(device);
            	  if (newConnection != null) {
            		  // claimInterface with force set to true lets Android detach a kernel driver.
            		  // If the claim is refused, the new connection is closed and the connection
            		  // field keeps its earlier value.
            		  if (newConnection.claimInterface(usbInterface, true)) {
            			  connection = newConnection;
            			  claimed = true;
            		  } else {
            			  newConnection.close();
            		  }
            	  }
                  if (claimed) {
                	  selectEndpoints(usbInterface);
                      return 0;
                  } else {
                	  return -3;
                  }
              }
          }
      }

      return -2;
  }

  /**
   * Each flag is cleared, so a second call does nothing. The interface is released before the
   * connection is closed, and afterwards readData and writeData need a new openDevice because
   * connection is null.
   */
  public final void close() {
      if (receiverRegistered) {
    	  receiverRegistered = false;
          context.unregisterReceiver(attachReceiver);
      }
      if (permissionRegistered) {
    	  context.unregisterReceiver(permissionReceiver);
          permissionRegistered = false;
      }

      if (connection != null) {
          connection.releaseInterface(usbInterface);
          usbInterface = null;
          connection.close();
          connection = null;
      }
  }

  // Select bulk in/out endpoints
  private void selectEndpoints(UsbInterface usbInt) {
      UsbEndpoint inEP = null;
      UsbEndpoint outEP = null;
      // Endpoints are sorted by direction only, with 0 meaning host to device; if there are
      // several in one direction, the last one wins.
      for (int i = 0; i < usbInt.getEndpointCount(); i++) {
          UsbEndpoint tmpEP = usbInt.getEndpoint(i);
          if (tmpEP.getDirection() == 0) {
              outEP = tmpEP;		// Host-Device
          } else {
              inEP = tmpEP;			// Device-Host
          }
      }

      // bulkIn and bulkOut change only when both directions were found; otherwise they keep their
      // earlier values, which are null on a new instance.
      if (inEP != null && outEP != null) {
          bulkIn = inEP;
          bulkOut = outEP;
      }
  }

  /**
   * Returns the first interface that is either USB mass storage with the SCSI transparent command
   * set and bulk-only transport (0x08, 0x06, 0x50) or HID with no subclass and no protocol (0x03,
   * 0, 0). Returns null if there is none.
   */
  private static UsbInterface findInterface(UsbDevice usbDev) {
      UsbInterface intf = null;
      for (int i = 0; i < usbDev.getInterfaceCount(); i++) {
          intf = usbDev.getInterface(i);
          if ((intf.getInterfaceClass() == 0x08) && 
        	  (intf.getInterfaceSubclass() == 0x06 && 
        	   intf.getInterfaceProtocol() == 0x50)) {
        	  // driver type 3
        	  return intf;
          }
          else if ((intf.getInterfaceClass() == 0x03) &&
        		  (intf.getInterfaceSubclass() == 0x00 &&
        		   intf.getInterfaceProtocol() == 0x00)) {
        	  // driver type 2
        	  return intf;
          }
      }
      return null;
  }

  /**
   * @param dir Transfer direction flag
   * @param dataLength length of data in byte
   * @param buffer Command block, the first 10 bytes are sent
   * @return 0 on success, -5 on transfer failure
   */
  private int sendCommand(byte dir, int dataLength, byte[] buffer) {
	  // Builds the 31-byte block sent on bulkOut: the USBC signature, tag bytes in 4 to 7, the
	  // data length little-endian in 8 to 11 (92160 gives 00 68 01 00), the direction flag in 12,
	  // 16 in byte 14, and the first 10 bytes of buffer in 15 to 24. The remaining bytes stay
	  // zero, and buffer needs at least 10 bytes.
	  byte[] tmp = new byte[31];

      tmp[0] = (byte) 'U';
      tmp[1] = (byte) 'S';
      tmp[2] = (byte) 'B';
      tmp[3] = (byte) 'C';

      tmp[4] = (byte) commandTag;
      tmp[5] = (byte) (commandTag >> 8);
      tmp[6] = (byte) (commandTag >> 16);
      tmp[7] = (byte) (commandTag >> 24);

      tmp[8] = (byte) dataLength;
      tmp[9] = (byte) (dataLength >> 8);
      tmp[10] = (byte) (dataLength >> 16);
      tmp[11] = (byte) (dataLength >> 24);

      tmp[12] = dir;
      tmp[13] = 0;
      tmp[14] = 16;

      System.arraycopy(buffer, 0, tmp, 15, 10);

      // Succeeds only if all 31 bytes were sent within 2000 ms.
      int retCode = connection.bulkTransfer(bulkOut, tmp, 31, 2000);
      if (retCode == 31) {
          return 0;
      } else {
          return -5;
      }
  }

  private int readStatus() {
      byte[] buffer = new byte[13];
      // Reads the 13-byte status reply with a 1000 ms timeout, checking only its length.
      // commandTag advances even on failure, so every command after a status read carries a new
      // tag.
      int retCode = connection.bulkTransfer(bulkIn, buffer, 13, 1000);
      commandTag++;

      if (retCode == 13) {
          return 0;
      } else {
          return -6;
      }
  }

  /**
   * Sends a device-to-host command (flag 0x80) for len bytes, then reads into dest until all len
   * bytes have arrived, so dest must hold len bytes. A negative transfer result counts as a retry
   * and any received data resets the count, so three failures in a row stop the loop.
   */
  public final int readData(byte[] buffer, byte[] dest, int len) {
      byte[] tmp = new byte[len];
      int offset = 0, retries = 0;
      int bytesLeft = len;

      int ret = sendCommand((byte) 0x80, len, buffer);

      if (ret == 0) {
          while (retries < 3) {
              // tmp is refilled from its start each time and copied to dest at offset. For
              // example, with len 92160 and a first chunk of 16384, offset becomes 16384 and
              // bytesLeft 75776.
              int count = connection.bulkTransfer(bulkIn, tmp, bytesLeft, 2000);
              if (count < 0)
                  retries++;
              else {
            	  System.arraycopy(tmp, 0, dest, offset, count);
                  offset += count;
                  bytesLeft -= count;
                  retries = 0;
              }
              if (bytesLeft == 0)
                  break;
          }

          // After a short transfer, the status reply is still read, but the result is then -6
          // whatever that read returned.
          if (bytesLeft == 0 && retries < 3) {
              ret = readStatus();
          } else {
              readStatus();
              ret = -6;
          }
      }

      return ret;
  }

  /**
   * Sends a host-to-device command (flag 0) for len bytes, then the data in one bulk transfer that
   * must move all len bytes within 2000 ms, otherwise the result is -5. If the command send fails,
   * its -5 is returned before any data is sent, and on success the status read decides the result
   * (0 or -6).
   */
  public final int writeData(byte[] buffer, byte[] data, int len) {
      int ret = sendCommand((byte) 0, len, buffer);
      if(ret != 0) {
          return ret;
      }

      int retCode = connection.bulkTransfer(bulkOut, data, len, 2000);
      if (retCode == len) {
          ret = readStatus();
      } else {
    	  ret = -5;
      }
      return ret;
  }

  private int vendorId;
  private int productId;

  /**
   * connection, bulkIn, bulkOut and usbInterface are null until openDevice succeeds, and
   * connection and usbInterface are null again after close. The transfer methods need them set.
   */
  private UsbManager usbManager;
  private Context context;
  private Handler handler;
  private UsbDeviceConnection connection;
  private UsbEndpoint bulkIn;
  private UsbEndpoint bulkOut;
  private UsbInterface usbInterface;

  private boolean receiverRegistered = false;
  private boolean permissionRegistered = false;
  private BroadcastReceiver permissionReceiver;
  private BroadcastReceiver attachReceiver;

  /**
   * This is the starting tag; readStatus increments it after every exchange.
   */
  private int commandTag = 0x97985D;
}
