/*
 * End-to-end tests of Instrumentation.start under Robolectric with a local HTTP collector. Each
 * test records through the SDK singleton and polls for effects that arrive after record returns.
 * The SDK is shared across tests, so setUp clears its data listeners, keeping a bridge started by
 * an earlier test from also receiving recordings. setUp also resets the network to connected
 * Wi-Fi, which uploads allow even with cellular off.
 */
package com.appdynamics.eumagent.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import collector.Collector;

import com.appdynamics.eumagent.runtime.private_.AgentConfiguration;
import com.cisco.android.instrumentation.recording.core.api.Session;
import com.cisco.android.instrumentation.recording.core.api.SessionReplay;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InstrumentationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionReplay sdk = SessionReplay.getInstance();
    private Collector collector;

    @Before
    public void setUp() throws Exception {
        // The collector accepts only the key "app". A configuration with any other key gets the
        // disable-agent command back.
        collector = new Collector("app");
        sdk.getDataListeners().clear();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Runs after a failing test too, so the server's port is always released.
        collector.close();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts the condition once more so that a
     * timeout shows up as an assertion failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startUploadsRecordingsFromTheSdkAndEmptiesTheStore() throws Exception {
        // Cellular is off, but setUp's Wi-Fi network still allows uploads.
        Instrumentation.start(app, new AgentConfiguration("app", collector.url(), false));
        assertTrue(sdk.record(new byte[]{1, 2}, new Session("android", 1000L, 2000L)));
        assertTrue(sdk.record(new byte[]{3}, new Session("android", 3000L, 4000L)));
        await(() -> collector.blobs().size() == 2);
        // One batch holds both, in no set order
        Collector.Blob first = collector.blobs().stream().filter(blob -> blob.data.length == 2).findFirst().get();
        assertArrayEquals(new byte[]{1, 2}, first.data);
        assertEquals("android", first.source);
        assertEquals(1000L, first.startUnixMs);
        assertEquals(2000L, first.endUnixMs);

        // A later recording goes out alone: the first two left the store
        sdk.record(new byte[]{4}, new Session("android", 5000L, 6000L));
        // Waiting for at least three and then asserting exactly three catches a resend of the
        // first two blobs.
        await(() -> collector.blobs().size() >= 3);
        assertEquals(3, collector.blobs().size());
    }

    @Test
    public void disableAgentAnswerStopsSessionReplay() throws Exception {
        // "unknown" is not one of the collector's keys, so the collector answers disable-agent.
        // The test expects the agent to react by stopping the SDK.
        Instrumentation.start(app, new AgentConfiguration("unknown", collector.url(), false));
        // start turns recording on before returning, with no waiting.
        assertTrue(sdk.isStarted());
        // A recording is needed to cause an upload, and only that upload brings back the
        // disable-agent answer.
        sdk.record(new byte[]{1}, new Session("android", 1000L, 2000L));
        await(() -> !sdk.isStarted());
    }

    @Test
    public void goingToTheBackgroundWritesMemoryBlobsToTheFolder() throws Exception {
        // Offline, so nothing uploads and the recording stays in the store to be persisted.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Instrumentation.start(app, new AgentConfiguration("app", collector.url(), false));
        sdk.record(new byte[]{1}, new Session("android", 1000L, 2000L));
        File folder = new File(app.getFilesDir(), "sessionreplay");
        // The trim callback fires on every poll, because the recording may reach the store only
        // after the first call.
        await(() -> {
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            // Each persisted blob leaves a .blob file and a _metadata.json file, so a count of 2
            // means the one recording reached disk.
            return folder.list() != null && folder.list().length == 2;
        });
    }
}
