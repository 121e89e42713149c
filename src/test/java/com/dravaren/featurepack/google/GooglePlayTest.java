/*
 * Drives the GooglePlay module through a Robolectric-built game and checks what reaches the engine
 * through Game.engine and Game.heard. The paths covered are connecting through the account
 * chooser, saving achievement and score reports made offline and sending them once connected,
 * background resets, and the request queue saved in shared preferences. It also covers resolution
 * results and reconnect-required results. The @Before hook clears the module's preferences so each
 * test starts with an empty queue. The helpers take started-for-result intents off the activity in
 * the order they were started, so each one must be answered before the next is read.
 */
package com.dravaren.featurepack.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dravaren.spark.Game;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStore;
import com.google.android.gms.games.achievement.Achievement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest
{
    /**
     * The module's own preferences file, opened with mode 0 (MODE_PRIVATE); tests seed and read
     * the saved request queue through it.
     */
    private static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences( "GOOGLEPLAYGAMES_PREFERENCES", 0 );
    }

    /** Connects the game's GooglePlay, answering Android's account chooser with ann's account if it asks. */
    private static void connect( Game game ) throws Exception
    {
        // Clears the heard lines first, so the check below sees this connect's notice and not one
        // left over from an earlier game.
        Game.clear();
        game.googlePlay().connect();
        // Peeking leaves the chooser queued, so choose can still take it; no chooser is started
        // when the module already has an account from earlier in the process.
        if ( shadowOf( game.activity ).peekNextStartedActivityForResult() != null )
        {
            choose( game, Activity.RESULT_OK, "ann@example.com" );
        }
        assertTrue( Game.heard( "notifyServiceConnected()" ) );
        // Lets requests posted to the main looper after connecting run before the caller reads
        // GamesStore.
        Game.idle();
    }

    /** Answers the account chooser that connect started for REQUEST_CONNECT (1002). */
    private static void choose( Game game, int resultCode, String account )
    {
        // A null action is expected because the chooser intent is addressed by component, which
        // the next line checks.
        IntentForResult chooser = started( game, null, 1002 );
        assertEquals( "android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName() );
        // On a cancel the tests pass a null account, so the result carries a null name extra.
        shadowOf( game.activity ).receiveResult( chooser.intent, resultCode, new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, account ) );
    }

    private static IntentForResult started( Game game, String action, int requestCode )
    {
        // getNext removes the intent, so each started intent can be checked only once and in
        // order.
        IntentForResult started = shadowOf( game.activity ).getNextStartedActivityForResult();
        assertNotNull( "nothing started for result", started );
        assertEquals( action, started.intent.getAction() );
        assertEquals( requestCode, started.requestCode );
        return started;
    }

    @Before
    public void forgetPreferences()
    {
        // commit writes synchronously, so the cleared file is in place before the test builds its
        // first Game.
        prefs().edit().clear().commit();
    }

    @Test
    public void connectAsksForAnAccountOnceThenDisconnectCancelAndFailureReachTheEngine() throws Exception
    {
        Game game = new Game();
        GooglePlay play = game.googlePlay();
        Game.clear();
        // The first connect only opens the chooser; even after idling, the engine has heard
        // nothing yet.
        play.connect();
        Game.idle();
        assertEquals( List.of(), Game.engine() );
        choose( game, Activity.RESULT_OK, "ann@example.com" );
        assertTrue( Game.heard( "notifyServiceConnected()" ) );
        // The player name is the chosen account name up to the '@'.
        assertEquals( "ann", play.getPlayerName() );
        Game.clear();
        // Connecting again while connected reports connected at once, with no chooser, so the list
        // is read without polling.
        play.connect();
        assertTrue( Game.engine().contains( "notifyServiceConnected()" ) );

        Game later = new Game();
        GooglePlay next = later.googlePlay();
        connect( later );
        // The second game connected with the account chosen above; connect found no chooser, so
        // none is left.
        assertNull( shadowOf( later.activity ).getNextStartedActivityForResult() );
        assertEquals( "ann@example.com", next.getPlayerID() );
        // disconnect is called off the main thread, as the engine calls it; fromEngineThread keeps
        // idling the looper so work the call posts there can finish.
        Game.fromEngineThread( () -> { next.disconnect(); return null; } );
        assertFalse( next.isConnected() );
        Game fresh = new Game();
        // The disconnect is remembered: a new game reports the sign-in as cancelled, and its
        // connect asks for an account again.
        assertTrue( fresh.googlePlay().wasSignInCancelled() );
        Game.clear();
        fresh.googlePlay().connect();
        choose( fresh, Activity.RESULT_CANCELED, null );
        assertTrue( Game.engine().contains( "notifyServiceConnectionCancel()" ) );

        Game other = new Game();
        other.googlePlay().connect();
        choose( other, Activity.RESULT_OK, "bo@example.com" );
        // SIGN_IN_REQUIRED carries a resolution, so the module starts it with request code 1001.
        other.googlePlay().onConnectionFailed( new ConnectionResult( ConnectionResult.SIGN_IN_REQUIRED ) );
        IntentForResult resolution = started( other, "com.google.android.gms.common.RESOLVE_CONNECTION", 1001 );
        // The activity is stopped before the resolution answers, as when the resolution screen
        // covers the game; the cancel must still reach the engine.
        other.controller.pause().stop();
        Game.clear();
        shadowOf( other.activity ).receiveResult( resolution.intent, Activity.RESULT_CANCELED, null );
        assertTrue( Game.engine().contains( "notifyServiceConnectionCancel()" ) );

        Game.clear();
        // SERVICE_MISSING is reported by its name, and the module also shows a dialog for it.
        game.googlePlay().onConnectionFailed( new ConnectionResult( ConnectionResult.SERVICE_MISSING ) );
        assertTrue( Game.engine().contains( "notifyServiceConnectionFailed(SERVICE_MISSING)" ) );
        assertTrue( ShadowDialog.getLatestDialog().isShowing() );
    }

    @Test
    public void achievementProgressIsSavedThenSentOnceConnected() throws Exception
    {
        // An incremental achievement of 20 steps; the other three are standard, one of them
        // hidden.
        GamesStore.defineAchievement( "j14.steps", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 20 );
        GamesStore.defineAchievement( "j14.unlock", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0 );
        GamesStore.defineAchievement( "j14.half", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0 );
        GamesStore.defineAchievement( "j14.secret", Achievement.TYPE_STANDARD, Achievement.STATE_HIDDEN, 0 );
        // Reports made before any connect are kept for later; showAchievements returns false while
        // not connected.
        GooglePlay offline = new Game().googlePlay();
        offline.reportAchievementProgress( "j14.steps", 0.37f );
        // 0.37 of 20 steps is 7.4, and the test later reads 0.35 (7/20); the later, lower 0.2 (4
        // steps) does not lower it.
        offline.reportAchievementProgress( "j14.steps", 0.2f );
        offline.reportAchievementProgress( "j14.unlock", 1f );
        // Half progress on a standard achievement does not unlock it: below, it reads as 0 and not
        // completed.
        offline.reportAchievementProgress( "j14.half", 0.5f );
        assertFalse( offline.showAchievements() );

        connect( new Game() );

        Game game = new Game();
        GooglePlay play = game.googlePlay();
        connect( game );
        assertEquals( 0.35f, play.getAchievementProgress( "j14.steps" ), 1e-6f );
        assertTrue( play.isAchievementCompleted( "j14.unlock" ) );
        assertFalse( play.isAchievementCompleted( "j14.half" ) );
        assertEquals( 0f, play.getAchievementProgress( "j14.half" ), 0f );
        assertFalse( play.isAchievementHidden( "j14.steps" ) );
        assertTrue( play.isAchievementHidden( "j14.secret" ) );
        assertTrue( play.showAchievements() );
        // The achievements screen is started with request code 1.
        started( game, "com.google.android.gms.games.SHOW_ACHIEVEMENTS", 1 );
    }

    @Test
    public void newestScoreReachesTheLeaderboardOnceConnected() throws Exception
    {
        GooglePlay offline = new Game().googlePlay();
        // Of the two offline scores only the newer, 120, is sent, not the higher 300; the online
        // 500 follows, giving [120, 500].
        offline.submitScore( "j15.board", 300 );
        offline.submitScore( "j15.board", 120 );
        assertFalse( offline.showLeaderboards() );

        Game game = new Game();
        connect( game );
        game.googlePlay().submitScore( "j15.board", 500 );
        Game.idle();
        assertEquals( Arrays.asList( 120L, 500L ), GamesStore.getSubmittedScores( "j15.board" ) );
        assertTrue( game.googlePlay().showLeaderboards() );
        started( game, "com.google.android.gms.games.SHOW_LEADERBOARDS", 2 );
    }

    @Test
    public void resetsRunInTheBackgroundAndEndAtTheTokenFailure() throws Exception
    {
        Game game = new Game();
        // A chooser result delivered straight to the activity, with the name under "authAccount"
        // (the value of KEY_ACCOUNT_NAME), connects without calling connect.
        shadowOf( game.activity ).callOnActivityResult( 1002, Activity.RESULT_OK, new Intent().putExtra( "authAccount", "j16@example.com" ) );
        assertTrue( Game.heard( "notifyServiceConnected()" ) );
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so their count can be checked before any
        // of them starts.
        ShadowPausedAsyncTask.overrideExecutor( background::add );

        game.googlePlay().resetAchievements();
        assertEquals( 2, background.size() );

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        // The tasks report their token failures on System.err, so it is captured while they run
        // and restored in finally even if join is interrupted.
        System.setErr( new PrintStream( err, true ) );
        // The tasks run on their own thread, so a hang shows up as a live thread after five
        // seconds instead of a stuck test.
        Thread worker = new Thread( () -> background.forEach( Runnable::run ) );
        try
        {
            worker.start();
            worker.join( 5000 );
        }
        finally
        {
            System.setErr( systemErr );
        }
        assertFalse( worker.isAlive() );
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the
        // occurrences: both tasks stopped at the token for this account.
        assertEquals( 2, err.toString().split( "auth/games token for j16@example.com", -1 ).length - 1 );
    }

    @Test
    public void savedRequestsAreResentAndAnUnknownTypeStopsLoading() throws Exception
    {
        // Seeds the queue with a score left in Sending, an entry whose type is not a known one,
        // and a score after it.
        prefs().edit().putString( "GOOGLEPLAYGAMES_REQUESTS", "{\"requests\":["
            + "{\"id\":\"q.sending\",\"state\":\"Sending\",\"type\":\"score\",\"score\":42},"
            + "{\"id\":\"q.odd\",\"state\":\"Created\",\"type\":\"quest\"},"
            + "{\"id\":\"q.after\",\"state\":\"Created\",\"type\":\"score\",\"score\":7}]}" ).commit();
        Game game = new Game();
        connect( game );
        // The score left in Sending is sent again on connect.
        assertEquals( Arrays.asList( 42L ), GamesStore.getSubmittedScores( "q.sending" ) );
        // Loading stops at the unknown type, so the entry after it is never sent.
        assertEquals( Arrays.asList(), GamesStore.getSubmittedScores( "q.after" ) );

        // New requests are still sent after the saved queue failed to load completely.
        game.googlePlay().submitScore( "q.later", 9 );
        Game.idle();
        assertEquals( Arrays.asList( 9L ), GamesStore.getSubmittedScores( "q.later" ) );
    }

    @Test
    public void anInterruptedAnswerIsSentAgainOnceReconnected() throws Exception
    {
        Game game = new Game();
        connect( game );
        game.googlePlay().submitScore( "q.interrupted", 5 );
        // The activity stops before the looper delivers the score's answer, so the saved queue
        // marks the request for retry.
        game.controller.pause().stop();
        Game.idle();
        assertTrue( prefs().getString( "GOOGLEPLAYGAMES_REQUESTS", "" ).contains( "\"Retry\"" ) );

        Game.clear();
        game.controller.start().resume();
        assertTrue( Game.heard( "notifyServiceConnected()" ) );
        // On restart the module reconnects by itself and sends the score again, so the store holds
        // it twice.
        assertEquals( Arrays.asList( 5L, 5L ), GamesStore.getSubmittedScores( "q.interrupted" ) );
    }

    @Test
    public void reconnectRequiredReshowsTheScreenOnceReconnected() throws Exception
    {
        Game game = new Game();
        connect( game );
        game.googlePlay().showAchievements();
        IntentForResult shown = started( game, "com.google.android.gms.games.SHOW_ACHIEVEMENTS", 1 );

        Game.clear();
        // RESULT_RECONNECT_REQUIRED from the screen makes the module reconnect and start the same
        // screen again, without telling the engine it connected.
        shadowOf( game.activity ).receiveResult( shown.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null );
        Game.idle();
        started( game, "com.google.android.gms.games.SHOW_ACHIEVEMENTS", 1 );
        assertFalse( Game.engine().contains( "notifyServiceConnected()" ) );
    }

    @Test
    public void aResolutionEndingInCancelOrErrorLeavesTheNextConnectFree() throws Exception
    {
        Game game = new Game();
        GooglePlay play = game.googlePlay();
        play.connect();
        choose( game, Activity.RESULT_OK, "ann@example.com" );
        play.onConnectionFailed( new ConnectionResult( ConnectionResult.SIGN_IN_REQUIRED ) );
        IntentForResult resolution = started( game, "com.google.android.gms.common.RESOLVE_CONNECTION", 1001 );
        game.controller.pause().stop();
        // The resolution is cancelled while the activity is stopped.
        shadowOf( game.activity ).receiveResult( resolution.intent, Activity.RESULT_CANCELED, null );

        Game.clear();
        // The next connect must open the chooser again; the cancelled resolution left nothing
        // blocking it.
        play.connect();
        choose( game, Activity.RESULT_OK, "ann@example.com" );
        play.onConnectionFailed( new ConnectionResult( ConnectionResult.SIGN_IN_REQUIRED ) );
        resolution = started( game, "com.google.android.gms.common.RESOLVE_CONNECTION", 1001 );
        // An error code returned by the resolution is reported to the engine by its name, as a
        // connection failure.
        shadowOf( game.activity ).receiveResult( resolution.intent, GamesActivityResultCodes.RESULT_LICENSE_FAILED, null );
        assertTrue( Game.engine().contains( "notifyServiceConnectionFailed(RESULT_LICENSE_FAILED)" ) );
    }
}
