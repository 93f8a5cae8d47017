/*
 * Converts IPv4 addresses between packed ints, raw bytes and InetAddress objects. getWifiAddress
 * reads the int address of the current Wi-Fi connection, turns it into dotted-decimal text and
 * parses that text back into an InetAddress. fromBytes builds the same kind of text from a slice
 * of bytes. Both return null when the text cannot be resolved.
 */
package app.net.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddressUtil {
	
	private static String ipToString(int i) {
		byte[] bytes = ipToBytes(i);
		String str = "";
		for (int j = bytes.length-1; j >= 0; j--) {
			str += (bytes[j] & 0xFF);
			if (j > 0) str += ".";
		}
		return str;
	}
	
	private static byte[] ipToBytes(int i) {
		byte[] bytes = new byte[4];
		for (int j = 0; j < bytes.length; j++) {
			// Multiplication binds tighter than the shift, so bytes[0] receives the top byte of
			// the int and bytes[3] the lowest.
			bytes[j] = (byte) (i >>> (3-j)*8 & 0xFF);
		}
		return bytes;
	}
	
	public static InetAddress getWifiAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        String ipString = ipToString(ip);
        
        InetAddress address = null;
		try {
			address = InetAddress.getByName(ipString);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        
        return address;
	}
	
	/**
	 * Each of the length bytes becomes an unsigned decimal part, and the parts are joined by dots.
	 * A 4-byte slice therefore gives an IPv4 literal for getByName to parse.
	 */
	public static InetAddress fromBytes(byte[] bytes, int offset, int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			int v = bytes[offset+i] & 0xFF;
			builder.append(Integer.toString(v));
			if (i != length-1) builder.append('.');
		}
		
		InetAddress address = null;
		try {
			address = InetAddress.getByName(builder.toString());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
        return address;
	}

}
