package net.allalor.gig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.StandIn;

/** Starts the web services' stand-in and waits for the app's background work. */
final class TestSupport {

    static void startStandIn() throws Exception {
        StandIn.start();
    }

    /** Runs the main looper until the condition holds, while background threads fetch. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
