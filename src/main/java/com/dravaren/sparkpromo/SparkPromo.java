/*
 * Builds optional platform integrations at startup by loading named classes through reflection, so
 * only the ones present at runtime are created: two store listeners, one push listener and an
 * app-invite listener. Any class that is absent, lacks the expected public constructor, throws, or
 * does not implement the expected interface leaves its field null. Every getter may therefore
 * return null, and each forwarding method checks first. The constructor publishes itself as the
 * static instance that destroy() clears. Lifecycle calls and activity results reach the listeners
 * through pause, resume, destroy and onActivityResult.
 */
package com.dravaren.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Constructor;

public class SparkPromo {

    private static SparkPromo m_Instance;
    private final String TAG = "SparkPromo";
    private IStoreEventListener m_GooglePlayStore = null;
    private IStoreEventListener m_AmazonStore = null;
    private IPushEventListener m_Push = null;
    private IAppInviteEventListener m_AppInvite = null;
    private SparkPromoTestJavaClass m_TestJavaObj;

    private final int REQUEST_INVITE = 999;

    private final Activity m_Activity;

    public SparkPromo(Activity a, Bundle savedInstanceState) {

        // getInstance() returns this object from here until destroy(), and a later construction
        // replaces it.
        m_Instance = this;
        m_Activity = a;

        m_GooglePlayStore = trySpawnStore(a, "com.dravaren.sparkpromo.google.store.GooglePlayStore");
        m_AmazonStore = trySpawnStore(a, "com.dravaren.sparkpromo.amazon.AmazonStore");

        m_TestJavaObj = new SparkPromoTestJavaClass();

        // Google push is tried first, and the Amazon class is loaded only when that attempt yields
        // null.
        m_Push = trySpawnPush(a, savedInstanceState, "com.dravaren.sparkpromo.google.push.Push");
        if(m_Push == null)
          m_Push = trySpawnPush(a, savedInstanceState, "com.dravaren.sparkpromo.amazon.push.Push");

        m_AppInvite = trySpawnAppInvite(a, "com.dravaren.sparkpromo.google.services.GoogleAppInvite");

    }

    /**
     * Creates className through its public constructor that takes an Activity, passing a. Any
     * exception on the way, such as a missing class or constructor, is caught and yields null, as
     * does an object that is not an IStoreEventListener.
     */
    private IStoreEventListener trySpawnStore(Activity a, String className) {
        try {
            ClassLoader loader = getClass().getClassLoader();
            Class<?> cls = loader.loadClass(className);

            Class<?>[] paramsType = new Class<?>[1];
            paramsType[0] = Class.forName("android.app.Activity");

            Constructor<?> constructor = cls.getConstructor(paramsType);
            Object[] constructorArgs = new Object[1];
            constructorArgs[0] = a;

            Object object = constructor.newInstance(constructorArgs);
            if(object instanceof IStoreEventListener)
                return (IStoreEventListener) object;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Works like trySpawnStore, but looks up a constructor taking an Activity and a Bundle and
     * passes savedInstanceState as the second argument.
     */
    private IPushEventListener trySpawnPush(Activity a, Bundle savedInstanceState, String className) {
        try {
            ClassLoader loader = getClass().getClassLoader();
            Class<?> cls = loader.loadClass(className);

            Class<?>[] paramsType = new Class<?>[2];
            paramsType[0] = Class.forName("android.app.Activity");
            paramsType[1] = Class.forName("android.os.Bundle");

            Constructor<?> constructor = cls.getConstructor(paramsType);
            Object[] constructorArgs = new Object[2];
            constructorArgs[0] = a;
            constructorArgs[1] = savedInstanceState;

            Object object = constructor.newInstance(constructorArgs);
            if(object instanceof IPushEventListener)
                return (IPushEventListener) object;
        } catch (Exception e ) {
        }
        return null;
    }

    private IAppInviteEventListener trySpawnAppInvite(Activity a, String className) {
        try {
            ClassLoader loader = getClass().getClassLoader();
            Class<?> cls = loader.loadClass(className);

            Class<?>[] paramsType = new Class<?>[1];
            paramsType[0] = Class.forName("android.app.Activity");

            Constructor<?> constructor = cls.getConstructor(paramsType);
            Object[] constructorArgs = new Object[1];
            constructorArgs[0] = a;

            Object object = constructor.newInstance(constructorArgs);
            if(object instanceof IAppInviteEventListener)
                return (IAppInviteEventListener) object;
        } catch (Exception e) {
        }
        return null;
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Releases the app invite first, then both stores, clears the static instance, and destroys
     * the push listener last.
     */
    public void destroy() {

        if(m_AppInvite != null) {
            m_AppInvite.destroy();
            m_AppInvite = null;
        }

        if(m_GooglePlayStore != null) {
            m_GooglePlayStore.destroy();
        }

        if(m_AmazonStore != null) {
            m_AmazonStore.destroy();
        }

        m_GooglePlayStore = null;
        m_AmazonStore = null;

        m_Instance = null;

        m_TestJavaObj = null;

        if (m_Push != null)
            m_Push.destroy();
    }

    public static SparkPromo getInstance() {
        return m_Instance;
    }

    /**
     * Every present listener receives the same result; this method filters nothing by requestCode.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (m_GooglePlayStore != null)
            m_GooglePlayStore.onActivityResult(requestCode, resultCode, intent);

        if (m_AmazonStore != null)
            m_AmazonStore.onActivityResult(requestCode, resultCode, intent);

        if (m_AppInvite != null)
            m_AppInvite.onActivityResult(requestCode, resultCode, intent);
    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void pause() {
        if (m_Push != null)
            m_Push.pause();
    }

    public void resume() {
        if (m_Push != null)
            m_Push.resume();
    }

    public void onNewIntent(Intent intent) {

    }

    public SparkPromoTestJavaClass getSparkPromoTestJavaObj() {
        return m_TestJavaObj;
    }

    public Activity getActivity() {
        return this.m_Activity;
    }

    public IStoreEventListener getGooglePlayStore() {
        return this.m_GooglePlayStore;
    }

    public IStoreEventListener getAmazonStore() { return this.m_AmazonStore; }

    public IPushEventListener getPush() {
        return this.m_Push;
    }

    public IAppInviteEventListener getAppInvite() {
        return this.m_AppInvite;
    }
}
