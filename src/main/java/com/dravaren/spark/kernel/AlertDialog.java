/*
 * Shows a native-controlled alert dialog with up to three buttons, and reports button presses and
 * dismissal back through native callbacks. The constructor only prepares a presenter that builds
 * and shows the dialog on the UI thread. show posts that presenter, and dismiss marks the dialog
 * dismissed and closes it on the UI thread. The first presenter to run probes the platform once,
 * showing and dismissing a throwaway dialog to learn whether positive and negative buttons appear
 * reversed, and stores the answer in static slot indexes. The isDismissed flag, read under the
 * instance lock, keeps a dialog dismissed before its presenter runs from ever being shown.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

public class AlertDialog {

    private final Activity m_Activity;
    private android.app.AlertDialog m_Dialog = null;
    private final Runnable m_Presenter;
    /**
     * Set once by dismiss and never cleared; show, dismiss and the presenter all read it under
     * this object's lock.
     */
    private boolean isDismissed = false;
    /**
     * Static, so the layout probe runs once for all instances and its result is shared.
     */
    private static boolean isMessageBoxInitialized = false;

    /**
     * Dialog slots for the first, second and third displayed positions; they stay -1 until the
     * probe sets them.
     */
    private static int firstButtonIndex = -1;
    private static int secondButtonIndex = -1;
    private static int thirdButtonIndex = -1;

    /**
     * buttonOrder picks how button i maps to a dialog slot: 1 uses the probed platform order, 2
     * puts the first button last, and any other value uses the fixed positive, neutral, negative
     * order.
     */
    public AlertDialog(Activity activity, final String title, final String message, final int buttonOrder, final String[] buttons) {

        m_Activity = activity;

        m_Presenter = new Runnable()
        {
            public void run()
            {
                // The probe must run before the index arrays below are filled, since they read the
                // static indexes.
                initializeMessageBox(m_Activity);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(m_Activity);
                android.app.AlertDialog dialog = builder.create();

                if (title != null) {
                    dialog.setTitle(title);
                }
                if (message != null) {
                    dialog.setMessage(message);
                }


                if(buttons != null && buttons.length > 0){
                    // Depending on how many buttons we have we set the index
                    // With two buttons the second one becomes the negative button
                    int [] indexes;

                    // Default mapping: with two buttons, button 0 goes to positive and button 1 to
                    // negative; with three, they go to positive, neutral and negative. A -1 entry
                    // marks an unused third slot.
                    int [] order = new int[3];
                    order[0] = DialogInterface.BUTTON_POSITIVE;
                    order[1] = (buttons.length > 2) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE;
                    order[2] = (buttons.length > 2) ? DialogInterface.BUTTON_NEGATIVE : -1;

                    int [] reverse = new int[3];
                    reverse[0] = firstButtonIndex;
                    // With two buttons, the second slot takes the third index. On an unreversed
                    // platform two buttons map to positive then negative; on a reversed one, to
                    // negative then positive.
                    reverse[1] = (buttons.length > 2) ? secondButtonIndex : thirdButtonIndex;
                    reverse[2] = (buttons.length > 2) ? thirdButtonIndex : -1;

                    int [] firstNegLast = new int[3];
                    firstNegLast[0] = thirdButtonIndex;
                    // Mirrors reverse: with three buttons on an unreversed platform, button 0
                    // lands on negative and button 2 on positive.
                    firstNegLast[1] = (buttons.length > 2) ? secondButtonIndex : firstButtonIndex;
                    firstNegLast[2] = (buttons.length > 2) ? firstButtonIndex : -1;

                    if(buttonOrder == 1) // Platform order, positive first
                        indexes = reverse;
                    else if(buttonOrder == 2) // First negative last
                        indexes = firstNegLast;
                    else // Default order
                        indexes = order;

                    if (buttons.length > 0)
                    {
                        // Each listener carries the caller's button index, not the slot, so the
                        // native side sees the same index whatever order was chosen.
                        dialog.setButton(indexes[0], buttons[0], createOnClickListener(0));
                    }
                    if (buttons.length > 1)
                    {
                        dialog.setButton(indexes[1], buttons[1], createOnClickListener(1));
                    }
                    if (buttons.length > 2)
                    {
                        dialog.setButton(indexes[2], buttons[2], createOnClickListener(2));
                    }
                }

                dialog.setOnDismissListener(createOnDismissListener());
                // Touches outside the dialog do not cancel it.
                dialog.setCanceledOnTouchOutside(false);

                m_Dialog = dialog;

                // Checked under the lock because dismiss may run on another thread before this
                // point; a dismissed dialog is then never shown.
                synchronized(AlertDialog.this)
                {
                    if (!isDismissed)
                    {
                        dialog.show();
                    }
                }
            }
        };
    }

    public void show()
    {
        synchronized(this)
        {
            if (isDismissed)
            {
                return;
            }
            // Posting happens under the lock, but the presenter runs later on the UI thread and
            // rechecks the flag itself.
            m_Activity.runOnUiThread ( m_Presenter );
        }
    }

    public void dismiss()
    {
        synchronized(this)
        {
            // A second dismiss does nothing, so the dialog is dismissed once.
            if (isDismissed)
            {
                return;
            }
            isDismissed = true;
            // If the presenter has not stored a dialog yet, nothing is posted; the flag alone
            // stops it from being shown.
            if ( m_Dialog != null )
            {
                m_Activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        m_Dialog.dismiss();
                        m_Dialog = null;
                    }
                });
            }
        }
    }

    private DialogInterface.OnClickListener createOnClickListener(final int index)
    {
        return new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                notifyButtonPressed(AlertDialog.this,index);
            }
        };
    }

    private DialogInterface.OnDismissListener createOnDismissListener()
    {
        return new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                // Also fires after a button press closes the dialog, so native code can receive a
                // press followed by a dismiss.
                notifyDismiss(AlertDialog.this);
            }
        };
    }

    //------------------------------------------------------------------
    // Detects whether the platform lays out the positive and negative
    // buttons in reverse order
    //------------------------------------------------------------------
    private void initializeMessageBox(Activity activity)
    {
        if ( isMessageBoxInitialized )
            return;

        isMessageBoxInitialized = true;


        // Defaults assume the unreversed layout; only the swap below changes them.
        firstButtonIndex = DialogInterface.BUTTON_POSITIVE;
        secondButtonIndex = DialogInterface.BUTTON_NEUTRAL;
        thirdButtonIndex = DialogInterface.BUTTON_NEGATIVE;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        // The labels are fixed strings so the real buttons can be found by their text rather than
        // by their ids.
        android.app.AlertDialog alertDialog = builder.setTitle("title").setMessage("message").setPositiveButton("positive", null).setNeutralButton("neutral", null).setNegativeButton("negative", null).create();

        alertDialog.setCanceledOnTouchOutside(false);

        // The dialog must be shown so its button views exist and their container can be searched.
        alertDialog.show();

        Button positiveButton = alertDialog.findViewById(android.R.id.button1);
        Button negativeButton = alertDialog.findViewById(android.R.id.button2);
        Button neutralButton = alertDialog.findViewById(android.R.id.button3);

        if ( positiveButton != null && negativeButton != null && neutralButton != null )
        {
            // Each button is found by its label among the three ids, falling back to button3 when
            // neither of the first two shows it.
            Button actualPositiveButton = "positive".contentEquals( positiveButton.getText() ) ? positiveButton  : "positive".contentEquals( negativeButton.getText() ) ? negativeButton  : neutralButton;
            Button actualNeutralButton  = "neutral".contentEquals(  positiveButton.getText() ) ? positiveButton  : "neutral".contentEquals(  negativeButton.getText() ) ? negativeButton  : neutralButton;

            LinearLayout buttonContainer = (LinearLayout)positiveButton.getParent();
            if ( buttonContainer != null )
            {
                int positiveButtonPosition = buttonContainer.indexOfChild(actualPositiveButton);
                int neutralButtonPosition = buttonContainer.indexOfChild(actualNeutralButton);

                // If the positive button comes after the neutral button, the positive and
                // negative buttons swap places.
                if ( positiveButtonPosition > neutralButtonPosition )
                {
                    firstButtonIndex = thirdButtonIndex;
                    thirdButtonIndex = DialogInterface.BUTTON_POSITIVE;
                }
            }
        }

        // Dismissed at once; this dialog only sets the static indexes.
        alertDialog.dismiss();
    }

    /**
     * Receives the caller-side index, 0 to 2, of the pressed button.
     */
    private native void notifyButtonPressed(AlertDialog dialog, int index);

    private native void notifyDismiss(AlertDialog dialog);
}
