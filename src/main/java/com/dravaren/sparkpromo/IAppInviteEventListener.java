/*
 * Callbacks an app-invite listener takes: teardown and forwarded activity results.
 */
package com.dravaren.sparkpromo;

import android.content.Intent;

public interface IAppInviteEventListener {

    void destroy();

    void onActivityResult(int requestCode, int resultCode, Intent intent);
}
