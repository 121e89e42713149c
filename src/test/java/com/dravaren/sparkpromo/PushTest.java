/*
 * Tests that registration-id requests made while one is still running are merged. Two back-to-back
 * requests must put the instance-id token into the engine's log once. A request made after that
 * must log it a second time.
 */
package com.dravaren.sparkpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravaren.spark.Game;
import com.dravaren.sparkpromo.google.push.Push;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    @Test
    public void registrationIdReachesTheEngineOncePerRunningRequest() throws Exception
    {
        Game game = new Game();
        Push push = (Push) game.promo().getPush();
        Task<InstanceIdResult> id = FirebaseInstanceId.getInstance().getInstanceId();
        Game.idle();
        // The engine line the test expects, built from the instance-id token read after Game.idle.
        String token = "setRegistrationId(" + id.getResult().getToken() + ")";

        push.requestRegistrationId( "1234" );
        push.requestRegistrationId( "1234" );
        assertTrue( Game.heard( token ) );
        Game.idle();
        // This is counted after idling, so both requests have had time to post, and a count of
        // exactly one shows they were merged.
        assertEquals( 1, Game.engine().stream().filter( token::equals ).count() );

        push.requestRegistrationId( "1234" ); // the first request has ended: a new one runs
        Game.idle();
        assertEquals( 2, Game.engine().stream().filter( token::equals ).count() );
    }
}
