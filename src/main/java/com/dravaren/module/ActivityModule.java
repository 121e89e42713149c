package com.dravaren.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the modules the game activity creates and hands its lifecycle to. Every method does
 * nothing by default; modules override the ones they need and call super.
 */
public class ActivityModule
{
    /**
     * GameActivity calls this after its own super.onCreate and before it creates the promo hub.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
    }

    public void onDestroy()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }

    /**
     * Returns true when the module handled the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Not handled by default. GameActivity calls every module whatever this returns.
        return false;
    }
}
