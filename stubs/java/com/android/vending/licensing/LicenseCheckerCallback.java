// Stand-in for the Google Play licensing library's LicenseCheckerCallback (com.android.vending.licensing).
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int aPolicyReason);

	void dontAllow(int aPolicyReason);

	void applicationError(int aErrorCode);
}
