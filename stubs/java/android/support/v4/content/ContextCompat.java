// Stand-in for the Android support library's ContextCompat (android.support.v4.content).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
	protected ContextCompat()
	{
	}

	public static int checkSelfPermission(Context aContext, String aPermission)
	{
		return aContext.checkSelfPermission(aPermission);
	}
}
