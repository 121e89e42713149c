package com.dravaren.sparkpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dravaren.spark.Game;
import com.dravaren.sparkpromo.google.services.GoogleAppInvite;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleAppInviteTest
{
    @Test
    public void invitesAreSentAndAnAcceptedInvitationReachesTheEngine() throws Exception
    {
        Game game = new Game( new Intent().putExtra( "invitationId", "inv7" ).putExtra( "deepLink", "spark://level/3" ).putExtra( "openedFromPlayStore", true ) );
        GoogleAppInvite invite = (GoogleAppInvite) game.promo().getAppInvite();

        invite.sendInvite( "Play", "Join me", "spark://level/3", "https://example.com/i.png", "Go" );
        IntentForResult screen = shadowOf( game.activity ).getNextStartedActivityForResult();
        assertEquals( 2001, screen.requestCode );
        assertEquals( "com.google.android.gms.appinvite.ACTION_APP_INVITE", screen.intent.getAction() );
        assertEquals( "Play", screen.intent.getStringExtra( "title" ) );
        assertEquals( "https://example.com/i.png", screen.intent.getStringExtra( "customImage" ) );
        shadowOf( game.activity ).receiveResult( screen.intent, Activity.RESULT_OK, new Intent().putExtra( "invitationIds", new String[] { "a", "b" } ) );
        assertTrue( Game.heard( "invitationResult(-1, a,b)" ) );

        invite.sendInvite( "Play", "Join me", "spark://level/3", "", "Go" );
        screen = shadowOf( game.activity ).getNextStartedActivityForResult();
        shadowOf( game.activity ).receiveResult( screen.intent, Activity.RESULT_CANCELED, null );
        assertTrue( Game.heard( "invitationResult(0, )" ) );

        invite.checkInvitation();
        assertTrue( Game.heard( "invitationAccepted(inv7, spark://level/3, true)" ) );
        invite.convertInvitation( "inv7" );
        assertTrue( logged().contains( "Invited user converted. Updating invitation." ) );
    }

    @Test
    public void withoutAnInvitationNothingIsAcceptedAndConversionWaitsForTheCheck() throws Exception
    {
        Game game = new Game();
        GoogleAppInvite invite = (GoogleAppInvite) game.promo().getAppInvite();

        invite.convertInvitation( "inv7" );
        assertTrue( logged().contains( "Invited user converted, but updating invitation was skipped." ) );
        invite.checkInvitation();
        Game.idle();
        assertTrue( Game.engine().stream().noneMatch( call -> call.startsWith( "invitationAccepted" ) ) );
        invite.convertInvitation( "inv7" );
        assertTrue( logged().contains( "Invited user converted. Updating invitation." ) );
    }

    private static List<String> logged()
    {
        List<String> messages = new ArrayList<>();
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "GoogleAppInvite" ) )
        {
            messages.add( item.msg );
        }
        return messages;
    }
}
