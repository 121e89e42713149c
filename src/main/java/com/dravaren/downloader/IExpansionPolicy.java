package com.dravaren.downloader;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * A policy that allows the developer complete control over when downloads are
 * allowed to be run and how the downloads succeed or fail. This also can be
 * used to determine which data should be downloaded.
 */
public interface IExpansionPolicy
{
	/**
	 * Called before anything else to determine if we're allowed to start the download.
	 *
	 */
	public abstract void checkAccess(LicenseCheckerCallback aChecker);
	
	/**
	 * Returns the credentials required for retrieving expansions.
	 * 
	 * @return The credentials required for retrieving expansions.
	 */
	public abstract IExpansionPolicyCredentials getCredentials();

	/**
	 * Gets the number of expansion files associated with this application.
	 * 
	 * @return the number of expansion files required for the application.
	 */
	public abstract int getExpansionURLCount();

	/**
	 * Gets the URL for a particular expansion when downloading fresh content.
	 * The main expansion is FileQueryGroup 0, patches are 1.
	 * 
	 * @param aFileQueryGroup
	 *            either 0 for the main expansion or 1 for the patch expansion
	 * @return a string representing the URL that the the file queue can be
	 *         found at.
	 */
	public abstract String getExpansionURL(int aFileQueryGroup);

	/**
	 * Gets the name of a particular expansion file on disk.
	 * 
	 * @param aFileQueryGroup
	 *            either 0 for the main expansion or 1 for the patch expansion
	 * @return a string representing the filename
	 */
	public abstract String getExpansionFileName(int aFileQueryGroup);

	/**
	 * Gets the size in bytes of a particular expansion file.
	 * 
	 * @param aFileQueryGroup
	 *            either 0 for the main expansion or 1 for the patch expansion
	 * @return the number of bytes that this item should be
	 */
	public abstract long getExpansionFileSize(int aFileQueryGroup);
}
