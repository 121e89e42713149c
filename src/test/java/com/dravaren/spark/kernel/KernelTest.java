/*
 * Robolectric tests that drive a Kernel built by Game and check, through the list of engine calls
 * that Game records as strings, that UI-thread requests, choreographer frames and soft-keyboard
 * typing reach the engine. The frame checks pause the shadow choreographer, so frames come only
 * when frames() advances the main looper clock, and then inspect the frame callbacks heard in that
 * window. Each test builds its own Game. Game.clear() comes before each window of interest, so
 * later assertions see only what followed it.
 */
package com.dravaren.spark.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.dravaren.spark.Game;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class KernelTest
{
    @Test
    public void framesAndUiThreadCallsReachTheEngine() throws Exception
    {
        Game game = new Game();
        Kernel kernel = game.kernel();
        // Both calls run on the engine thread. The assertion takes the result of runOnUiThread,
        // while the async call is checked only through its recorded engine call.
        assertTrue( Game.fromEngineThread( () -> { kernel.runOnUiThreadAsync( 7 ); return kernel.runOnUiThread( 8 ); } ) );
        assertTrue( Game.heard( "nativeInvokeOnUIThread(7)" ) );
        assertTrue( Game.heard( "nativeInvokeOnUIThread(8)" ) );

        // Frames come only as the clock advances: the callback reposts itself every frame.
        ShadowChoreographer.setPaused( true );
        kernel.startChoreographer();
        // Three 20 ms steps span several frames. Equal strings would mean one frame reached the
        // engine twice, so distinct entries show a single callback per frame.
        assertOnePerFrame( frames() );
        // Pausing the controller must stop the self-reposting callback, so the next window hears
        // no frames.
        game.controller.pause();
        assertEquals( List.of(), frames() );
    }

    @Test
    public void restartingAndStoppingTheChoreographerKeepsOneCallbackAFrame() throws Exception
    {
        Game game = new Game();
        Kernel kernel = game.kernel();
        ShadowChoreographer.setPaused( true );
        kernel.startChoreographer();
        // A start, stop and start sequence must leave one registered callback, not two.
        kernel.stopChoreographer();
        kernel.startChoreographer();
        assertOnePerFrame( frames() );

        kernel.stopChoreographer();
        // A frame posted before the stop may still fire once, so the first window allows at most
        // one callback and the next must be empty.
        assertTrue( frames().size() <= 1 );
        assertEquals( List.of(), frames() );
        // A pause and resume cycle must not bring frames back after stopChoreographer.
        game.controller.pause().resume();
        assertEquals( List.of(), frames() );
    }

    @Test
    public void typingReachesTheEngineWhileTheKeyboardIsShown() throws Exception
    {
        Game game = new Game();
        Kernel kernel = game.kernel();
        // The arguments are x, y, width and height: the focused view spans (10,20) to (310,60),
        // that is 10+300 and 20+40.
        kernel.showTextInput( 10, 20, 300, 40 );
        Game.idle();
        assertTrue( keyboardShown( game ) );
        assertTrue( kernel.isKeyboardVisible() );
        View input = game.activity.getWindow().getDecorView().findFocus();
        assertEquals( new Rect( 10, 20, 310, 60 ), new Rect( input.getLeft(), input.getTop(), input.getRight(), input.getBottom() ) );

        // Clearing here means the filtered list below holds only the typing calls.
        Game.clear();
        InputConnection connection = input.onCreateInputConnection( new EditorInfo() );
        connection.setComposingText( "ab", 1 );
        connection.commitText( "abc", 1 );
        // KEYCODE_DEL is 67, the number the engine hears for both the down and the up event.
        game.activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL ) );
        game.activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL ) );
        input.clearFocus();
        List<String> typed = List.of( "nativeSetComposingText(ab, 1)", "nativeCommitText(abc, 1)", "onNativeKeyDown(67)", "onNativeKeyUp(67)", "onNativeKeyboardFocusLost()" );
        // Filtering by the expected entries keeps their recorded order, so this checks both that
        // each call happened and that they came in this sequence, while ignoring any other engine
        // calls.
        assertEquals( typed, Game.engine().stream().filter( typed::contains ).collect( Collectors.toList() ) );

        kernel.hideTextInput();
        Game.idle();
        assertFalse( keyboardShown( game ) );
        assertFalse( kernel.isKeyboardVisible() );
    }

    /**
     * Clears the record, advances the main looper 60 ms in three steps so posted frame callbacks
     * run, and returns only the frame-callback calls heard in that span.
     */
    private static List<String> frames()
    {
        Game.clear();
        for ( int i = 0; i < 3; i++ )
        {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
        }
        return Game.engine().stream().filter( call -> call.startsWith( "nativeChoreographerFrameCallback(" ) ).collect( Collectors.toList() );
    }

    private static void assertOnePerFrame( List<String> frames )
    {
        assertFalse( frames.isEmpty() );
        assertEquals( frames.toString(), frames.size(), new HashSet<>( frames ).size() );
    }

    /**
     * Reads the soft-input state from the shadow of the activity's input method manager.
     */
    private static boolean keyboardShown( Game game )
    {
        return shadowOf( (InputMethodManager) game.activity.getSystemService( Context.INPUT_METHOD_SERVICE ) ).isSoftInputVisible();
    }
}
