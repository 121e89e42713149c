/*
 * Checks the game activity's lifecycle: start creates the kernel and promo singletons and shows a
 * splash window, repeated splash show and remove calls settle correctly, and resume restores
 * immersive mode. Destroy clears both singletons, and a rotation keeps the same activity, kernel
 * and engine. The splash helper finds the splash image by scanning the views the window manager
 * shadow holds for a window other than the activity's own.
 */
package com.dravaren.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.dravaren.spark.kernel.Kernel;
import com.dravaren.spark.kernel.R;
import com.dravaren.spark.kernel.SplashScreen;
import com.dravaren.sparkpromo.SparkPromo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    @Test
    public void startLoadsTheEngineAndCreatesTheModules() throws Exception
    {
        Game game = new Game();
        assertSame( game.kernel(), Kernel.getInstance() );
        assertSame( game.activity, SparkPromo.getInstance().getActivity() );
        // heard is needed because the ready notice is only printed once the main looper runs.
        assertTrue( Game.heard( "notifyServiceReady()" ) );

        ImageView splash = splash( game );
        assertNotNull( splash );
        assertTrue( splash.isShown() );
        // The shown image was loaded from the splash_am drawable.
        assertEquals( R.drawable.splash_am, shadowOf( splash.getDrawable() ).getCreatedFromResId() );
        game.kernel().getSplashScreen().removeSplashScreen();
        Game.idle();
        assertNull( splash( game ) );

        // Shown twice, then removed: one splash, and it goes. Removed before it was shown: none.
        SplashScreen screen = game.kernel().getSplashScreen();
        screen.showSplashScreen();
        screen.showSplashScreen();
        Game.idle();
        assertNotNull( splash( game ) );
        screen.removeSplashScreen();
        Game.idle();
        assertNull( splash( game ) );
        screen.showSplashScreen();
        screen.removeSplashScreen();
        Game.idle();
        assertNull( splash( game ) );

        View decor = game.activity.getWindow().getDecorView();
        // The immersive flag is zeroed by hand; pausing and resuming must set it again.
        decor.setSystemUiVisibility( 0 );
        game.controller.pause().resume();
        assertEquals( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );

        game.controller.pause().stop().destroy();
        // Destroying the activity clears both singletons.
        assertNull( Kernel.getInstance() );
        assertNull( SparkPromo.getInstance() );
    }

    @Test
    public void aRotationKeepsTheActivityItsModulesAndTheEngine() throws Exception
    {
        Game game = new Game();
        Kernel kernel = game.kernel();
        kernel.getSplashScreen().removeSplashScreen();
        Game.idle();

        Game.clear();
        RuntimeEnvironment.setQualifiers( "+land" );
        // The configuration change reaches the same activity object, which is not recreated, and
        // the splash removed earlier stays gone.
        game.controller.configurationChange();
        Game.idle();
        assertSame( game.activity, game.controller.get() );
        assertSame( kernel, Kernel.getInstance() );
        assertNull( splash( game ) );
        // After the change the engine hears the window insets again, here all zero.
        assertTrue( Game.engine().contains( "nativeSetWindowInsets(0, 0, 0, 0)" ) );
    }

    /** The splash image, in a window of its own over the activity's, or null. */
    private static ImageView splash( Game game )
    {
        for ( View root : ( (ShadowWindowManagerImpl) Shadow.extract( game.activity.getWindowManager() ) ).getViews() )
        {
            // The decor view is skipped because the splash lives in a window of its own.
            if ( root != game.activity.getWindow().getDecorView() && root.findViewById( R.id.splashscreen ) != null )
            {
                return root.findViewById( R.id.splashscreen );
            }
        }
        return null;
    }
}
