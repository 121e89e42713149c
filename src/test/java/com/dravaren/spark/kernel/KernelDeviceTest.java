/*
 * Tests the kernel's device-facing calls against Robolectric shadows. They cover runtime
 * permissions and the permission result that reaches the engine, the hashed device id, the root
 * certificate bundle, memory size, core count, network, call state, orientation and locale date
 * format. Further tests cover the low-memory warning at start, the orientation lock, immersive
 * flags, window insets and cutouts, keep-screen-on, the vibration pattern and the email chooser.
 * Helpers set the auto-rotate setting and the memory the activity manager shadow reports; the
 * memory is set before building a Game whenever the start-up check must see it.
 */
package com.dravaren.spark.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.dravaren.spark.Game;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class KernelDeviceTest
{
    /**
     * The full set of flags the kernel applies; comparisons below are exact, so a missing or extra
     * flag fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;

    @Test
    public void permissionsAreCheckedRequestedAndTheResultReachesTheEngine() throws Exception
    {
        Game game = new Game();
        Kernel kernel = game.kernel();
        String phone = Manifest.permission.READ_PHONE_STATE;
        // hasPermission follows the application's granted set, which the shadow changes below.
        assertFalse( kernel.hasPermission( phone ) );
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( phone );
        assertTrue( kernel.hasPermission( phone ) );

        String camera = Manifest.permission.CAMERA;
        assertFalse( kernel.shouldShowRequestPermissionRationale( camera ) );
        shadowOf( game.activity.getPackageManager() ).setShouldShowRequestPermissionRationale( camera, true );
        assertTrue( kernel.shouldShowRequestPermissionRationale( camera ) );

        kernel.requestPermissions( 42, new String[] { camera } );
        ShadowActivity.PermissionsRequest asked = shadowOf( game.activity ).getLastRequestedPermission();
        assertEquals( 42, asked.requestCode );
        assertArrayEquals( new String[] { camera }, asked.requestedPermissions );

        // The system answers through the activity's result dispatch for permission requests.
        Intent answer = new Intent().putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { camera } )
                .putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED } );
        // Calls the activity's result dispatch with the "@android:requestPermissions:" target, the
        // route the platform uses for permission answers, so the kernel receives them as on a
        // device.
        ReflectionHelpers.callInstanceMethod( Activity.class, game.activity, "dispatchActivityResult",
                ClassParameter.from( String.class, "@android:requestPermissions:" ), ClassParameter.from( int.class, 42 ),
                ClassParameter.from( int.class, Activity.RESULT_OK ), ClassParameter.from( Intent.class, answer ),
                ClassParameter.from( String.class, "test" ) );
        // The engine hears the request code, the names and the results; PERMISSION_GRANTED is 0.
        assertTrue( Game.heard( "nativeOnPermissionsRequestResult(42, [android.permission.CAMERA], [0])" ) );
    }

    @Test
    public void deviceInformation() throws Exception
    {
        Game game = new Game();
        Kernel kernel = game.kernel();
        Activity activity = game.activity;

        Settings.Secure.putString( activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c" );
        String id = kernel.getUniqueDeviceId();
        // The id is the MD5 of the Android id, a dot and Build.SERIAL, and a second call returns
        // the same value.
        assertEquals( md5( "9774d56d682e549c." + Build.SERIAL ), id );
        assertEquals( id, kernel.getUniqueDeviceId() );
        String salted = kernel.getUniqueDeviceId( "pepper" );
        // The salt is appended after the serial, so the salted id differs.
        assertEquals( md5( "9774d56d682e549c." + Build.SERIAL + "pepper" ), salted );
        assertNotEquals( id, salted );

        String bundle = Kernel.getRootCertificatesBundle();
        assertTrue( bundle.startsWith( "-----BEGIN CERTIFICATE-----\n" ) );
        // Limit -1 keeps trailing parts, so parts minus one counts the BEGIN markers.
        int blocks = bundle.split( "-----BEGIN CERTIFICATE-----", -1 ).length - 1;
        assertTrue( blocks > 0 );
        // Each block must parse as an X.509 certificate, so the marker count equals the parsed
        // count.
        assertEquals( blocks, CertificateFactory.getInstance( "X.509" )
                .generateCertificates( new ByteArrayInputStream( bundle.getBytes( "US-ASCII" ) ) ).size() );

        // 3L << 30 is 3,221,225,472 bytes, returned unchanged when the activity manager reports
        // it.
        setTotalMemory( 3L << 30 );
        assertEquals( 3L << 30, kernel.getTotalMemorySize() );

        // Counts the cpuN entries of the same directory the kernel is expected to read; the filter
        // skips entries such as cpufreq.
        String[] cpus = new File( "/sys/devices/system/cpu" ).list( ( dir, name ) -> name.matches( "cpu[0-9]+" ) );
        assertEquals( cpus.length, kernel.getNumCores() );

        ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService( Context.CONNECTIVITY_SERVICE );
        // A mobile network that is still connecting counts as available; no active network does
        // not.
        shadowOf( connectivity ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING ) );
        assertTrue( kernel.isNetworkAvailable() );
        shadowOf( connectivity ).setActiveNetworkInfo( null );
        assertFalse( kernel.isNetworkAvailable() );

        TelephonyManager telephony = (TelephonyManager)activity.getSystemService( Context.TELEPHONY_SERVICE );
        shadowOf( telephony ).setCallState( TelephonyManager.CALL_STATE_RINGING );
        // A ringing phone counts as being in a call; idle does not.
        assertTrue( kernel.isUserInCall() );
        shadowOf( telephony ).setCallState( TelephonyManager.CALL_STATE_IDLE );
        assertFalse( kernel.isUserInCall() );

        assertEquals( Surface.ROTATION_0, kernel.getInterfaceOrienatation() );
        assertEquals( Configuration.ORIENTATION_PORTRAIT, kernel.getSurfaceOrienatation() );
        RuntimeEnvironment.setQualifiers( "+land" );
        // With the landscape qualifier the display reports ROTATION_90 and the configuration
        // reports landscape.
        assertEquals( Surface.ROTATION_90, kernel.getInterfaceOrienatation() );
        assertEquals( Configuration.ORIENTATION_LANDSCAPE, kernel.getSurfaceOrienatation() );

        TimeZone zone = TimeZone.getDefault();
        // UTC is fixed so the date of the timestamp does not shift with the default zone; the old
        // zone is restored in finally.
        TimeZone.setDefault( TimeZone.getTimeZone( "UTC" ) );
        try
        {
            // 2023-11-15 12:00 UTC, given in seconds.
            assertEquals( "11/15/23", kernel.getFormatedDateWithSystemLocale( 1700049600L ) );
            RuntimeEnvironment.setQualifiers( "de-rDE" );
            // The German locale gives the short form as day.month.year with dots.
            assertEquals( "15.11.23", kernel.getFormatedDateWithSystemLocale( 1700049600L ) );
        }
        finally
        {
            TimeZone.setDefault( zone );
        }

        assertFalse( kernel.hasGalaxyNoteEdge() );
    }

    @Test
    public void lowMemoryDeviceIsWarnedAtStartAndClosingTheWarningEndsTheGame() throws Exception
    {
        // One byte under 300 MiB (314,572,799 bytes), set before the Game is built so the start-up
        // check sees it.
        setTotalMemory( ( 300L << 20 ) - 1 );
        Game game = new Game();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue( dialog.isShowing() );
        assertEquals( "Spark needs more memory than this device has and will now close.", shadowOf( dialog ).getMessage().toString() );
        // The warning is shown but the activity keeps running until it is closed.
        assertFalse( game.activity.isFinishing() );

        // Cancelling the dialog, not only a button, ends the game.
        dialog.cancel();
        Game.idle();
        assertTrue( game.activity.isFinishing() );
    }

    @Test
    public void totalMemoryFallsBackToProcMeminfoAndLowMeansUnder300MB() throws Exception
    {
        Kernel kernel = new Game().kernel();
        // A reported total of 0 makes the kernel fall back to /proc/meminfo.
        setTotalMemory( 0 );
        String total = Files.readAllLines( Paths.get( "/proc/meminfo" ) ).get( 0 );
        // The first meminfo line is in kB, so its digits times 1024 give bytes: a line reading
        // 16384000 kB gives 16,777,216,000.
        assertEquals( Long.parseLong( total.replaceAll( "\\D", "" ) ) * 1024L, kernel.getTotalMemorySize() );

        setTotalMemory( 300L << 20 );
        // The limit is exclusive: exactly 300 MiB is not low, one byte less is.
        assertFalse( kernel.isLowMemoryDevice() );
        setTotalMemory( ( 300L << 20 ) - 1 );
        assertTrue( kernel.isLowMemoryDevice() );
    }

    @Test
    public void screenOrientationLockImmersiveModeInsetsAndKeepScreenOn() throws Exception
    {
        Game game = new Game();
        Kernel kernel = game.kernel();
        Activity activity = game.activity;

        // No auto-rotate setting reads as off: the current (portrait, rotation 0) orientation is pinned.
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation() );
        setAutoRotate( activity, 1 );
        kernel.updateOrientationLock();
        // With auto-rotate turned on, the lock is released to UNSPECIFIED.
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation() );

        View decor = activity.getWindow().getDecorView();
        assertEquals( IMMERSIVE, decor.getSystemUiVisibility() );
        decor.setSystemUiVisibility( 0 );
        // A system UI visibility change, such as the bars being shown, makes the kernel set the
        // immersive flags again.
        decor.dispatchSystemUiVisibilityChanged( 0 );
        assertEquals( IMMERSIVE, decor.getSystemUiVisibility() );
        decor.setSystemUiVisibility( 0 );
        game.controller.pause().resume();
        assertEquals( IMMERSIVE, decor.getSystemUiVisibility() );

        assertTrue( Game.heard( "nativeSetWindowInsets(0, 0, 0, 0)" ) );
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics( real );
        // Lays the decor out 10 and 20 pixels in from the left and top and 30 and 40 short of the
        // real display's right and bottom, which the engine hears as left, top, right and bottom
        // insets.
        decor.layout( 10, 20, real.widthPixels - 30, real.heightPixels - 40 );
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue( Game.heard( "nativeSetWindowInsets(10, 20, 30, 40)" ) );

        DisplayCutout cutout = new DisplayCutout( Insets.of( 0, 48, 0, 0 ), null, new Rect( 100, 0, 220, 48 ), null, null );
        // A cutout whose safe insets are 48 at the top; the engine hears the safe insets as left,
        // top, right, bottom.
        decor.dispatchApplyWindowInsets( new WindowInsets.Builder().setDisplayCutout( cutout ).build() );
        assertTrue( Game.heard( "nativeSetWindowDisplayCutouts(0, 48, 0, 0)" ) );

        View content = activity.findViewById( android.R.id.content );
        kernel.setKeepScreenOn( true );
        Game.idle();
        // Keeping the screen on sets both the window flag and the content view's own flag, and
        // turning it off clears both.
        assertTrue( ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );
        assertTrue( content.getKeepScreenOn() );
        kernel.setKeepScreenOn( false );
        Game.idle();
        assertEquals( 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        assertFalse( content.getKeepScreenOn() );
    }

    @Test
    public void orientationLockKeepsThePhysicalDirection() throws Exception
    {
        Game game = new Game();
        Activity activity = game.activity;
        // Pinning while the display is at rotation 180 in portrait gives reverse portrait.
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, pinnedAt( game, Surface.ROTATION_180 ) );
        RuntimeEnvironment.setQualifiers( "+land" );
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pinnedAt( game, Surface.ROTATION_90 ) );
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, pinnedAt( game, Surface.ROTATION_270 ) );

        // Repeated calls with the setting unchanged do not pin again.
        activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
        // With auto-rotate still off the setting has not changed, so the update leaves the SENSOR
        // value alone.
        game.kernel().updateOrientationLock();
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation() );
    }

    @Test
    public void vibrationPatternAndEmailChooser() throws Exception
    {
        Game game = new Game();
        Kernel kernel = game.kernel();

        // 0.1 s is 6 steps of 16 ms (6.25 rounded), each 4 ms on and 12 ms off at strength 0.25.
        kernel.startVibrate( 0.1f, 0.25f );
        Vibrator vibrator = (Vibrator)game.activity.getSystemService( Context.VIBRATOR_SERVICE );
        // The leading 0 is the delay before the first pulse, followed by the six on/off pairs.
        assertArrayEquals( new long[] { 0, 4, 12, 4, 12, 4, 12, 4, 12, 4, 12, 4, 12 }, shadowOf( vibrator ).getPattern() );

        // Returns true once the chooser is started.
        assertTrue( kernel.sendEmail( "help@dravaren.com", "Crash", "It stopped.", "Send with" ) );
        Intent chooser = shadowOf( game.activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
        assertEquals( "Send with", String.valueOf( chooser.getCharSequenceExtra( Intent.EXTRA_TITLE ) ) );
        // The mail itself travels inside the chooser as EXTRA_INTENT: a SENDTO with a mailto URI,
        // subject and text.
        Intent mail = chooser.getParcelableExtra( Intent.EXTRA_INTENT, Intent.class );
        assertEquals( Intent.ACTION_SENDTO, mail.getAction() );
        assertEquals( Uri.parse( "mailto:help@dravaren.com" ), mail.getData() );
        assertEquals( "Crash", mail.getStringExtra( Intent.EXTRA_SUBJECT ) );
        assertEquals( "It stopped.", mail.getStringExtra( Intent.EXTRA_TEXT ) );
    }

    /** Pins the orientation at this display rotation by turning auto-rotate on and then off. */
    private static int pinnedAt( Game game, int rotation )
    {
        shadowOf( game.activity.getWindowManager().getDefaultDisplay() ).setRotation( rotation );
        // The order matters: turning auto-rotate on releases the lock, and turning it off again
        // pins the orientation for the rotation set above.
        setAutoRotate( game.activity, 1 );
        game.kernel().updateOrientationLock();
        setAutoRotate( game.activity, 0 );
        game.kernel().updateOrientationLock();
        return game.activity.getRequestedOrientation();
    }

    private static void setAutoRotate( Activity activity, int on )
    {
        // ACCELEROMETER_ROTATION is 1 for on and 0 for off.
        Settings.System.putInt( activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on );
    }

    private static void setTotalMemory( long bytes )
    {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        Context app = RuntimeEnvironment.getApplication();
        // Each later getMemoryInfo call through the activity manager receives this totalMem.
        shadowOf( (ActivityManager)app.getSystemService( Context.ACTIVITY_SERVICE ) ).setMemoryInfo( info );
    }

    /** The id's hash as Security documents it: MD5, each byte in hex without its leading zero. */
    private static String md5( String text ) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for ( byte b : MessageDigest.getInstance( "MD5" ).digest( text.getBytes() ) )
        {
            // A byte such as 0x0a is written as "a", not "0a", so the result can be shorter than
            // 32 characters.
            hex.append( Integer.toHexString( b & 0xff ) );
        }
        return hex.toString();
    }
}
