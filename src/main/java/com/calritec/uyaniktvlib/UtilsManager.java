package com.calritec.uyaniktvlib;

import android.app.Activity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("unused")
public class UtilsManager
{
	/**
	 * Created lazily. Only the activity from the first getInstance call is kept, and later
	 * arguments are ignored.
	 */
	private static UtilsManager 	_instance = null;
	private Activity mActivity;

	
	private UtilsManager(Activity activity)
	{
		mActivity = activity;
	}


	/**
	 * getInstance(null) creates the singleton without an activity if none exists yet.
	 */
	public static long currentTimeMillis()
	{
        // Local clock corrected by the difference to the server time set via setServerTime()
        return System.currentTimeMillis() - getInstance(null).mServerTimeDiff;
	}
	
	
	
    public static long currentTime()
    {
    	return currentTimeMillis() / 1000;
    }

    private long	mServerTimeDiff = 0;						///< Time diff between client and server
	
    
    /**
     * Example: server time 1000 s while the local clock reads 1,000,500 ms gives a diff of 500 ms,
     * so currentTimeMillis() returns 1,000,000.
     */
    public void setServerTime(long serverTime)
    {
    	// serverTime is in seconds
    	mServerTimeDiff = System.currentTimeMillis() - serverTime * 1000;

    }
	
	
	/**
	 * @return UtilsManager instance
	 */
	public static UtilsManager getInstance(Activity activity)
	{
	  if (_instance == null)
		  _instance = new UtilsManager(activity);
	  
	  return _instance;
	}
	

	/**
	 * MD5 hashing utility
	 * @param str string
	 * @return MD5 hash
	 */
	public static final String md5(final String str)
	{
		try
		{
			/* Create MessageDigest object for MD5 */
			MessageDigest digest = MessageDigest.getInstance("MD5");
			
			/* Update input string in message digest */
			digest.update(str.getBytes());
			
			/* Converts message digest value in base 16 (hex) */ 
			byte messageDigest[] = digest.digest();
			
			/* Create Hex String*/
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit bytes so the result is always 32 hex characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable.
		return "";
	}




}
