// Stand-in for the Samsung Mobile SDK's Slook (com.samsung.android.sdk.look).
// This is not a Samsung device: initialize always fails and no feature is enabled.
package com.samsung.android.sdk.look;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Slook
{
	public Slook()
	{
	}

	public void initialize(Context aContext) throws SsdkUnsupportedException
	{
		// Throws on every device, unlike Samsung's SDK.
		throw new SsdkUnsupportedException("Samsung Look SDK is not supported on this device");
	}

	public boolean isFeatureEnabled(int aType)
	{
		return false;
	}
}
