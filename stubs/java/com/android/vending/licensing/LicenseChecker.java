// Stand-in for the Google Play licensing library's LicenseChecker (com.android.vending.licensing).
// Plays a licence server that never grants: every check is answered with dontAllow(561).
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	/** Policy reason meaning "not licensed". */
	private static final int NOT_LICENSED = 561;

	public LicenseChecker(Context aContext, String aStoreKey, String aSalt)
	{
	}

	/** Answers synchronously, on the caller's thread, before returning. */
	public void checkAccess(LicenseCheckerCallback aCallback)
	{
		aCallback.dontAllow(NOT_LICENSED);
	}
}
