/*
 * Tests the GoogleAccount module's sign-in, sign-out and disconnect paths by feeding the sign-in
 * picker's results back through the activity shadow and reading the notify lines the engine hears.
 * Every test begins with start, which builds a game, signs out and clears the heard lines, because
 * the signed-in account outlives a single Game. In the sign-in results seen here, the number is 1
 * for success, 2 for a user cancel, 3 for a network error and 0 for other failures.
 */
package com.dravaren.featurepack.google.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dravaren.spark.Game;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountTest
{
    /**
     * Both fields are set by start, so each test calls start before anything else.
     */
    private GoogleAccount account;
    private ShadowActivity screen;

    /** A game whose account module starts signed out (the signed-in account is kept per process). */
    private void start()
    {
        Game game = new Game();
        account = game.googleAccount();
        screen = shadowOf( game.activity );
        account.signOut();
        Game.clear();
    }

    /** The account picker the module opened, checked as the one for request code 1150. */
    private IntentForResult picker()
    {
        IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals( "com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.intent.getAction() );
        assertEquals( 1150, picker.requestCode );
        return picker;
    }

    private static Intent chosen( String email )
    {
        return new Intent().putExtra( "authAccount", email );
    }

    @Test
    public void signInFlowsReachTheEngine() throws Exception
    {
        start();
        // With no account to reuse, the silent sign-in fails at once and opens no screen.
        account.silentSignIn();
        assertEquals( Collections.singletonList( "notifySignInResult(0, Silent sign in failed)" ), Game.engine() );
        assertNull( screen.getNextStartedActivity() );

        account.loudSignIn();
        screen.receiveResult( picker().intent, Activity.RESULT_CANCELED, null );
        assertTrue( Game.heard( "notifySignInResult(2, User canceled sign in)" ) );

        Game.clear();
        account.signIn();
        IntentForResult picker = picker();
        // A second signIn while the picker is still open starts nothing and tells the engine
        // nothing.
        account.signIn();
        assertNull( screen.getNextStartedActivityForResult() );
        assertEquals( Collections.emptyList(), Game.engine() );
        screen.receiveResult( picker.intent, Activity.RESULT_OK, chosen( "player@example.com" ) );
        assertTrue( Game.heard( "notifySignInResult(1, )" ) );
        assertTrue( account.isSignedIn() );

        account.signOut();
        assertTrue( Game.heard( "notifySignOutResult(true, )" ) );
        assertFalse( account.isSignedIn() );
        // disconnect after a sign-out still reports success.
        account.disconnect();
        assertTrue( Game.heard( "notifyDisconnectResult(true, )" ) );
    }

    @Test
    public void failedPickerResultsReportTheirStatus() throws Exception
    {
        start();
        // Status 7 is reported as a network error with code 3 even though the picker answered
        // RESULT_CANCELED; status 8 fails even with RESULT_OK, as an unknown error with code 0.
        failed( Activity.RESULT_CANCELED, 7, "notifySignInResult(3, Network error)" );
        failed( Activity.RESULT_OK, 8, "notifySignInResult(0, Unknown error)" );
    }

    /** A sign-in whose picker answers with this failure status: reported, and the next sign-in may start. */
    private void failed( int resultCode, int status, String call ) throws Exception
    {
        account.signIn();
        // The picker's failure status travels in a "status" extra.
        screen.receiveResult( picker().intent, resultCode, new Intent().putExtra( "status", status ) );
        assertTrue( call, Game.heard( call ) );
        assertFalse( account.isSignedIn() );
    }

    @Test
    public void loudSignInLetsASignedInPlayerChooseAnotherAccount() throws Exception
    {
        start();
        account.signIn();
        screen.receiveResult( picker().intent, Activity.RESULT_OK, chosen( "first@example.com" ) );
        Game.clear();

        account.loudSignIn();
        // loudSignIn signs the current player out before opening the picker.
        assertFalse( account.isSignedIn() );
        screen.receiveResult( picker().intent, Activity.RESULT_OK, chosen( "second@example.com" ) );
        assertTrue( Game.heard( "notifySignInResult(1, )" ) );
        // The account's string form shows that the second chosen account replaced the first.
        assertEquals( "GoogleSignInAccount{second@example.com}", String.valueOf( account.getAccount() ) );
    }

    @Test
    public void disconnectSignsThePlayerOut() throws Exception
    {
        start();
        account.signIn();
        screen.receiveResult( picker().intent, Activity.RESULT_OK, chosen( "player@example.com" ) );
        account.disconnect();
        assertFalse( account.isSignedIn() );

        Game.clear();
        account.signIn();
        picker();
        // After disconnect, signIn opens the picker and the engine hears nothing, so no earlier
        // account was reused silently.
        assertEquals( Collections.emptyList(), Game.engine() );
    }
}
