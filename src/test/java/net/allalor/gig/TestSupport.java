package net.allalor.gig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Waits for the app's background work, reads lists and cuts the network off. */
final class TestSupport {

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action with the stand-in out of reach, as with no network. */
    static void offline(Action action) throws Exception {
        offline(0, action);
    }

    /** Runs the action with only its first connections let through to the stand-in, as when the network drops. */
    static void offline(int through, Action action) throws Exception {
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket gate = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread gatekeeper = new Thread(() -> {
                for (int n = 0; ; n++) {
                    try {
                        Socket in = gate.accept();
                        if (n < through) {
                            Socket out = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
                            pipe(in, out);
                            pipe(out, in);
                        } else {
                            in.close();
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            gatekeeper.setDaemon(true);
            gatekeeper.start();
            System.setProperty("http.proxyPort", String.valueOf(gate.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(gate.getLocalPort()));
            try {
                action.run();
            } finally {
                System.setProperty("http.proxyPort", port);
                System.setProperty("https.proxyPort", port);
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // either end went away
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    /** Runs the load and waits for the toast it shows, which must be the connection error. */
    static void failsWithTheError(Action load) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        load.run();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Connection error", ShadowToast.getTextOfLatestToast());
    }

    /** The text of each row of a list: the row's own, or that of its views with these ids. */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            List<String> lines = new ArrayList<>();
            for (int id : row instanceof TextView ? new int[0] : ids) {
                lines.add(((TextView) row.findViewById(id)).getText().toString().replace("\n", " / "));
            }
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : String.join(" | ", lines));
        }
        return rows;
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
