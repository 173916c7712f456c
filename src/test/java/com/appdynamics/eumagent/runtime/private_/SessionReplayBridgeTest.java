/*
 * Checks the bridge between the SDK singleton and the agent. A recording with a readable Session
 * is published on the bus as a RecordingBlob that carries its data and session fields. A recording
 * with an unreadable session is answered true but never published. Once the store is full, record
 * returns false.
 */
package com.appdynamics.eumagent.runtime.private_;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.android.instrumentation.recording.core.api.Session;
import com.cisco.android.instrumentation.recording.core.api.SessionReplay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionReplayBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void takesRecordingsDropsUnreadableSessionsAndRefusesAtTenStored() {
        EventDispatcher bus = new EventDispatcher();
        List<RecordingBlob> published = new ArrayList<>();
        bus.registry.register(RecordingBlob.class, event -> published.add((RecordingBlob) event));
        SessionReplayBridge bridge = new SessionReplayBridge(bus);
        bridge.blobStore = new BlobStore(folder.getRoot(), bus, new InlineExecutor());
        SessionReplay sdk = SessionReplay.getInstance();
        // Drops listeners that bridges from other tests left on the singleton, so only this bridge
        // handles recordings.
        sdk.getDataListeners().clear();
        bridge.startSessionReplay();

        assertTrue(sdk.record(new byte[]{7}, new Session("android", 1000L, 2000L)));
        // The caller gets true even though this recording is dropped, so it cannot tell the
        // difference.
        assertTrue(sdk.record(new byte[]{8}, "no getters"));
        assertEquals(1, published.size());
        RecordingBlob blob = published.get(0);
        assertArrayEquals(new byte[]{7}, blob.data);
        assertEquals("android", blob.metadata.source);
        assertEquals(1000L, blob.metadata.startTime.unixMillis);
        assertEquals(2000L, blob.metadata.endTime.unixMillis);

        // Ten blobs are put straight into the store, bypassing the bus and the bridge.
        for (int i = 0; i < 10; i++) {
            bridge.blobStore.putBlob(BlobStoreTest.blob("b" + i));
        }
        assertFalse(sdk.record(new byte[]{9}, new Session("android", 1000L, 2000L)));
        // The refused recording is not published either.
        assertEquals(1, published.size());
    }
}
