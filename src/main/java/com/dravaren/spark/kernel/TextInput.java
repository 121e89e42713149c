/*
 * Keeps one focusable, blank view over the game's text field and routes the soft keyboard through
 * it to the engine. Show and hide may be called from any thread; both post their work to the UI
 * thread. There the view is created on the first show, attached or moved, and focused so the
 * keyboard opens. While shown, the view turns committed and composing text, key presses and focus
 * loss into Kernel calls.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * An invisible input view placed over the game where the engine draws its text field. It owns the
 * soft keyboard while shown and hands typed text, keys and focus loss to the engine.
 */
public class TextInput
{
    private final Activity  m_Activity;
    private InputView       m_View      = null;
    /**
     * Written only inside the posted runnables, so it changes once the UI thread has run them, not
     * when show or hide returns.
     */
    private boolean         m_Visible   = false;

    public TextInput( Activity activity )
    {
        m_Activity = activity;
    }

    public void showTextInput( final int x, final int y, final int width, final int height )
    {
        m_Activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Sizes are in pixels as the engine gives them, and the margins place the top-left
                // corner: showTextInput(100, 400, 600, 80) covers a 600x80 box starting 100 pixels
                // from the left and 400 from the top of the content area.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( width, height );
                params.leftMargin = x;
                params.topMargin = y;

                // One view is kept for the activity's life and reused by every later show.
                if ( m_View == null )
                {
                    m_View = new InputView( m_Activity );
                }
                // The content may have been replaced (the splash screen does so), which detaches
                // the view; it is added again then.
                if ( m_View.getParent() == null )
                {
                    m_Activity.addContentView( m_View, params );
                }
                else
                {
                    m_View.setLayoutParams( params );
                }

                m_View.setVisibility( View.VISIBLE );
                m_View.requestFocus();
                // Focus must be set first, because the keyboard opens for the focused view, and
                // only a view that reports itself as a text editor gets one.
                getInputMethodManager().showSoftInput( m_View, 0 );
                m_Visible = true;
            }
        });
    }

    public void hideTextInput()
    {
        m_Activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Hiding before any show only clears the flag.
                if ( m_View != null )
                {
                    getInputMethodManager().hideSoftInputFromWindow( m_View.getWindowToken(), 0 );
                    // GONE keeps the view attached, so the next show takes the setLayoutParams
                    // branch instead of adding it again.
                    m_View.setVisibility( View.GONE );
                }
                m_Visible = false;
            }
        });
    }

    public boolean isVisible()
    {
        return m_Visible;
    }

    private InputMethodManager getInputMethodManager()
    {
        return (InputMethodManager)m_Activity.getSystemService( Context.INPUT_METHOD_SERVICE );
    }

    private static class InputView extends View
    {
        InputView( Context context )
        {
            super( context );
            // The view must also be focusable in touch mode; otherwise requestFocus does nothing
            // while the user is touching the screen.
            setFocusable( true );
            setFocusableInTouchMode( true );
        }

        @Override
        public boolean onCheckIsTextEditor()
        {
            // Makes the input method treat this view as an editor, which showSoftInput depends on.
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection( EditorInfo outAttrs )
        {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            // Asks for plain text with no extract editor and no fullscreen keyboard, so the game
            // stays in view in landscape.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

            // Key events sent through the connection reach onKeyDown/onKeyUp below.
            return new BaseInputConnection( this, false )
            {
                @Override
                public boolean commitText( CharSequence text, int newCursorPosition )
                {
                    // Each committed chunk goes to the engine as a String with the input method's
                    // cursor offset; returning true reports success.
                    Kernel.nativeCommitText( text.toString(), newCursorPosition );
                    return true;
                }

                @Override
                public boolean setComposingText( CharSequence text, int newCursorPosition )
                {
                    // Each call carries the whole composing text so far, not just the change since
                    // the last call.
                    Kernel.nativeSetComposingText( text.toString(), newCursorPosition );
                    return true;
                }
            };
        }

        @Override
        public boolean onKeyDown( int keyCode, KeyEvent event )
        {
            // Returning true marks every key as handled, so no key pressed while this view has
            // focus goes on to the activity.
            Kernel.onNativeKeyDown( keyCode );
            return true;
        }

        @Override
        public boolean onKeyUp( int keyCode, KeyEvent event )
        {
            Kernel.onNativeKeyUp( keyCode );
            return true;
        }

        @Override
        protected void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect )
        {
            super.onFocusChanged( gainFocus, direction, previouslyFocusedRect );
            if ( !gainFocus )
            {
                // Only focus loss is reported; gaining focus sends nothing to the engine.
                Kernel.onNativeKeyboardFocusLost();
            }
        }
    }
}
