/*
 * Runs the agent end to end in a plain JVM under Robolectric. It fakes a connected Wi-Fi network,
 * starts the agent against a local HTTP collector, records through the SDK singleton and prints
 * what reached the collector. The collector may not hold the recordings yet when record returns,
 * so the method polls it before printing.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import collector.Collector;

import com.appdynamics.eumagent.runtime.Instrumentation;
import com.appdynamics.eumagent.runtime.private_.AgentConfiguration;
import com.cisco.android.instrumentation.recording.core.api.Session;
import com.cisco.android.instrumentation.recording.core.api.SessionReplay;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays an app's part under Robolectric, against the stand-ins of the collector and the session
 * replay SDK: starts the agent, hands it three recordings (the last one's session can't be read,
 * so it is dropped) and prints what the collector stored. Run by `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Try-with-resources stops the collector's HTTP server even if a step throws. The
        // collector gets the same app key as the agent configuration below; under any other key it
        // would answer with the disable-agent command instead of storing.
        try (Collector collector = new Collector("example-app")) {
            Application app = RuntimeEnvironment.getApplication();
            // Without an active connected network, NetworkInfoProvider reports "offline". Wi-Fi is
            // chosen because the configuration below passes false for uploads on cellular.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            Instrumentation.start(app, new AgentConfiguration("example-app", collector.url(), false));

            SessionReplay sdk = SessionReplay.getInstance();
            // Both sessions are placed relative to now: the first spans from 9 s to 5 s ago, the
            // second covers the last 4 s.
            long now = System.currentTimeMillis();
            System.out.println("first taken: " + sdk.record("first recording".getBytes(StandardCharsets.UTF_8), new Session("android", now - 9000, now - 5000)));
            System.out.println("second taken: " + sdk.record("the second one".getBytes(StandardCharsets.UTF_8), new Session("android", now - 4000, now)));
            // The session argument is a String rather than a Session; the printed result shows
            // what record answered for it.
            System.out.println("unreadable session taken: " + sdk.record(new byte[3], "no getters"));

            // Waits at most 100 × 100 ms, about 10 s, and stops early once the two readable
            // recordings are stored.
            for (int i = 0; i < 100 && collector.blobs().size() < 2; i++) {
                Thread.sleep(100);
            }
            // blobs() builds a new list on each call, so the count printed here and the loop below
            // may differ if a POST lands in between.
            System.out.println("The collector stored " + collector.blobs().size() + " recordings:");
            for (Collector.Blob blob : collector.blobs()) {
                System.out.printf("  %s source=%s start=%d end=%d bytes=%d \"%s\"%n", blob.blobId, blob.source,
                        blob.startUnixMs, blob.endUnixMs, blob.data.length, new String(blob.data, StandardCharsets.UTF_8));
            }
        }
    }
}
