/*
 * Robolectric tests for the GooglePlayStore taken from the game's promo object, run against
 * game.billing, a test billing service to which each test adds its products and purchases. Each
 * store call reports its outcome to the engine as a recorded string. Restore, purchase details and
 * product details return an object that serves as a token, and the expected strings embed it. A
 * purchase goes through a purchase screen started by a background task, found by polling in
 * purchaseScreen(), and answerPurchase() hands the screen's result to the game activity under
 * request code 4201. Results of background work are awaited with heardStart(), which polls the
 * record for up to five seconds. The tests cover a failed bind, a lost service, refusal while a
 * call of the same kind runs, and a consume with a stale token.
 */
package com.dravaren.sparkpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.dravaren.spark.Game;
import com.dravaren.sparkpromo.google.store.GooglePlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest
{
    /**
     * The code and message each call gets while the service is not ready; the closing parenthesis
     * ends the engine call string.
     */
    private static final String NOT_READY = "6, Billing service is not ready.)";

    @Test
    public void storeReportsEveryOutcomeToTheEngine() throws Exception
    {
        Game game = new Game();
        GooglePlayStore store = store( game );
        // The service is already bound by the time the store is fetched, so ready has been
        // reported.
        assertTrue( Game.heard( "notifyServiceReady()" ) );
        game.billing.addProduct( "gem", "inapp", "1.00" );
        game.billing.addProduct( "coin", "inapp", "2.00" );

        store.purchase( "gem" );
        Intent screen = purchaseScreen();
        assertEquals( "com.android.vending.billing.PURCHASE", screen.getAction() );
        assertEquals( "gem", screen.getStringExtra( "productId" ) );
        // A cancelled screen reports the purchase of gem as cancelled.
        answerPurchase( game, Activity.RESULT_CANCELED, null );
        assertTrue( Game.heard( "notifyPurchaseCancelled(gem, gem)" ) );

        store.purchase( "gem" );
        purchaseScreen();
        // The screen claims coin was bought while gem was requested, so the purchase fails with
        // code 6.
        answerPurchase( game, Activity.RESULT_OK, bought( "coin" ) );
        assertTrue( Game.heard( "notifyPurchaseFailed(gem, gem, 6, Store response does not match to the request made.)" ) );

        // gem was never bought, so the consume fails with code 6.
        store.consume( "gem" );
        assertTrue( Game.heard( "notifyConsumeFailed(gem, gem, 6, Product information is not available.)" ) );

        game.billing.addPurchase( "coin" );
        Object restore = store.restoreProducts();
        // The restore token appears in each restored product and in the final success.
        assertTrue( Game.heard( "notifyRestoreProduct(" + restore + ", coin)" ) );
        assertTrue( Game.heard( "notifyRestoreSucceeded(" + restore + ")" ) );

        Object details = store.getPurchaseDetails( "coin" );
        // heardStart matches only the start of the JSON and waits for the background query to
        // report.
        assertTrue( heardStart( "notifyPurchaseDetailsSucceeded(" + details + ", coin, {\"productId\":\"coin\"" ) );

        Object query = store.getProductDetails( new String[] { "gem" } );
        assertTrue( heardStart( "notifyQuerySucceeded(" + query + ", [{\"productId\":\"gem\"" ) );
    }

    @Test
    public void unboundServiceIsNotSupportedAndRefusesEveryCall() throws Exception
    {
        // Declaring the billing bind action unbindable makes binding fail, which is reported as
        // not supported with code 3.
        shadowOf( RuntimeEnvironment.getApplication() ).declareActionUnbindable( "com.android.vending.billing.InAppBillingService.BIND" );
        Game game = new Game();
        GooglePlayStore store = store( game );
        assertTrue( Game.heard( "notifyServiceNotSupported(3, Failed to bind to IAP service.)" ) );

        store.purchase( "gem" );
        store.consume( "gem" );
        Object restore = store.restoreProducts();
        Object details = store.getPurchaseDetails( "gem" );
        Object query = store.getProductDetails( new String[] { "gem" } );
        // Each call is refused with NOT_READY, and each returned token appears in its failure.
        assertTrue( Game.heard( "notifyPurchaseFailed(gem, gem, " + NOT_READY ) );
        assertTrue( Game.heard( "notifyConsumeFailed(gem, gem, " + NOT_READY ) );
        assertTrue( Game.heard( "notifyRestoreFailed(" + restore + ", " + NOT_READY ) );
        assertTrue( Game.heard( "notifyPurchaseDetailsFailed(" + details + ", gem, " + NOT_READY ) );
        assertTrue( Game.heard( "notifyQueryFailed(" + query + ", " + NOT_READY ) );
        // contains checks for an exact string, so ready must never have been reported.
        assertFalse( Game.engine().contains( "notifyServiceReady()" ) );
    }

    @Test
    public void aCallWhileOneOfItsKindRunsIsRefusedAndTheRunningOneKeepsItsToken() throws Exception
    {
        Game game = new Game();
        GooglePlayStore store = store( game );
        game.billing.addProduct( "gem", "inapp", "1.00" );
        game.billing.addProduct( "coin", "inapp", "2.00" );
        game.billing.addPurchase( "coin" );

        store.purchase( "gem" );
        // gem's purchase stays open on its screen until answerPurchase below.
        purchaseScreen();
        // Consuming the product whose purchase is open is refused.
        store.consume( "gem" );
        // A second purchase while gem's is open is refused.
        store.purchase( "coin" );
        Object restore, details, query;
        // Holding the store's lock keeps every background call waiting until the refusals are made.
        synchronized ( game.billing )
        {
            restore = store.restoreProducts();
            // The second call of each pair is refused at once; the first keeps its token and
            // succeeds once the lock is released.
            Object restore2 = store.restoreProducts();
            details = store.getPurchaseDetails( "coin" );
            Object details2 = store.getPurchaseDetails( "coin" );
            query = store.getProductDetails( new String[] { "coin" } );
            Object query2 = store.getProductDetails( new String[] { "coin" } );
            store.consume( "coin" );
            // A consume while coin's consume runs is refused as consumption already in progress.
            store.consume( "gem" );
            assertTrue( Game.heard( "notifyRestoreFailed(" + restore2 + ", 6, Restore already in progress.)" ) );
            assertTrue( Game.heard( "notifyPurchaseDetailsFailed(" + details2 + ", coin, 6, Query already in progress.)" ) );
            assertTrue( Game.heard( "notifyQueryFailed(" + query2 + ", 6, Query already in progress.)" ) );
        }
        assertTrue( Game.heard( "notifyConsumeFailed(gem, gem, 6, Purchase of this product is already in progress.)" ) );
        assertTrue( Game.heard( "notifyPurchaseFailed(coin, coin, 6, Purchase already in progress.)" ) );
        assertTrue( Game.heard( "notifyConsumeFailed(gem, gem, 6, Consumption already in progress.)" ) );

        // Ending gem's purchase is followed by every held call completing under its first token.
        answerPurchase( game, Activity.RESULT_CANCELED, null );
        assertTrue( Game.heard( "notifyPurchaseCancelled(gem, gem)" ) );
        assertTrue( Game.heard( "notifyRestoreSucceeded(" + restore + ")" ) );
        assertTrue( heardStart( "notifyPurchaseDetailsSucceeded(" + details + ", coin, " ) );
        assertTrue( heardStart( "notifyQuerySucceeded(" + query + ", [" ) );
        assertTrue( Game.heard( "notifyConsumeSucceeded(coin, coin)" ) );
    }

    @Test
    public void purchaseOutcomesFollowTheStoreAndTheScreen() throws Exception
    {
        Game game = new Game();
        GooglePlayStore store = store( game );
        game.billing.addProduct( "club", "subs", "9.00" );
        game.billing.addProduct( "coin", "inapp", "2.00" );
        game.billing.addPurchase( "coin" );

        // Type 2 marks club as a subscription, so the screen asks for type subs.
        store.setProductType( "club", 2 );
        store.purchase( "club" );
        assertEquals( "subs", purchaseScreen().getStringExtra( "type" ) );
        Intent data = bought( "club" ).putExtra( "INAPP_DATA_SIGNATURE", "sig" );
        answerPurchase( game, Activity.RESULT_OK, data );
        // Success carries the purchase data JSON and the signature as received.
        assertTrue( Game.heard( "notifyPurchaseSucceeded(club, club, " + data.getStringExtra( "INAPP_PURCHASE_DATA" ) + ", sig)" ) );

        store.purchase( "coin" );
        // coin is already owned, so buying it again is reported as restored.
        assertTrue( Game.heard( "notifyPurchaseRestored(coin, coin)" ) );
        store.purchase( "nothing" );
        // The service has no product named nothing, so the store fails to get a buy intent and
        // reports code 4.
        assertTrue( Game.heard( "notifyPurchaseFailed(nothing, nothing, 4, Failed to get buy intent.)" ) );
    }

    @Test
    public void consumeRetriesWithTheStoresNewerTokenAndProductDetailsCarryThePurchase() throws Exception
    {
        Game game = new Game();
        GooglePlayStore store = store( game );
        game.billing.addProduct( "coin", "inapp", "2.00" );
        game.billing.addPurchase( "coin" );

        Object query = store.getProductDetails( new String[] { "coin" } );
        assertTrue( heardStart( "notifyQuerySucceeded(" + query + ", [{\"productId\":\"coin\"" ) );
        // Each product's JSON carries the owned purchase as an escaped string under purchaseData.
        assertTrue( Game.engine().toString().contains( ",\"purchaseData\":\"{\\\"productId\\\":\\\"coin\\\"" ) );

        game.billing.addPurchase( "coin" ); // bought again: the purchase token the store keeps is stale
        store.consume( "coin" );
        // The consume still succeeds even though the token the store holds is stale.
        assertTrue( Game.heard( "notifyConsumeSucceeded(coin, coin)" ) );
    }

    @Test
    public void restoreAnswersTheTokenItsOutcomeCarriesWhenItEndsAtOnce() throws Exception
    {
        Game game = new Game();
        ShadowPausedAsyncTask.overrideExecutor( Runnable::run ); // the background work ends before the call returns
        Object restore = store( game ).restoreProducts();
        // The success still names the token that restoreProducts returned, even though the outcome
        // came before the call returned.
        assertTrue( Game.heard( "notifyRestoreSucceeded(" + restore + ")" ) );
    }

    @Test
    public void lostServiceIsReported() throws Exception
    {
        new Game();
        assertTrue( Game.heard( "notifyServiceReady()" ) );
        // The first bound connection here is the billing one, and disconnecting it must report not
        // ready.
        ServiceConnection connection = shadowOf( RuntimeEnvironment.getApplication() ).getBoundServiceConnections().get( 0 );
        connection.onServiceDisconnected( new ComponentName( "com.android.vending", "InAppBillingService" ) );
        assertTrue( Game.heard( "notifyServiceNotReady()" ) );
    }

    private static GooglePlayStore store( Game game )
    {
        return (GooglePlayStore) game.promo().getGooglePlayStore();
    }

    private static Intent bought( String productId )
    {
        // A successful screen result: response code 0 and purchase data JSON for productId, with
        // token t and purchase state 0.
        return new Intent().putExtra( "RESPONSE_CODE", 0 )
                .putExtra( "INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"t\",\"purchaseState\":0}" );
    }

    /** The purchase screen the store's background task started (5 s max). */
    private static Intent purchaseScreen() throws InterruptedException
    {
        // Polls every 10 ms, idling the main looper each time so the task's posted start can run.
        for ( long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep( 10 ) )
        {
            Game.idle();
            Intent started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
            if ( started != null )
            {
                return started;
            }
        }
        throw new AssertionError( "no purchase screen" );
    }

    /** The screen's result, delivered to the game activity for the request the store made. */
    private static void answerPurchase( Game game, int resultCode, Intent data )
    {
        // Confirms the store started its screen for request 4201 before the result is fed back
        // under that code.
        assertEquals( 4201, shadowOf( game.activity ).getLastIntentSenderRequest().requestCode );
        shadowOf( game.activity ).callOnActivityResult( 4201, resultCode, data );
        // idle lets the outcome reach the engine before the caller asserts.
        Game.idle();
    }

    private static boolean heardStart( String prefix ) throws InterruptedException
    {
        // Same polling as purchaseScreen, for calls reported by background work; returns false
        // after five seconds.
        for ( long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep( 10 ) )
        {
            Game.idle();
            for ( String call : Game.engine() )
            {
                if ( call.startsWith( prefix ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
