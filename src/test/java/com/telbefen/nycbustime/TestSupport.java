package com.telbefen.nycbustime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Starts the Bus Time stand-in once per JVM and waits for the app's downloads. */
final class TestSupport {
    private static boolean started;

    static synchronized void startBusTime() throws Exception {
        if (started) return;
        try (Socket s = new Socket("127.0.0.1", 80)) {
            // something already answers on port 80
        } catch (Exception notRunning) {
            Class.forName("BusTimeServer").getMethod("start", int.class, String.class).invoke(null, 80, "stubs/bustime/data.txt");
        }
        started = true;
    }

    /** Idles the main looper until the condition holds, for at most 15 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Idles the main looper for the given time, so that downloads in flight can land. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
