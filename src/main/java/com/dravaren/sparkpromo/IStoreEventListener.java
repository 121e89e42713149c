/*
 * Callbacks a store listener takes: teardown and forwarded activity results.
 */
package com.dravaren.sparkpromo;

import android.content.Intent;

public interface IStoreEventListener {

    void destroy();

    void onActivityResult(int requestCode, int resultCode, Intent intent);
}
