/*
 * Robolectric tests that create a WebHost through the kernel on the engine thread, then check what
 * it does to the WebView inside the dialog it shows and which callbacks it reports to the engine.
 * Host calls go through engine(), which runs them on the engine thread, while page events are fed
 * straight into the WebView's client to act as the browser. heard() reduces the recorded engine
 * calls to those naming one host, written as H, so expectations don't depend on the host's
 * identity. While ROOT is loaded, events for OTHER are left out of what the engine hears.
 */
package com.dravaren.spark.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravaren.spark.Game;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebHostTest
{
    /**
     * The URL the host loads; pages under it count as the host's own.
     */
    private static final String ROOT = "https://example.com/game/";
    /**
     * A URL outside ROOT, whose events should not reach the engine while ROOT is loaded.
     */
    private static final String OTHER = "https://ads.example.net/";

    @Test
    public void loadsNavigatesAndReportsTheRootsEvents() throws Exception
    {
        WebHost host = Game.fromEngineThread( new Game().kernel()::createWebHost );
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = webView();
        assertTrue( dialog.isShowing() );
        assertEquals( R.style.WebHost, ( (ContextThemeWrapper) dialog.getContext() ).getThemeResId() );

        engine( () -> host.loadUrl( ROOT ) );
        assertEquals( ROOT, shadowOf( web ).getLastLoadedUrl() );
        WebViewClient client = shadowOf( web ).getWebViewClient();
        Game.clear();
        // A navigation under ROOT is put to the engine as shouldLoadUrl, and the client returns
        // false for it.
        assertFalse( client.shouldOverrideUrlLoading( web, ROOT + "2" ) );
        client.onPageStarted( web, ROOT + "2", null );
        // This start and the error that follows, both for OTHER, are absent from the expected list
        // below.
        client.onPageStarted( web, OTHER, null );
        client.onReceivedError( web, -2, "lookup", OTHER );
        client.onPageFinished( web, ROOT + "2" );
        // An error on another page under ROOT is reported with its description.
        client.onReceivedError( web, -6, "refused", ROOT + "3" );
        assertEquals( List.of( "shouldLoadUrl(H, " + ROOT + "2)", "onLoadStart(H)", "onLoadFinish(H)", "onLoadError(H, refused)" ), heard( host ) );

        engine( () -> host.loadHtmlString( "<p>hi</p>", ROOT ) );
        // With a base URL, baseUrl followed by data reads as ROOT and then the HTML.
        assertEquals( ROOT + "<p>hi</p>", shadowOf( web ).getLastLoadDataWithBaseURL().baseUrl + shadowOf( web ).getLastLoadDataWithBaseURL().data );
        // Without a base URL the HTML is taken as it is, not as URL-encoded data.
        engine( () -> host.loadHtmlString( "<p>100% #1</p>", null ) );
        assertEquals( "null<p>100% #1</p>", shadowOf( web ).getLastLoadDataWithBaseURL().baseUrl + shadowOf( web ).getLastLoadDataWithBaseURL().data );
        Game.clear();
        // After HTML loaded with no base URL, a start for OTHER is reported, unlike the start for
        // OTHER while ROOT was loaded.
        client.onPageStarted( web, OTHER, null );
        assertEquals( List.of( "onLoadStart(H)" ), heard( host ) );

        // Of stop and reload, only the reload is counted by the shadow.
        engine( () -> { host.stop(); host.reload(); } );
        assertEquals( 1, shadowOf( web ).getReloadInvocations() );
        shadowOf( web ).pushEntryToHistory( ROOT + "1" );
        shadowOf( web ).pushEntryToHistory( ROOT + "2" );
        // Two history entries leave the shadow on the second, so back is possible and forward is
        // not; after goBack the two answers swap.
        assertEquals( "true false", Game.fromEngineThread( () -> host.canGoBack() + " " + host.canGoForward() ) );
        engine( host::goBack );
        assertEquals( "false true", Game.fromEngineThread( () -> host.canGoBack() + " " + host.canGoForward() ) );
        engine( host::goForward );
        assertEquals( "1 1", shadowOf( web ).getGoBackInvocations() + " " + shadowOf( web ).getGoForwardInvocations() );

        engine( () -> host.setVisible( false ) );
        // isVisible is read here off the engine thread.
        assertFalse( host.isVisible() );
        assertFalse( dialog.getWindow().getDecorView().isShown() );
        engine( () -> host.setVisible( true ) );
        assertTrue( host.isVisible() );
        assertTrue( dialog.getWindow().getDecorView().isShown() );

        engine( host::dismiss );
        assertFalse( dialog.isShowing() );
        // After dismiss, the host also reports itself as not visible.
        assertFalse( host.isVisible() );
    }

    @Test
    public void isLoadingFromLoadToFinish() throws Exception
    {
        WebHost host = Game.fromEngineThread( new Game().kernel()::createWebHost );
        engine( () -> host.loadUrl( ROOT ) );
        // isLoading becomes true with loadUrl and false once the client hears the page finish.
        assertTrue( host.isLoading() );
        shadowOf( webView() ).getWebViewClient().onPageFinished( webView(), ROOT );
        assertFalse( host.isLoading() );
    }

    private static WebView webView()
    {
        // The WebView is the first child of the latest dialog's content view.
        return (WebView) ( (ViewGroup) ShadowDialog.getLatestDialog().findViewById( android.R.id.content ) ).getChildAt( 0 );
    }

    /** The engine calls about this host, the host written H. */
    private static List<String> heard( WebHost host )
    {
        // Matching is by substring, so every recorded call naming this host is kept, in recorded
        // order.
        return Game.engine().stream().filter( call -> call.contains( host.toString() ) ).map( call -> call.replace( host.toString(), "H" ) ).collect( Collectors.toList() );
    }

    private static void engine( Runnable call ) throws Exception
    {
        // Executors.callable wraps the Runnable so fromEngineThread can run it on the engine
        // thread; its null result is discarded.
        Game.fromEngineThread( Executors.callable( call ) );
    }
}
