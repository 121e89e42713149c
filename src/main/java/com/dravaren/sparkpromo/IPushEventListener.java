/*
 * Lifecycle callbacks a push listener takes: pause, resume and teardown.
 */
package com.dravaren.sparkpromo;

public interface IPushEventListener {

    void pause();

    void resume();

    void destroy();
}
