/*
 * Robolectric tests for the GoogleAppInvite taken from the game's promo object. Sending an invite
 * opens the invite screen for a result, and the outcome of that screen reaches the engine. An
 * invitation carried in the launch intent is reported as accepted. Converting an invitation is
 * logged one way before checkInvitation and another way after it. The second test goes through
 * DownloaderActivity with storage readable and the expansion file in place, so the launcher starts
 * the game activity itself, and that started intent builds the Game. Messages logged under the
 * GoogleAppInvite tag are read through logged().
 */
package com.dravaren.sparkpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.dravaren.downloader.DownloaderActivity;
import com.dravaren.spark.Game;
import com.dravaren.sparkpromo.google.services.GoogleAppInvite;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleAppInviteTest
{
    @Test
    public void invitesAreSentAndAnAcceptedInvitationReachesTheEngine() throws Exception
    {
        Game game = new Game();
        GoogleAppInvite invite = (GoogleAppInvite) game.promo().getAppInvite();

        invite.sendInvite( "Play", "Join me", "spark://level/3", "https://example.com/i.png", "Go" );
        IntentForResult screen = shadowOf( game.activity ).getNextStartedActivityForResult();
        // 2001 is the request code the invite screen is started with, and receiveResult matches
        // the result to that request.
        assertEquals( 2001, screen.requestCode );
        assertEquals( "com.google.android.gms.appinvite.ACTION_APP_INVITE", screen.intent.getAction() );
        assertEquals( "Play", screen.intent.getStringExtra( "title" ) );
        assertEquals( "https://example.com/i.png", screen.intent.getStringExtra( "customImage" ) );
        // RESULT_OK is -1, and the returned ids a and b are reported joined by a comma.
        shadowOf( game.activity ).receiveResult( screen.intent, Activity.RESULT_OK, new Intent().putExtra( "invitationIds", new String[] { "a", "b" } ) );
        assertTrue( Game.heard( "invitationResult(-1, a,b)" ) );

        // An empty image URL still opens the screen; a cancelled result with no data reports 0 and
        // an empty id list.
        invite.sendInvite( "Play", "Join me", "spark://level/3", "", "Go" );
        screen = shadowOf( game.activity ).getNextStartedActivityForResult();
        shadowOf( game.activity ).receiveResult( screen.intent, Activity.RESULT_CANCELED, null );
        assertTrue( Game.heard( "invitationResult(0, )" ) );
    }

    @Test
    public void anInvitationTheAppWasOpenedWithReachesTheEngineThroughTheLauncher() throws Exception
    {
        // The launcher's fast path: storage readable and the main expansion file (1024 bytes) present.
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        ShadowEnvironment.addExternalDir( "external" );
        shadowOf( app ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE );
        File obb = new File( app.getObbDir(), "main.1." + app.getPackageName() + ".obb" );
        obb.getParentFile().mkdirs();
        try ( RandomAccessFile file = new RandomAccessFile( obb, "rw" ) )
        {
            // setLength gives the file its 1024 bytes without writing any content.
            file.setLength( 1024 );
        }
        // These extras carry the invitation into the launcher, which must pass them on to the game
        // activity it starts.
        Intent opened = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() )
            .putExtra( "invitationId", "inv-7" ).putExtra( "deepLink", "https://spark.example/level/7" ).putExtra( "openedFromPlayStore", true );
        DownloaderActivity launcher = Robolectric.buildActivity( DownloaderActivity.class, opened ).setup().get();
        // The file is removed after the launcher's setup, and the rest of the test does not read
        // it.
        obb.delete();

        Game game = new Game( shadowOf( launcher ).getNextStartedActivity() );
        GoogleAppInvite invite = (GoogleAppInvite) game.promo().getAppInvite();
        invite.checkInvitation();
        // The reported values are the invitation id, the deep link and the openedFromPlayStore
        // flag.
        assertTrue( Game.heard( "invitationAccepted(inv-7, https://spark.example/level/7, true)" ) );
        invite.convertInvitation( "inv-7" );
        // With an invitation checked, conversion is logged as updating the invitation.
        assertTrue( logged().contains( "Invited user converted. Updating invitation." ) );
    }

    @Test
    public void withoutAnInvitationNothingIsAcceptedAndConversionWaitsForTheCheck() throws Exception
    {
        Game game = new Game();
        GoogleAppInvite invite = (GoogleAppInvite) game.promo().getAppInvite();

        invite.convertInvitation( "inv7" );
        // Before any check, conversion is logged as skipped.
        assertTrue( logged().contains( "Invited user converted, but updating invitation was skipped." ) );
        invite.checkInvitation();
        // idle lets posted work finish before the test asserts that no acceptance was reported.
        Game.idle();
        assertTrue( Game.engine().stream().noneMatch( call -> call.startsWith( "invitationAccepted" ) ) );
        // After the check, even with no invitation, conversion is logged as updating.
        invite.convertInvitation( "inv7" );
        assertTrue( logged().contains( "Invited user converted. Updating invitation." ) );
    }

    private static List<String> logged()
    {
        // Collects the message text of each entry under the tag, in log order.
        List<String> messages = new ArrayList<>();
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "GoogleAppInvite" ) )
        {
            messages.add( item.msg );
        }
        return messages;
    }
}
