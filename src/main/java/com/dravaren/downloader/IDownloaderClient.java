package com.dravaren.downloader;

import android.content.Context;

/**
 * What ExpansionDownloader reports to and asks of the launcher.
 */
public interface IDownloaderClient
{
	/**
	 * Called with the downloader's state codes (1 IDLE to 19 FAILED).
	 */
	public abstract void onDownloadStateChanged(int aState);

	/**
	 * aTotal and aProgress arrive together in each call.
	 */
	public abstract void onDownloadProgress(long aTotal, long aProgress);

	/**
	 * Asked for the policy that runs the licence check and gives the expansion URL, name and size.
	 */
	public abstract IExpansionPolicy getExpansionPolicy();

	public abstract Context getContext();
}
