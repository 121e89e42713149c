// Stand-in for the Samsung Mobile SDK's SsdkUnsupportedException (com.samsung.android.sdk).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception
{
	public SsdkUnsupportedException(String aMessage)
	{
		super(aMessage);
	}
}
