/*
 * Builds a device identifier string. On Android releases whose major version parses below 6, it
 * takes the Wi-Fi MAC address, falling back to the wlan0 interface, and returns its MD5 hash as
 * lowercase hex. On later releases it joins the secure ANDROID_ID setting with Build.SERIAL. The
 * MAC lookup may switch Wi-Fi on and block the calling thread with 250 ms sleeps before turning
 * Wi-Fi off again.
 */
package com.calritec.uyaniktvlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UniqueDeviceId
{
	/**
	 * Used for system services, the package manager and the content resolver; set once by the
	 * constructor.
	 */
	private Context mContext = null;

	public UniqueDeviceId(Context context)
	{
	    mContext = context;
	}

	
	/**
	 * Returns null for null input and an empty string if MD5 is unavailable. Otherwise each digest
	 * byte becomes two hex digits, with a leading 0 added for bytes up to 0x0F, so 0x0A gives "0a"
	 * and the 16-byte digest gives 32 characters.
	 */
	private String createHexString(String aString) { 
		if(null == aString)
			return null;
		
		String strHexString = new String(); 
		try { 
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			md.update(aString.getBytes(), 0, aString.length()); 
			byte[] byteDigest = md.digest(); 

			int i; 
			for (i = 0; i < byteDigest.length; i++) { 
				if (((int) byteDigest[i] & 0xff) <= 0x0F) 
					strHexString += "0"; 
				strHexString += Integer.toHexString((int) byteDigest[i] & 0xFF); 
			} 
			strHexString = strHexString.toLowerCase(Locale.US);
		} catch (NoSuchAlgorithmException e) { 
			e.printStackTrace(); 
		} 
		return strHexString; 
	}	 
	
	
	private String getWLANMAC()
	{
		WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// Returns whatever WifiManager reports for the current connection, which may be null.
		return wifiInf.getMacAddress();
	}	
	
	
    /**
     * The id is the hex digest of the MAC, not the address itself. A null or empty WifiManager
     * result triggers the interface lookup on wlan0.
     */
    public String _getUniqueDeviceId()
    {
    	String uniqueID = getWLANMAC();
    	if (uniqueID == null || uniqueID.length() == 0)
    	    uniqueID = getMACAddress("wlan0");
    	
    	return createHexString(uniqueID);
    }
	
    
    
	/**
	 * Tries three sources in turn: the WifiManager MAC, then the same after turning Wi-Fi on if
	 * CHANGE_WIFI_STATE is granted, then the hardware address of the named network interface.
	 */
	@SuppressLint("HardwareIds")
	public String getMACAddress(String interfaceName) {
		Boolean needReEnableWifi = false;
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiManager.getConnectionInfo();
		String mac = wifiInf.getMacAddress();

		// Temporarily switch Wi-Fi on so the adapter reports its MAC, waiting up to 100 x 250 ms
		if(mac == null && !wifiManager.isWifiEnabled())
		{
			if(mContext.getPackageManager().checkPermission(Manifest.permission.CHANGE_WIFI_STATE, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED)
			{
				wifiManager.setWifiEnabled(true);
				needReEnableWifi = true;
				// Polls every 250 ms until a MAC appears or 100 tries pass, at most about 25
				// seconds. An interrupt or any other exception ends polling early.
				for(int i = 100; mac == null && i > 0; --i)
				{
					try
					{
						Thread.sleep(250);
						wifiInf = wifiManager.getConnectionInfo();
						mac = wifiInf.getMacAddress();
					}
					catch (Exception ignored) {
						break;
					}
				}
			}
		}
			
		if (mac == null || mac.length() == 0 || mac.equalsIgnoreCase("02:00:00:00:00:00")) {
			try {
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces) {
					// With a null name every interface is read and each one overwrites mac, so the
					// last one listed wins. An interface without a hardware address ends the
					// method with an empty string.
					if (interfaceName != null) {
						if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
					}
					byte[] macBytes = intf.getHardwareAddress();
					if(macBytes == null)
						return "";
					StringBuilder buf = new StringBuilder();
					for (byte mac1 : macBytes) {
						// Bytes print as uppercase two-digit hex joined by colons, so {0x0A, 0xFF}
						// gives "0A:FF" once the trailing colon is removed.
						buf.append(String.format("%02X:", mac1));
					}
					if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
					mac = buf.toString();
				}
			}
			catch (Exception ignored)
			{
			}
		}

		// Wi-Fi is switched off again only if this call switched it on.
		if(needReEnableWifi)
			wifiManager.setWifiEnabled(false);
	    
		return mac;
	}	 
    
    
    public String getUniqueDeviceId(boolean onlyDigitsAlpha)
    {
    	String max = "";
    	int iMaxVersion = 6;
    	
    	String sVersionSDK = android.os.Build.VERSION.RELEASE;
        // Takes the major version from RELEASE: "5.1.1" gives 5, "10" has no dot and gives 10, and
        // a non-numeric value keeps the default 6, choosing the ANDROID_ID path.
        int i = sVersionSDK.indexOf('.');
        if (i < 0) i = sVersionSDK.length();
        try { iMaxVersion = Integer.parseInt(sVersionSDK.substring(0, i)); } 
        catch (NumberFormatException ignored) {}
    	
    	if (iMaxVersion < 6)
    	    max = _getUniqueDeviceId();
    	else
    	{
    	    String m_szDevIDShort = android.os.Build.SERIAL;
    	    max = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
    	    if (m_szDevIDShort != null)
        	    max = max + m_szDevIDShort;
    	}
		// Inserts an underscore after the first character, so "abc" becomes "a_bc"; strings of
		// length 0 or 1 are left unchanged.
		if (onlyDigitsAlpha && max != null && max.length() > 1)
			max = max.substring(0, 1) + "_" + max.substring(1, max.length());
    	return max;
    }
    
}
