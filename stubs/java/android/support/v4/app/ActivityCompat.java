// Stand-in for the Android support library's ActivityCompat (android.support.v4.app).
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat
{
	protected ActivityCompat()
	{
	}

	public static boolean shouldShowRequestPermissionRationale(Activity aActivity, String aPermission)
	{
		return aActivity.shouldShowRequestPermissionRationale(aPermission);
	}

	/**
	 * Unlike the support library, there is no fallback below API 23 here.
	 */
	public static void requestPermissions(Activity aActivity, String[] aPermissions, int aRequestCode)
	{
		aActivity.requestPermissions(aPermissions, aRequestCode);
	}
}
