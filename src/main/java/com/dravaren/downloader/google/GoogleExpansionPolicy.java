package com.dravaren.downloader.google;

import android.content.Context;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.downloader.IExpansionPolicy;
import com.dravaren.downloader.IExpansionPolicyCredentials;
import com.dravaren.downloader.R;

/**
 * Expansion policy backed by the Google Play licence check. The expansion URL, file name and
 * size are only known from a granted licence response; until then there is no expansion.
 */
public class GoogleExpansionPolicy implements IExpansionPolicy
{
	private Context mContext;
	/** Filled only by a granted licence response. */
	private String mExpansionURL;
	private String mExpansionFileName;
	/**
	 * -1 marks an unknown size. getExpansionFileSize also returns -1 for any group but 0.
	 */
	private long mExpansionFileSize = -1;

	public GoogleExpansionPolicy(Context aContext)
	{
		mContext = aContext;
	}

	/**
	 * Runs the licence check with the store key and salt from the resources and hands the
	 * answer to the callback.
	 */
	public void checkAccess(LicenseCheckerCallback aChecker)
	{
		String storeKey = mContext.getString(R.string.google_licensing_store_key);
		String salt = mContext.getString(R.string.google_licensing_salt);
		new LicenseChecker(mContext, storeKey, salt).checkAccess(aChecker);
	}

	public IExpansionPolicyCredentials getCredentials()
	{
		// There are no credentials to hand out, so every caller gets null.
		return null;
	}

	public int getExpansionURLCount()
	{
		// There is at most one expansion. The count becomes 1 only once a granted response has set
		// the URL, so an unanswered or refused check reports none.
		return mExpansionURL == null ? 0 : 1;
	}

	public String getExpansionURL(int aFileQueryGroup)
	{
		// Group 0 is the only group. Any other index gives null, even after a grant.
		return aFileQueryGroup == 0 ? mExpansionURL : null;
	}

	public String getExpansionFileName(int aFileQueryGroup)
	{
		return aFileQueryGroup == 0 ? mExpansionFileName : null;
	}

	public long getExpansionFileSize(int aFileQueryGroup)
	{
		return aFileQueryGroup == 0 ? mExpansionFileSize : -1;
	}
}
