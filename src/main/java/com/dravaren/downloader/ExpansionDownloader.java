package com.dravaren.downloader;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.net.URI;

/**
 * Thread that downloads the main expansion file of the application through the
 * system DownloadManager and reports state and progress to an IDownloaderClient.
 */
public class ExpansionDownloader extends Thread
{
	/**
	 * Client that will handle callbacks.
	 */
	private IDownloaderClient mClient;
	/**
	 * Distinguishes an abort from other interrupts; set before interrupt() so the polling loop
	 * sees it when the interrupt arrives.
	 */
	private boolean mAbortRequested;

	/**
	 * Constructor.
	 * 
	 * @param aClient
	 *            IDownloaderClient to use for callbacks from the downloads. This must not be <code>null</code>.
	 */
	public ExpansionDownloader(IDownloaderClient aClient)
	{
		mClient = aClient;
	}

	/**
	 * Aborts the current download.
	 */
	public void requestAbortDownload()
	{
		mAbortRequested = true;
		interrupt();
	}

	/**
	 * Builds the name of the main expansion file and downloads it. An interruption
	 * is reported as a cancelled download, any other error as a failed one.
	 */
	public void run()
	{
		try
		{
			// Name follows the pattern main.<versionCode>.<package>.obb, e.g. versionCode 12 and
			// package a.b gives "main.12.a.b.obb".
			String fileName = "main." + mClient.getContext().getPackageManager().getPackageInfo(mClient.getContext().getPackageName(), 0).versionCode + "." + mClient.getContext().getPackageName() + ".obb";
			execute(fileName);
		} catch (InterruptedException aInterruptedException)
		{
			mClient.onDownloadStateChanged(18);
		} catch (Throwable aThrowable)
		{
			aThrowable.printStackTrace();
			mClient.onDownloadStateChanged(19);
		}
	}

	/**
	 * Either resumes an existing DownloadManager entry or checks the license, prepares storage and
	 * enqueues a new one, then polls it until it succeeds, fails or is aborted. Returns early when
	 * the file is already present with the expected size.
	 */
	private void execute(String aFileName) throws InterruptedException
	{
		File saveDir = new File(getSaveFilePath(mClient.getContext()));
		File saveFile = new File(saveDir, aFileName);
		// The download lands in a ".tmp" sibling and is renamed to the final name only on success,
		// so a partial file never carries the expansion name.
		Uri uri = Uri.fromFile(new File(saveFile.getAbsolutePath() + ".tmp"));
		DownloadManager manager = (DownloadManager) mClient.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

		// A download already known to DownloadManager for the same .tmp destination is resumed by
		// polling it, skipping the license check and a new enqueue.
		Cursor cursor = queryDownloadByUri(manager, uri);
		if (cursor == null)
		{
			final Boolean[] result = new Boolean[1];
			result[0] = null;

			mClient.onDownloadStateChanged(2);
			IExpansionPolicy policy = mClient.getExpansionPolicy();
			policy.checkAccess(new LicenseCheckerCallback()
			{
				@Override
				public void allow(int aPolicyReason)
				{
					synchronized (result)
					{
						result[0] = true;
						result.notifyAll();
					}
				}

				@Override
				public void dontAllow(int aPolicyReason)
				{
					switch (aPolicyReason)
					{
						// retry
						case 291 :
							mClient.onDownloadStateChanged(16);
							break;

						// not licensed
						case 561 :
							mClient.onDownloadStateChanged(15);
							break;
					}

					synchronized (result)
					{
						result[0] = false;
						result.notifyAll();
					}
				}

				@Override
				public void applicationError(int aErrorCode)
				{
					mClient.onDownloadStateChanged(16);

					synchronized (result)
					{
						result[0] = false;
						result.notifyAll();
					}
				}
			});

			// Loop guards against spurious wakeups; the callback may also have set the result
			// before this thread first waits, in which case the loop body never runs. The check
			// stands under the lock, so a callback from another thread cannot slip in before the wait.
			synchronized (result)
			{
				while (result[0] == null)
				{
					result.wait();
				}
			}

			String url = policy.getExpansionURL(0);
			// A denial or error has already reported its own state from the callback, so this
			// returns without a further state change.
			if (result[0] == false)
				return;

			Uri downloadUri = null;
			if (url != null)
				downloadUri = Uri.parse(policy.getExpansionURL(0));
			if (downloadUri == null)
			{
				mClient.onDownloadStateChanged(16);
				return;
			}

			// wait until the storage directory is available and writable
			while (true)
			{
				// Retries once a second until external storage can be written, reporting the state
				// shown as sdcard unavailable.
				if (!saveDir.exists() || !saveDir.canWrite())
				{
					saveDir.mkdirs();
					mClient.onDownloadStateChanged(14);
					sleep(1000);
				} else
				{
					break;
				}
			}

			long fileSize = policy.getExpansionFileSize(0);
			// A file of the wrong size is deleted here, so the cleanup below starts from an empty
			// directory.
			if (doesFileExist(mClient.getContext(), aFileName, fileSize, true))
			{
				mClient.onDownloadStateChanged(5);
				return;
			} else
			{
				// remove all previous files
				for (File f : saveDir.listFiles())
				{
					f.delete();
				}

				DownloadManager.Request request = new DownloadManager.Request(downloadUri);
				request.setDestinationUri(uri);
				CharSequence applicationTitle = mClient.getContext().getPackageManager().getApplicationLabel(mClient.getContext().getApplicationInfo());
				request.setTitle(String.format(mClient.getContext().getString(R.string.notification_additional_data), applicationTitle));
				cursor = queryDownloadById(manager, manager.enqueue(request));
			}
		}

		mClient.onDownloadStateChanged(3);
		for (int lastStatus = DownloadManager.STATUS_PENDING; cursor != null;)
		{
			try
			{
				sleep(1000);
			} catch (InterruptedException ie)
			{
				// Only an explicit abort removes the DownloadManager entry; any other interrupt
				// leaves it queued so a later run can find it again by URI.
				if (mAbortRequested)
				{
					manager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
					cursor.close();
				}
				throw ie;
			}
			cursor.requery();
			// An entry removed outside this code, e.g. cancelled from the notification, ends the
			// download as cancelled.
			if (!cursor.moveToFirst())
			{
				cursor.close();
				throw new InterruptedException();
			}

			long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			long currentSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			mClient.onDownloadProgress(totalSize, currentSize);

			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			// Callbacks fire only on status transitions; progress is reported on every one-second
			// poll regardless.
			if (status != lastStatus)
			{
				switch (status)
				{
					case DownloadManager.STATUS_FAILED :
						int err = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
						manager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
						cursor.close();
						cursor = null;

						switch (err)
						{
							case DownloadManager.ERROR_INSUFFICIENT_SPACE :
								mClient.onDownloadStateChanged(17);
								break;

							default :
								mClient.onDownloadStateChanged(19);
								break;
						}
						break;
						
					case DownloadManager.STATUS_RUNNING :
						mClient.onDownloadStateChanged(4);
						break;
						
					case DownloadManager.STATUS_PAUSED :
						int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
						
						switch (reason)
						{
							case DownloadManager.PAUSED_QUEUED_FOR_WIFI :
								mClient.onDownloadStateChanged(11);
								break;
								
							case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
								mClient.onDownloadStateChanged(6);
								break;
								
							case DownloadManager.PAUSED_WAITING_TO_RETRY :
								mClient.onDownloadStateChanged(13);
								break;
								
							default:
								mClient.onDownloadStateChanged(7);
								break;
						}
						break;
						
					case DownloadManager.STATUS_PENDING :
						mClient.onDownloadStateChanged(3);
						break;
						
					case DownloadManager.STATUS_SUCCESSFUL :
						// Removing the finished target first lets renameTo succeed where an older
						// file of the same name exists.
						File tmpFile = new File(URI.create(uri.toString()));
						saveFile.delete();
						tmpFile.renameTo(saveFile);
						manager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
						cursor.close();
						cursor = null;
						mClient.onDownloadStateChanged(5);
						break;
				}
				// Cursor may be null here after a terminal status, which also ends the loop.
				lastStatus = status;
			}
		}
	}

	private Cursor queryDownloadByUri(DownloadManager aManager, Uri aUri)
	{
		// query all possible entries and filter by URI
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
		Cursor cursor = aManager.query(query);
		if (cursor == null)
			return null;

		// iterate cursor
		long id = 0;
		// Entries whose local URI is absent cannot match; when nothing matches, id stays 0 and the
		// lookup by id normally yields null.
		if (cursor.moveToFirst())
		{
			do
			{
				if (aUri.toString().equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))))
				{
					id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
					break;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return download
		return queryDownloadById(aManager, id);
	}

	/**
	 * Returns a cursor positioned on the first row, or null when no entry has that id; the caller
	 * owns and must close the cursor.
	 */
	private Cursor queryDownloadById(DownloadManager aManager, long aDownloadId)
	{
		// query download information
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(aDownloadId);
		Cursor cursor = aManager.query(query);
		if (cursor == null)
			return null;

		// sanity check result
		if (cursor.moveToFirst() == false)
		{
			cursor.close();
			return null;
		}

		return cursor;
	}

	public static String generateSaveFileName(Context c, String aFileName)
	{
		return getSaveFilePath(c) + File.separator + aFileName;
	}

	private static String getObbDirPre19(Context c)
	{
		return Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "obb" + File.separator + c.getPackageName();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getObbDir19(Context c)
	{
		return c.getObbDir().getAbsolutePath();
	}

	/**
	 * From KitKat on the context's OBB directory is used; earlier releases build the same layout
	 * under external storage by hand.
	 */
	public static String getSaveFilePath(Context aContext)
	{
		// construct location from package manager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return getObbDir19(aContext);
		}
		else
		{
			return getObbDirPre19(aContext);
		}
	}

	/**
	 * Returns true only when the file exists, has exactly aFileSize bytes and is readable; a size
	 * mismatch optionally deletes it.
	 */
	public static boolean doesFileExist(Context c, String aFileName, long aFileSize, boolean aDeleteWrongSize)
	{
		// the file may or may not have been downloaded. Generate the file name and see if
		// it exists.
		String path = generateSaveFileName(c, aFileName);
		File file = new File(path);

		if (file.exists())
		{
			if (file.length() == aFileSize)
				return file.canRead();

			// the file is the wrong size. Remove whatever is there if requested.
			if (aDeleteWrongSize)
				file.delete();
		}

		return false;
	}

	/**
	 * Get the state of a downloader given it's state code. This is useful for displaying specific test messages in the UI.
	 * 
	 * @param aState The state of the downloader.
	 * @return The resource ID for the string matching the current state.
	 */
	public static int getDownloaderStringResourceIDFromState(int aState)
	{
		// Codes 8 and 10, and 9 and 11, share messages; unlisted codes map to the unknown state.
		switch (aState)
		{
			case 4 :
				return R.string.state_downloading;

			case 2 :
				return R.string.state_fetching_url;

			case 1 :
				return R.string.state_idle;

			case 3 :
				return R.string.state_connecting;

			case 5 :
				return R.string.state_completed;

			case 13 :
				return R.string.state_paused_network_setup_failure;

			case 7 :
				return R.string.state_paused_by_request;

			case 12 :
				return R.string.state_paused_roaming;

			case 14 :
				return R.string.state_paused_sdcard_unavailable;

			case 6 :
				return R.string.state_paused_network_unavailable;

			case 8 :
				return R.string.state_paused_wifi_disabled;

			case 9 :
				return R.string.state_paused_wifi_unavailable;

			case 10 :
				return R.string.state_paused_wifi_disabled;

			case 11 :
				return R.string.state_paused_wifi_unavailable;

			case 16 :
				return R.string.state_failed_fetching_url;

			case 17 :
				return R.string.state_failed_sdcard_full;

			case 15 :
				return R.string.state_failed_unlicensed;

			case 18 :
				return R.string.state_failed_cancelled;

			case 19 :
				return R.string.state_failed;

			default :
				return R.string.state_unknown;
		}
	}
}
