/*
 * Hosts the game: it loads the native library, builds three lifecycle modules and a promo object,
 * and relays the activity's callbacks to them. Modules are always called in array order, with the
 * promo object after them. Going up, the framework's super call comes first; going down, it comes
 * last, after every module and the promo object have been told. Permission results reach only the
 * modules, and new intents reach only the promo object.
 */
package com.dravaren.spark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.google.GooglePlay;
import com.dravaren.featurepack.google.account.GoogleAccount;
import com.dravaren.module.ActivityModule;
import com.dravaren.spark.kernel.Kernel;
import com.dravaren.sparkpromo.SparkPromo;

/**
 * The game: the activity the launcher starts through its SPARK_GAME_ACTIVITY meta-data. It loads
 * the engine, creates the modules and the promo hub, and hands them the activity's lifecycle.
 */
public class GameActivity extends Activity
{
    /**
     * Runs once, when the class is first initialised and before any instance exists, so the
     * library is loaded by the time onCreate reaches the modules.
     */
    static
    {
        System.loadLibrary( "spark" );
    }

    final Kernel            m_Kernel        = new Kernel();
    final GooglePlay        m_GooglePlay    = new GooglePlay();
    final GoogleAccount     m_GoogleAccount = new GoogleAccount();
    /**
     * Field initialisers run in textual order, so the three modules above already exist when the
     * array is built; this order is the call order for every relayed callback.
     */
    private final ActivityModule[] m_Modules = { m_Kernel, m_GooglePlay, m_GoogleAccount };
    /**
     * Null until onCreate, so each callback that uses it relies on onCreate having run first.
     */
    private SparkPromo      m_SparkPromo;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        for ( ActivityModule module : m_Modules )
        {
            module.onCreate( this, savedInstanceState );
        }
        // Created only after every module's onCreate has returned.
        m_SparkPromo = new SparkPromo( this, savedInstanceState );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Only the promo object has a start step; ActivityModule declares no onStart.
        m_SparkPromo.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for ( ActivityModule module : m_Modules )
        {
            module.onResume();
        }
        m_SparkPromo.resume();
    }

    @Override
    protected void onPause()
    {
        for ( ActivityModule module : m_Modules )
        {
            module.onPause();
        }
        m_SparkPromo.pause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        for ( ActivityModule module : m_Modules )
        {
            module.onStop();
        }
        m_SparkPromo.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        for ( ActivityModule module : m_Modules )
        {
            module.onDestroy();
        }
        m_SparkPromo.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        for ( ActivityModule module : m_Modules )
        {
            module.onSaveInstanceState( outState );
        }
        m_SparkPromo.onSaveInstanceState( outState );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // The modules' return values are not read, so every module and then the promo object sees
        // each result, whether handled or not.
        super.onActivityResult( requestCode, resultCode, data );
        for ( ActivityModule module : m_Modules )
        {
            module.onActivityResult( requestCode, resultCode, data );
        }
        m_SparkPromo.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        for ( ActivityModule module : m_Modules )
        {
            module.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        m_SparkPromo.onNewIntent( intent );
    }
}
