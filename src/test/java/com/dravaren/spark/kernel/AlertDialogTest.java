/*
 * Tests the kernel's AlertDialog wrapper: the platform dialog it shows, the button-press and
 * dismiss notices the engine hears, dismiss calls made from another thread before or after show,
 * and where each button order places the buttons. Show and dismiss are posted to the UI thread, so
 * latest idles the main looper before taking the newest platform dialog. slots reads the visible
 * button texts in positive, neutral, negative order.
 */
package com.dravaren.spark.kernel;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravaren.spark.Game;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest
{
    @Test
    public void pressAndDismissReachTheEngine() throws Exception
    {
        Kernel kernel = new Game().kernel();
        AlertDialog dialog = kernel.createAlertDialog( "Quit?", "Sure?", 0, new String[] { "Yes", "No" } );
        dialog.show();
        android.app.AlertDialog shown = latest();
        assertTrue( shown.isShowing() );
        assertEquals( "Quit? Sure?", shadowOf( shown ).getTitle() + " " + shadowOf( shown ).getMessage() );
        // With two buttons in the default order, "Yes" sits in the positive slot and "No" in the
        // negative one, and the neutral slot stays empty.
        assertEquals( "Yes//No", slots( shown ) );
        shown.getButton( BUTTON_NEGATIVE ).performClick();
        // The negative button reports index 1, its place in the array, and the press is followed
        // by a dismiss notice.
        assertTrue( Game.heard( "notifyButtonPressed(" + dialog + ", 1)" ) );
        assertTrue( Game.heard( "notifyDismiss(" + dialog + ")" ) );
        assertFalse( shown.isShowing() );

        AlertDialog other = kernel.createAlertDialog( null, "Saved.", 0, new String[] { "OK" } );
        other.show();
        shown = latest();
        // Dismissed twice by the engine before the UI thread runs the first.
        Thread twice = new Thread( () -> { other.dismiss(); other.dismiss(); } );
        twice.start();
        twice.join();
        assertTrue( Game.heard( "notifyDismiss(" + other + ")" ) );

        // Dismissed by the engine before the UI thread shows it, or before show.
        AlertDialog early = kernel.createAlertDialog( null, "never", 0, new String[] { "OK" } );
        // Both calls run on another thread before the UI thread idles, so the dismiss lands before
        // the dialog ever appears.
        Thread engine = new Thread( () -> { early.show(); early.dismiss(); } );
        engine.start();
        engine.join();
        // A dialog that was dismissed is not shown again, so the newest platform dialog is still
        // the earlier one.
        early.show();
        assertSame( shown, latest() );
    }

    @Test
    public void eachOrderPutsTheButtonsInItsSlots() throws Exception
    {
        Kernel kernel = new Game().kernel();
        // positive/neutral/negative for 1, 2, 3 buttons. Here the positive button is laid out after
        // the neutral one, which the probe reads as the reversed platform order.
        String[][] slots = {
            { "b0//", "b0//b1", "b0/b1/b2" },   // 0 default
            { "//b0", "b1//b0", "b2/b1/b0" },   // 1 platform
            { "b0//", "b0//b1", "b0/b1/b2" } }; // 2 first negative last
        for ( int order = 0; order < 3; order++ )
        {
            for ( int count = 1; count <= 3; count++ )
            {
                // copyOf keeps the first count labels, giving one, two or three buttons.
                AlertDialog dialog = kernel.createAlertDialog( "t", "m", order, Arrays.copyOf( new String[] { "b0", "b1", "b2" }, count ) );
                dialog.show();
                assertEquals( "order " + order + ", " + count, slots[order][count - 1], slots( latest() ) );
                // Dismissing each dialog keeps only one open at a time across the nine cases.
                dialog.dismiss();
            }
        }
    }

    private static android.app.AlertDialog latest()
    {
        Game.idle();
        // The cast assumes the newest dialog is a platform AlertDialog.
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The visible buttons' texts, positive/neutral/negative. */
    private static String slots( android.app.AlertDialog shown )
    {
        StringBuilder text = new StringBuilder();
        for ( int slot : new int[] { BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE } )
        {
            // The separators are always written and hidden buttons add empty text, so "b0//b1"
            // means b0 in the positive slot, no neutral button and b1 in the negative slot.
            text.append( slot == BUTTON_POSITIVE ? "" : "/" ).append( shown.getButton( slot ).isShown() ? shown.getButton( slot ).getText() : "" );
        }
        return text.toString();
    }
}
