/*
 * Shows a full-screen splash image in a popup window over the activity and removes it on request.
 * showSplashScreen marks the splash pending and posts the build to the content view. The posted
 * runnable creates the popup only if the splash is still pending, so removeSplashScreen can cancel
 * it before it appears. The instance lock guards m_Pending and m_PopupWindow between the caller's
 * thread and the UI thread, while all view work runs on the UI thread.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class SplashScreen
{
    private Activity    m_Activity      = null;
    private PopupWindow m_PopupWindow   = null;
    /**
     * True from showSplashScreen until the posted runnable creates the popup. removeSplashScreen
     * clears it to cancel the build.
     */
    private boolean     m_Pending       = false;

    public SplashScreen( Activity activity )
    {
        m_Activity = activity;
    }

    public synchronized void showSplashScreen()
    {
        // A second call is ignored while a splash is pending or shown; removeSplashScreen clears
        // both to allow it again.
        if ( m_Pending || m_PopupWindow != null )
        {
            return;
        }
        m_Pending = true;

        // Posting to the content view defers the build until that view's message queue runs it.
        final View screenView = m_Activity.findViewById( android.R.id.content );
        screenView.post( new Runnable()
        {
            @Override
            public void run()
            {
                // Inflated outside the lock and simply dropped if the splash was cancelled.
                final View    view = LayoutInflater.from( m_Activity ).inflate( R.layout.splashscreen, null );
                final PopupWindow popupWindow;

                synchronized ( SplashScreen.this )
                {
                    // A remove before this ran cancels the splash.
                    if ( !m_Pending )
                    {
                        return;
                    }
                    m_Pending = false;
                    popupWindow = m_PopupWindow = new PopupWindow( view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false );
                }

                // Create a view to attach to : the popup window must have a parent to be shown on screen
                LinearLayout attachView = new LinearLayout( m_Activity );
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
                params.setMargins( 0, 0, 0, 0 );
                // Replaces the activity's whole content with this empty layout, which stays in
                // place after the popup is dismissed.
                m_Activity.setContentView( attachView, params );

                popupWindow.update();
                popupWindow.showAtLocation( attachView, Gravity.CENTER, 0, 0 );
                // The popup is its own window, so the immersive flags are set on its root view
                // separately from the activity's.
                setSystemUiVisibilityMode( popupWindow.getContentView().getRootView() );
                popupWindow.update();

                ImageView   image = view.findViewById( R.id.splashscreen );

                // Get the image dimensions
                Drawable    drawable = image.getDrawable();
                int         intWidth = drawable.getIntrinsicWidth();
                int         intHeight = drawable.getIntrinsicHeight();

                // Get the display size
                Display         display = m_Activity.getWindowManager().getDefaultDisplay();
                Point           metrics = new Point();
                display.getRealSize( metrics );
                int             width = metrics.x;
                int             height = metrics.y;

                // Sizes are treated as landscape, so a 1080 x 2340 display is handled as 2340 x
                // 1080.
                if ( width < height )
                {
                    // Force landscape
                    int tmp = height;
                    height = width;
                    width = tmp;
                }

                // Compute aspect ratios for image and framebuffer
                float image_aspect = 1;
                // A zero or negative image height leaves the aspect at 1.
                if ( intHeight > 0 )
                {
                    image_aspect = (float)intWidth / intHeight;
                }
                float screen_aspect = 1;
                if ( height > 0 )
                {
                    screen_aspect = (float)width / height;
                }

                Matrix matrix = new Matrix();

                // When the screen is wider than the image, the x scale is stretched by
                // screen_aspect / image_aspect, so the image exactly fills both axes. For example,
                // a 1000 x 1000 image on a 2000 x 1000 screen gives scale 1 and x scale 2.
                if ( screen_aspect > image_aspect )
                {
                    // Fit height
                    float scale = (float)height / intHeight;
                    matrix.setScale( scale * ( screen_aspect / image_aspect ), scale );
                }
                else
                {
                    // Fit width
                    // Both branches scale to the screen height; here the image is centered by
                    // moving its midpoint to the screen center.
                    float scale = (float)height / intHeight;

                    // For example, a 2000 x 1000 image on a 1600 x 900 screen gives scale 0.9. The
                    // midpoint (1000, 500) maps to (800, 450), so 1800 px of width is centered and
                    // 100 px is cropped on each side.
                    matrix.setTranslate( -intWidth * 0.5f, -intHeight * 0.5f );
                    matrix.postScale( scale, scale );
                    matrix.postTranslate( width * 0.5f, height * 0.5f );
                }
                image.setImageMatrix( matrix );
            }
        });
    }

    /**
     * Clearing m_Pending first cancels a build that has not run yet. The popup reference is taken
     * and cleared under the lock, so only one dismiss is posted per shown popup.
     */
    public synchronized void removeSplashScreen()
    {
        m_Pending = false;
        if ( m_PopupWindow == null )
        {
            return;
        }

        final PopupWindow   popupWindow = m_PopupWindow;
        m_PopupWindow = null;

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                popupWindow.dismiss();
            }
        };

        m_Activity.runOnUiThread( runnable );
    }

    /**
     * Does nothing when the view is null or below Kitkat.
     */
    private void setSystemUiVisibilityMode( View view )
    {
        if ( view == null )
        {
            return;
        }
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
        {
            // Not available on older versions
            return;
        }
        // Navigation bar is removed
        view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN );
    }
}
