package com.dravaren.spark;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dravaren.spark.kernel.Kernel;
import com.dravaren.sparkpromo.SparkPromo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    @Test
    public void startLoadsTheEngineAndCreatesTheModules() throws Exception
    {
        Game game = new Game();
        assertSame( game.kernel(), Kernel.getInstance() );
        assertSame( game.activity, SparkPromo.getInstance().getActivity() );
        assertTrue( Game.heard( "notifyServiceReady()" ) );

        game.controller.pause().stop().destroy();
        assertNull( Kernel.getInstance() );
        assertNull( SparkPromo.getInstance() );
    }
}
