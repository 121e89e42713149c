/*
 * Bridges an Android activity and native code. onCreate stores the activity that every other
 * method uses, then sets up orientation locking, text input, immersive flags and the splash
 * screen, and may show a low-memory dialog that finishes the activity. Native code reaches the
 * instance through the static getInstance, and most calls move to the UI thread with runOnUiThread
 * before they touch views, windows or the Choreographer. Results go back through static native
 * methods: permission results, frame times, window insets, cutout margins and UI-thread
 * invocations keyed by an opaque long. The m_UseChoreographer flag and the shared frame callback
 * tie startChoreographer, stopChoreographer, onResume and onPause together.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.dravaren.module.ActivityModule;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

public class Kernel extends ActivityModule
{
    // Singleton instance
    private static Kernel                           m_Instance           = null;

    /**
     * Set in onCreate. Every instance method dereferences it, so none of them may run before
     * onCreate.
     */
    private Activity                                m_Activity           = null;
    /**
     * Lock state seen at the last updateOrientationLock call. That method acts only when the
     * current state differs from this value.
     */
    private boolean                                 m_WasOrientationLocked = false;
    /**
     * Requested orientation captured in onCreate before any lock is applied. enableRotation
     * restores it when the user turns auto-rotate back on.
     */
    private int                                     m_ManifestOrientation = 0;
    private TextInput                               m_TextInput          = null;
    private SplashScreen                            m_SplashScreen       = null;
    /**
     * Built once by startChoreographer and then reused, so removeFrameCallback in onResume,
     * onPause and startChoreographer finds the same object that was posted.
     */
    private Choreographer.FrameCallback             m_FrameCallback      = null;
    /**
     * True between startChoreographer and stopChoreographer. doFrame reads it to decide whether to
     * repost, and onResume and onPause read it to decide whether to touch the Choreographer.
     */
    private boolean                                 m_UseChoreographer   = false;

    public Kernel()
    {
        // The last constructed instance wins. onDestroy sets this back to null.
        Kernel.m_Instance = this;
    }

    /* (non-Javadoc)
     * @see com.dravaren.module.ActivityModule#onCreate(android.app.Activity, android.os.Bundle)
     */
    @Override
    public void onCreate(Activity activity, Bundle bundle)
    {
        m_Activity = activity;

        // Disable the screen sensor
        boolean orientationLocked = isOrientationLocked();
        // Read before updateOrientationLock can change the requested orientation, so the saved
        // value is the one the activity started with.
        m_ManifestOrientation = m_Activity.getRequestedOrientation();

        // Seeding with the opposite of the current state forces the next call to act at once. A
        // locked setting calls disableRotation and an unlocked one calls enableRotation.
        m_WasOrientationLocked = !orientationLocked;
        updateOrientationLock();

        m_TextInput = new TextInput(m_Activity);

        m_SplashScreen = new SplashScreen(m_Activity);

        // Check if we need to immediately display a warning and exit application
        showLowMemoryWarningIfApplicable();

        // Sets immersive flags on the decor view and installs the listeners that reapply them and
        // report insets. It does nothing below Kitkat.
        ensureImmersiveMode();

        // Shown last. Once its posted runnable runs, the splash replaces the activity's content
        // view with an empty anchor layout.
        m_SplashScreen.showSplashScreen();
    }

    /* (non-Javadoc)
     * @see com.dravaren.module.ActivityModule#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Clears the singleton, so getInstance returns null from here on.
        Kernel.m_Instance = null;
    }

    /* Overrides */

    /* (non-Javadoc)
     * @see com.dravaren.module.ActivityModule#onResume()
     */
    @Override
    public void onResume()
    {
        // Reapplies the immersive flags on every resume. Below Kitkat this is a no-op.
        setSystemUiVisibilityMode();

        // Re-registers the frame callback only if startChoreographer ran and stopChoreographer has
        // not run since.
        if ( m_UseChoreographer )
        {
            m_Activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing before posting keeps at most one registration, so native code gets
                    // one call per frame rather than two.
                    Choreographer.getInstance().removeFrameCallback( m_FrameCallback );
                    Choreographer.getInstance().postFrameCallback( m_FrameCallback );
                }
            });
        }
    }

    /* (non-Javadoc)
     * @see com.dravaren.module.ActivityModule#onPause()
     */
    @Override
    public void onPause()
    {
        if ( m_UseChoreographer )
        {
            m_Activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Stops frames while paused but leaves m_UseChoreographer set, so onResume
                    // starts them again.
                    Choreographer.getInstance().removeFrameCallback( m_FrameCallback );
                }
            });
        }
    }

    public boolean hasPermission(String permission)
    {
        // True only when the permission is granted at this moment.
        return ContextCompat.checkSelfPermission( m_Activity, permission ) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRequestPermissionRationale(String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale( m_Activity, permission );
    }

    /**
     * On M and later the system prompt answers later through onRequestPermissionsResult. Below M
     * there is no prompt, so results are built from the current grants and delivered before this
     * method returns.
     */
    public void requestPermissions(int request, String[] permissions)
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            ActivityCompat.requestPermissions( m_Activity, permissions, request );
        }
        else
        {
            // Each entry mirrors hasPermission. For example, a request for {A, B} with only A
            // granted yields {GRANTED, DENIED}.
            int[] results = new int[permissions.length];
            for ( int i = 0; i < permissions.length; ++i )
            {
                results[i] = hasPermission( permissions[i] ) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // Passes a copy of the caller's array rather than the array itself.
            this.onRequestPermissionsResult( request, permissions.clone(), results );
        }
    }

    /* (non-Javadoc)
     * @see com.dravaren.module.ActivityModule#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results)
    {
        // Forwards the arguments unchanged to native code. It is reached as the ActivityModule
        // override and, below M, directly from requestPermissions.
        Kernel.nativeOnPermissionsRequestResult( request, permissions, results );
    }

    /* API */

    public static native void       nativeChoreographerFrameCallback( long frameTimeNanos );
    /**
     * Runs on the UI thread and carries back the opaque userData given to runOnUiThreadAsync or
     * runOnUiThread.
     */
    public static native void       nativeInvokeOnUIThread( long userData );
    /**
     * Receives the pixel margins that applyLayout computes between the content view and the edges
     * of the real display.
     */
    public static native void       nativeSetWindowInsets( int left, int top, int right, int bottom );
    /**
     * Receives the safe inset margins of the display cutout, on API P and later only.
     */
    public static native void       nativeSetWindowDisplayCutouts( int left, int top, int right, int bottom );
    public static native void       nativeOnPermissionsRequestResult( int request, String[] permissions, int[] results );

    /**
     * Returns null before any instance is constructed and after onDestroy.
     */
    public static Kernel            getInstance()
                                        { return Kernel.m_Instance; }
    public Activity                 getMainActivity()
                                        { return m_Activity; }
    public void                     showTextInput( int x, int y, int width, int height )
                                        { m_TextInput.showTextInput( x, y, width, height ); }
    public void                     hideTextInput()
                                        { m_TextInput.hideTextInput(); }
    public boolean                  isKeyboardVisible()
                                        { return m_TextInput.isVisible(); }

    /**
     * True while the active network is connected or connecting. No active network, a missing
     * service or any exception gives false.
     */
    public boolean                  isNetworkAvailable()
    {
        try
        {
            ConnectivityManager conMgr = (ConnectivityManager)m_Activity.getSystemService( Context.CONNECTIVITY_SERVICE );
		    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		    return netInfo != null && netInfo.isConnectedOrConnecting();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return false;
        }
    }

    public WebHost                  createWebHost()
                                        { return new WebHost( m_Activity ); }
    public AlertDialog              createAlertDialog( String title, String message, int buttonType, String[] buttonText )
                                        { return new AlertDialog( m_Activity, title, message, buttonType, buttonText ); }

    /**
     * May be called from any thread, because the work is posted to the UI thread.
     */
    public void                     setKeepScreenOn( boolean set )
                                        { doSetKeepScreenOn( set ); }
    private void                    doSetKeepScreenOn( final boolean set )
    {
        m_Activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Sets both the content view's keep-screen-on flag and the window flag. The view
                // flag is skipped when there is no window or no content view yet.
                Window          window  = m_Activity.getWindow();
                final View      content = window != null ? window.findViewById( android.R.id.content ) : null;
                if ( content != null )
                {
                    content.setKeepScreenOn( set );
                }

                if ( set )
                {
                    m_Activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }
                else
                {
                    m_Activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }
            }
        });
    }

    public String                   getUniqueDeviceId()
                                        { return Security.getUniqueDeviceId( m_Activity ); }
    public String                   getUniqueDeviceId( String salt )
                                        { return Security.getUniqueDeviceId( m_Activity, salt ); }
    public static String            getRootCertificatesBundle()
                                        { return Security.getRootCertificatesBundle(); }

    /**
     * Parses the first line of /proc/meminfo as label, number and unit, then scales the kB number
     * to bytes. For example, "MemTotal: 2048000 kB" gives 2048000 * 1024 = 2097152000. A missing
     * file, a short line or a non-numeric token returns 0.
     */
    private long                    getTotalMemorySizeFromProc()
    {
        try
        {
            FileReader      reader  = new FileReader( "/proc/meminfo" );
            BufferedReader  buf     = new BufferedReader( reader, 8 * 1024 );
            // Multiplying by 1024L makes the product long, so byte counts above the int range do
            // not wrap.
            long            mem     = ( Integer.valueOf( buf.readLine().split( "\\s+" )[1] ) * 1024L );
            buf.close();
            return mem;
        }
        catch ( Exception e ){}
        return 0;
    }

    /**
     * Reads MemoryInfo.totalMem by reflection. It returns 0 below API 16 or when the service call
     * or field lookup fails, and callers treat 0 as unknown.
     */
    private long                    getTotalMemoryFromActivityManager()
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
        {
            // Only available since API level 16
            return 0;
        }
        try
        {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager)m_Activity.getSystemService( Context.ACTIVITY_SERVICE );
            am.getMemoryInfo( memInfo );
            return ActivityManager.MemoryInfo.class.getField( "totalMem" ).getLong( memInfo );
        }
        catch ( Exception e ){}

        return 0;
    }

    /**
     * Prefers the ActivityManager figure and falls back to /proc/meminfo only when that figure is
     * 0. The result is still 0 when both sources fail.
     */
    public long                     getTotalMemorySize()
    {
        long mem = getTotalMemoryFromActivityManager();
        return 0L == mem ? getTotalMemorySizeFromProc() : mem;
    }
    public boolean                  isLowMemoryDevice()
    {
        // Get system memory
        long mem = getTotalMemorySize();
        // An unknown size of 0 counts as not low, so the warning never shows when memory can't be
        // read. The limit 300L << 20 is 314572800 bytes: a 256 MB device is low and a 512 MB
        // device is not.
        if ( mem > 0 )
        {
            // 300 MB
            return mem < ( 300L << 20L );
        }
        // Return unknown
        return false;
    }
    /**
     * Posts the dialog to the UI thread, so it may be called from any thread.
     */
    public void                     showLowMemoryWarning()
    {
        m_Activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                doShowLowMemoryWarning();
            }
        });
    }
    private void                    doShowLowMemoryWarning()
    {
        final String button = m_Activity.getString( android.R.string.ok );
        final String title = m_Activity.getString( R.string.app_name );
        // The app name is passed as the format argument of the warning string.
        final String message = m_Activity.getString( R.string.low_memory_warning, title );

        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder( m_Activity ).create();
        dialog.setMessage( message );
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface di, int which )
            {
                m_Activity.finish();
            }
        });
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                m_Activity.finish();
            }
        });
        // Back presses and outside touches cancel the dialog, which dismisses it, so every way out
        // ends in finish.
        dialog.setCancelable( true );
        dialog.setCanceledOnTouchOutside( true );
        dialog.show();
    }

    public void                     showLowMemoryWarningIfApplicable()
    {
        // Called from onCreate, so a low-memory device shows the warning and exits once the dialog
        // closes.
        if ( isLowMemoryDevice() )
        {
            showLowMemoryWarning();
        }
    }

    private boolean                 isOrientationLocked()
    {
        // Auto-rotate turned off, or the setting missing (default 0), counts as locked. Only the
        // value 1 means unlocked.
        return Settings.System.getInt( m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0 ) != 1;
    }
    /**
     * Pins the activity to the orientation it shows now, choosing the reverse variant from the
     * display rotation. Configuration orientations other than portrait and landscape leave the
     * request unchanged.
     */
    private void                    disableRotation()
    {
        switch ( m_Activity.getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                // Display.getRotation needs Froyo, so older devices get the plain orientation.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
                {
                    int direction = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
                    // In portrait, rotations 90 and 180 request reverse portrait, and rotations 0
                    // and 270 request portrait.
                    if ( direction == Surface.ROTATION_90 || direction == Surface.ROTATION_180 )
                    {
                        m_Activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                    }
                    else
                    {
                        m_Activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                    }
                }
                else
                {
                    m_Activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
                {
                    int direction = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
                    // In landscape, rotations 0 and 90 request landscape, and 180 and 270 request
                    // reverse landscape. For example, ROTATION_270 pins reverse landscape.
                    if ( direction == Surface.ROTATION_0 || direction == Surface.ROTATION_90 )
                    {
                        m_Activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                    }
                    else
                    {
                        m_Activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
                    }
                }
                else
                {
                    m_Activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                }
                break;
        }
    }

    /**
     * Returns at once. Native code receives userData on the UI thread later, or immediately when
     * this is already called on the UI thread.
     */
    public void runOnUiThreadAsync( final long userData )
    {
        m_Activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                Kernel.nativeInvokeOnUIThread( userData );
            }
        });
    }

    /**
     * Blocks the caller until the native call has run on the UI thread. When called on the UI
     * thread, Activity.runOnUiThread runs the task inline, so the method does not wait on itself.
     */
    public boolean runOnUiThread( final long userData )
    {
        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                Kernel.nativeInvokeOnUIThread( userData );
                return true;
            }

        });
        m_Activity.runOnUiThread( task );
        try
        {
            // An exception from the native call arrives wrapped by get and yields false, as an
            // interrupted wait does.
            return task.get();
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * Restores the orientation saved in onCreate rather than a fixed value.
     */
    private void enableRotation()
    {
        m_Activity.setRequestedOrientation( m_ManifestOrientation );
    }

    /**
     * Acts only on a change since the last call. Locking pins the current orientation, unlocking
     * restores the saved one, and an unchanged state does nothing, so repeated calls are harmless.
     */
    public void updateOrientationLock()
    {
        boolean orientationLocked = isOrientationLocked();
        if ( orientationLocked && !m_WasOrientationLocked )
        {
            disableRotation();
        }
        else if ( !orientationLocked && m_WasOrientationLocked )
        {
            enableRotation();
        }

        m_WasOrientationLocked = orientationLocked;
    }

    /**
     * True for ROTATION_180 and ROTATION_270. False for 0 and 90, and always false below Froyo.
     */
    public boolean isOrientationReversed()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
        {
            int direction = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
            return direction != Surface.ROTATION_0 && direction != Surface.ROTATION_90;
        }
        return false;
    }
    public boolean hasImmersiveMode()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    /**
     * Returns the decor view so ensureImmersiveMode can attach listeners to it. Below Kitkat it
     * returns null and sets no flags.
     */
    private View setSystemUiVisibilityMode()
    {
        if ( !hasImmersiveMode() )
        {
            return null;
        }

        View decorView = m_Activity.getWindow().getDecorView();
        if ( decorView != null )
        {
            // Hides the status and navigation bars with sticky immersive behavior and lays out as
            // if they were gone, so the content keeps stable full-screen bounds.
            decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN );
        }
        return decorView;
    }
    public void enterImmersiveMode()
    {
        m_Activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                setSystemUiVisibilityMode();
            }
        });
    }
    /**
     * Runs once from onCreate. The listeners it installs stay on the decor view for its lifetime.
     */
    private void ensureImmersiveMode()
    {
        View view = setSystemUiVisibilityMode();
        if ( view != null )
        {
            // Reapplies the flags on every visibility change, so any change that clears them is
            // undone.
            view.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange( int vis )
                {
                    setSystemUiVisibilityMode();
                }
            });

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
            {
                listenWindowInsets( view );
            }
        }
    }
    @RequiresApi( Build.VERSION_CODES.KITKAT_WATCH )
    private void listenWindowInsets( final View view )
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
        {
            // Insets are returned unconsumed. On P and later only cutout margins are sent from
            // here; earlier versions compute margins from the layout instead.
            view.setOnApplyWindowInsetsListener( new View.OnApplyWindowInsetsListener()
            {
                @Override
                @RequiresApi( Build.VERSION_CODES.KITKAT_WATCH )
                public WindowInsets onApplyWindowInsets( View v, WindowInsets insets )
                {
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
                    {
                        applyDisplayCutouts( insets );
                    }
                    else
                    {
                        applyLayout( view );
                    }
                    return insets;
                }
            });
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
        {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            // applyLayout also runs after every layout pass from KITKAT_WATCH on, P included, so
            // nativeSetWindowInsets follows changes in view size and position.
            viewTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    applyLayout( view );
                }
            });
        }
    }
    @RequiresApi( Build.VERSION_CODES.P )
    private void applyDisplayCutouts( WindowInsets insets )
    {
        // With no cutout nothing is sent, so native code keeps its earlier values.
        final DisplayCutout   cuts = insets.getDisplayCutout();
        if ( cuts != null )
        {
            nativeSetWindowDisplayCutouts( cuts.getSafeInsetLeft(), cuts.getSafeInsetTop(), cuts.getSafeInsetRight(), cuts.getSafeInsetBottom() );
        }
    }
    /**
     * Measures how far the view's drawn area lies from each edge of the real display. For example,
     * a 1080 x 2340 display with the view at (0, 80) drawing 0,0,1080,2200 gives left 0, top 80,
     * right 1080 - (0 + 1080) = 0 and bottom 2340 - (80 + 2200) = 60.
     */
    @RequiresApi( Build.VERSION_CODES.KITKAT_WATCH )
    private void applyLayout( View view )
    {
        int[]             viewLocation = new int[2];
        view.getLocationOnScreen( viewLocation );

        Rect              margins = new Rect();
        view.getDrawingRect( margins );

        // An empty rect means the view has no size yet, so nothing is reported.
        if ( margins.isEmpty() )
        {
            return;
        }

        DisplayMetrics    displayMetrics  = new DisplayMetrics();
        Display           display         = m_Activity.getWindowManager().getDefaultDisplay();

        // Real metrics cover the whole display, including areas under the system bars.
        display.getRealMetrics( displayMetrics );

        int realHeightPixels = displayMetrics.heightPixels;
        int realWidthPixels = displayMetrics.widthPixels;

        // Left and top become the view's offset from the display's top-left corner.
        margins.left    = margins.left + viewLocation[0];
        margins.top     = margins.top + viewLocation[1];

        // Right and bottom become the space between the view's far edges and the display's far
        // edges.
        margins.right   = realWidthPixels  - ( viewLocation[0] + margins.right );
        margins.bottom  = realHeightPixels - ( viewLocation[1] + margins.bottom );

        // A negative margin means the view reaches past the measured display, so that pass is
        // skipped rather than reported.
        if ( margins.right < 0 || margins.bottom < 0 )
        {
            return;
        }

        nativeSetWindowInsets( margins.left, margins.top, margins.right, margins.bottom );
    }

    /**
     * Any call state other than idle, ringing included, counts as in a call. Any exception gives
     * false.
     */
    public boolean  isUserInCall()
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)m_Activity.getSystemService( Context.TELEPHONY_SERVICE );
            return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        }
        catch( Exception e )
        {
            return false;
        }
    }
    public SplashScreen getSplashScreen()
    {
        return m_SplashScreen;
    }

    /**
     * Opens a chooser among apps that handle mailto: links, passing the subject and body. It
     * returns true once the chooser starts and false only when no activity can handle it.
     */
    public boolean  sendEmail( String to, String subject, String text, String chooserText )
    {
        try
        {
        Intent          emailIntent = new Intent( Intent.ACTION_SENDTO, Uri.parse( String.format( "mailto:%s", to ) ) );

        emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
        emailIntent.putExtra( Intent.EXTRA_TEXT, text );

        m_Activity.startActivity( Intent.createChooser( emailIntent, chooserText ) );

        return true;
        }
        catch( ActivityNotFoundException e )
        {
            return false;
        }
    }

    /**
     * Returns a Surface.ROTATION_* value from 0 to 3, or -1 below Froyo.
     */
    public int      getInterfaceOrienatation()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
        {
            return m_Activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        return -1;
    }

    /**
     * Narrows the configuration orientation to portrait or landscape. Any other value becomes
     * ORIENTATION_UNDEFINED.
     */
    public int      getSurfaceOrienatation()
    {
        int orientation = m_Activity.getResources().getConfiguration().orientation;
        if ( orientation == Configuration.ORIENTATION_PORTRAIT )
        {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        else if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * Builds an on/off pattern of 16 ms steps, where strength sets the on share of each step. For
     * example, 0.5 s at strength 0.5 gives amplitude 8 and count (int)(500 / 16 + 0.5) * 2 = 62.
     * The result is a 63-entry array: 0, then 31 pairs of 8 ms on and 8 ms off.
     */
    public void     startVibrate( float duration_sec, float strength )
    {
            // Vibrate
        Vibrator vibrator = (Vibrator)m_Activity.getSystemService( Context.VIBRATOR_SERVICE );
        if ( vibrator.hasVibrator() )
        {
            // Time to vibrate
            long stepTime = 16;
            long amplitude = (long)( stepTime * strength );

            // Adding 0.5 before the int cast rounds the step count to the nearest whole number.
            // Doubling it gives one on entry and one off entry per step.
            int count = (int)( ( duration_sec * 1000L ) / stepTime + 0.5f ) * 2;
            long buffer[]   = new long[count + 1];
            buffer[0] = 0; // No delay
            for( int i = 1; i < count; i += 2 )
            {
                buffer[i] = amplitude;
                buffer[i + 1] = stepTime - amplitude;
            }

            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate( buffer, -1 );
        }
    }

    /**
     * Initializes the Slook library and asks whether its feature 6 is enabled. A device the
     * library does not support reports false.
     */
    public boolean  hasGalaxyNoteEdge()
    {
        Slook slook = new Slook();
        try
        {
            slook.initialize( m_Activity );
            return slook.isFeatureEnabled( 6 );
        }
        catch (SsdkUnsupportedException e)
        {
            return false;
        }
    }

    /**
     * Repeated calls keep a single registration, because the callback is built once and removed
     * before each post.
     */
    public void startChoreographer()
    {
        if ( m_FrameCallback == null )
        {
            m_FrameCallback = new Choreographer.FrameCallback()
            {
                @Override
                public void doFrame( long frameTimeNanos )
                {
                    // Reposts itself before calling native code while the choreographer is
                    // meant to run, so stopChoreographer ends the frames; onPause removes it.
                    if ( m_UseChoreographer )
                    {
                        Choreographer.getInstance().postFrameCallback( this );
                    }
                    nativeChoreographerFrameCallback( frameTimeNanos );
                }
            };
        }
        // Set before posting, so the first doFrame already sees it and reposts.
        m_UseChoreographer = true;
        m_Activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                Choreographer.getInstance().removeFrameCallback( m_FrameCallback );
                Choreographer.getInstance().postFrameCallback( m_FrameCallback );
            }
        });
    }

    /**
     * Only clears the flag. A frame already posted still runs once and calls native code without
     * reposting, and no frames follow.
     */
    public void stopChoreographer()
    {
        m_UseChoreographer = false;
    }

    /**
     * Counts the entries under /sys/devices/system/cpu named cpu followed by digits. Any failure,
     * including an unreadable directory, returns 1.
     */
    public int getNumCores()
    {
        try
        {
            // Pattern.matches needs the whole name to match, so cpu0 and cpu12 count while cpufreq
            // and cpuidle do not.
            class CpuFilter implements FileFilter
            {
                @Override
                public boolean accept(File pathname)
                {
                    //Check if filename is "cpu", followed by a number
                    if( Pattern.matches("cpu[0-9]+", pathname.getName()))
                    {
                        return true;
                    }
                    return false;
                }
            }

            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        }
        catch( Exception e )
        {
            // Print the stack trace
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Takes seconds since the epoch and formats the date with the short date format chosen by the
     * device's locale and settings.
     */
    public String getFormatedDateWithSystemLocale( long unixTimestamp )
    {
        // Transform the unix timestamp to a string
        Calendar cal = Calendar.getInstance();
        // Converts seconds to milliseconds; for example, 1700000000 s becomes 1700000000000 ms.
        cal.setTimeInMillis( unixTimestamp * 1000 );
        // Format the date with the current system locale
        return DateFormat.getDateFormat( m_Activity.getApplicationContext() ).format( cal.getTime() );
     }

    /* Keyboard events forwarding */
    public static native void  nativeCommitText( String text, int newCursorPosition );
    public static native void  nativeSetComposingText( String text, int newCursorPosition );
    public static native void  onNativeKeyboardFocusLost();
    public static native void  onNativeKeyDown( int keyCode );
    public static native void  onNativeKeyUp( int keyCode );
}
