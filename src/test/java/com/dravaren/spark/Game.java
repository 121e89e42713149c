/*
 * Builds a game activity under Robolectric and records the lines the engine side prints. Binding
 * the billing intent is routed to a BillingServiceStandIn before the activity starts. A static
 * block wraps System.out so that each println starting with "engine: " is also added, without that
 * prefix, to one shared list; tests clear it, take a copy with engine, or poll for a line with
 * heard. The list is static and shared by every Game in a test, so tests clear it just before the
 * step they check.
 */
package com.dravaren.spark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.dravaren.featurepack.google.GooglePlay;
import com.dravaren.featurepack.google.account.GoogleAccount;
import com.dravaren.spark.kernel.Kernel;
import com.dravaren.sparkpromo.SparkPromo;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the host's part (the stand-in billing service bound where the Play Store would be),
 * the game activity started as the launcher starts it, and the lines the engine stand-in printed.
 */
public final class Game
{
    /**
     * Guarded by its own lock because engine threads print while the test thread reads.
     */
    private static final List<String> heard = new ArrayList<>();

    static
    {
        // The true argument turns on autoflush for the wrapped stream.
        System.setOut( new PrintStream( System.out, true )
        {
            @Override
            public void println( String line )
            {
                if ( line != null && line.startsWith( "engine: " ) )
                {
                    synchronized ( heard )
                    {
                        // substring(8) drops the eight-character "engine: " prefix.
                        heard.add( line.substring( 8 ) );
                    }
                }
                // Every line still reaches the real output.
                super.println( line );
            }
        });
    }

    public final BillingServiceStandIn billing;
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;

    public Game()
    {
        this( new Intent() );
    }

    public Game( Intent intent )
    {
        Application app = RuntimeEnvironment.getApplication();
        billing = new BillingServiceStandIn( app );
        Intent bind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
        // Any bindService call for the billing intent is answered with the BillingServiceStandIn
        // instead of a real service.
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind, new ComponentName( "com.android.vending", "InAppBillingService" ), billing );
        // Clearing before setup keeps only this activity's start-up lines.
        clear();
        // setup takes the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity( GameActivity.class, intent.setClass( app, GameActivity.class ) ).setup();
        activity = controller.get();
        // Runs what start-up posted to the main looper before the test continues.
        idle();
    }

    public Kernel kernel()
    {
        return activity.m_Kernel;
    }

    public GooglePlay googlePlay()
    {
        return activity.m_GooglePlay;
    }

    public GoogleAccount googleAccount()
    {
        return activity.m_GoogleAccount;
    }

    public SparkPromo promo()
    {
        return SparkPromo.getInstance();
    }

    public static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** The engine calls heard so far, as "method(arguments)". */
    public static List<String> engine()
    {
        synchronized ( heard )
        {
            // Returns a copy, so callers can iterate while other threads keep adding.
            return new ArrayList<>( heard );
        }
    }

    public static void clear()
    {
        synchronized ( heard )
        {
            heard.clear();
        }
    }

    /** Idles the main looper until the engine heard this call; false after five seconds. */
    public static boolean heard( String call ) throws InterruptedException
    {
        // Polls every 10 ms, idling each round, because many notices are only printed once the
        // main looper runs.
        for ( long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep( 10 ) )
        {
            idle();
            if ( engine().contains( call ) )
            {
                return true;
            }
        }
        return false;
    }

    /** Runs work on another thread, as the engine does, idling the main looper until it ends. */
    public static <T> T fromEngineThread( Callable<T> work ) throws Exception
    {
        FutureTask<T> task = new FutureTask<>( work );
        new Thread( task ).start();
        // The main looper runs only when this thread idles it, so a worker waiting on work posted
        // there would never finish without this loop.
        while ( !task.isDone() )
        {
            idle();
            Thread.sleep( 5 );
        }
        // An exception thrown by the work comes back wrapped in ExecutionException.
        return task.get();
    }
}
