/*
 * Unit tests of BlobStore against a temporary folder, using InlineExecutor. Executed work finishes
 * before the next line, and scheduled work runs only when a test runs it by index. The tests pin
 * the rules the store must keep. Blobs stay in memory until a PersistEvent writes each as a .blob
 * file and a _metadata.json file. The store holds at most 16 and drops the oldest disk blob first.
 * clearAll empties both memory and folder. The periodic task persists only after a minute with no
 * removal.
 */
package com.appdynamics.eumagent.runtime.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BlobStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a blob whose bytes spell "bytes of " plus the id. It starts at 1000 ms unix time
     * (uptime 1) and ends at 2000 ms (uptime 2). BlobUploaderTest and SessionReplayBridgeTest use
     * it too.
     */
    static RecordingBlob blob(String id) {
        return new RecordingBlob(id, ("bytes of " + id).getBytes(), "android", new EventTimestamp(1L, 1000L), new EventTimestamp(2L, 2000L));
    }

    /**
     * A blob counts as on disk only if both of its files exist under the sessionreplay- prefix.
     */
    private boolean onDisk(String id) {
        return new File(folder.getRoot(), "sessionreplay-" + id + ".blob").exists()
                && new File(folder.getRoot(), "sessionreplay-" + id + "_metadata.json").exists();
    }

    @Test
    public void keepsBlobsPersistsThemOnPersistEventAndFindsThemAfterRestart() {
        EventDispatcher bus = new EventDispatcher();
        BlobStore store = new BlobStore(folder.getRoot(), bus, new InlineExecutor());
        RecordingBlob blob = blob("a");
        store.putBlob(blob);
        // While in memory, the store hands back the very object that was put.
        assertSame(blob, store.getBlob("a"));

        bus.publish(new PersistEvent());
        assertTrue(onDisk("a"));
        // After persisting, getBlob returns a different object, read back from disk.
        assertNotSame(blob, store.getBlob("a"));

        // A new store on the same folder finds the persisted id. It uses its own dispatcher, so
        // the first store's listeners play no part.
        BlobStore restarted = new BlobStore(folder.getRoot(), new EventDispatcher(), new InlineExecutor());
        assertEquals(Collections.singleton("a"), restarted.getBlobIds());
        // An id the store does not hold gives null rather than an exception.
        assertNull(restarted.getBlob("unknown"));
    }

    @Test
    public void keepsAtMostSixteenDroppingTheOldestDiskBlobFirstAndClearAllEmptiesIt() throws Exception {
        EventDispatcher bus = new EventDispatcher();
        BlobStore store = new BlobStore(folder.getRoot(), bus, new InlineExecutor());
        store.putBlob(blob("disk0"));
        store.putBlob(blob("disk1"));
        bus.publish(new PersistEvent());
        // 2 disk blobs plus these 14 make 16, the limit. Putting "newest" makes 17, so exactly one
        // is dropped.
        for (int i = 0; i < 14; i++) {
            store.putBlob(blob("memory" + i));
        }
        store.putBlob(blob("newest"));

        assertEquals(16, store.getBlobIds().size());
        assertFalse(store.getBlobIds().contains("disk0"));
        assertFalse(onDisk("disk0"));
        // disk0 was dropped while disk1 stayed, so only the oldest disk blob went.
        assertTrue(onDisk("disk1"));

        store.clearAll();
        assertTrue(store.getBlobIds().isEmpty());
        // clearAll deletes the files as well, leaving the folder empty.
        assertEquals(0, folder.getRoot().list().length);

        // A folder already holding more than 16 blobs gives up several of them in one put.
        for (int i = 0; i < 18; i++) {
            assertTrue(new File(folder.getRoot(), "sessionreplay-old" + i + ".blob").createNewFile());
        }
        // The restarted store counts the 18 .blob files even though none has a metadata file.
        // Putting one more makes 19, so three are dropped to get back to 16, and "next" is kept.
        BlobStore restarted = new BlobStore(folder.getRoot(), new EventDispatcher(), new InlineExecutor());
        restarted.putBlob(blob("next"));
        assertEquals(16, restarted.getBlobIds().size());
        assertTrue(restarted.getBlobIds().contains("next"));
    }

    @Test
    public void minuteTaskPersistsOnlyWhenNothingWasRemovedInTheLastMinute() {
        InlineExecutor executor = new InlineExecutor();
        BlobStore store = new BlobStore(folder.getRoot(), new EventDispatcher(), executor);
        store.putBlob(blob("a"));
        // advanceBy moves SystemClock uptime forward; 61 s is just past the minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // Removing an id the store does not hold still counts as a removal for the minute rule,
        // and the test relies on that.
        store.removeBlob("b");

        // Index 0 is the store's periodic task, the only task scheduled here because no uploader
        // is built.
        executor.scheduled.get(0).run();
        // The removal was 0 s ago, so the task does not persist.
        assertFalse(onDisk("a"));

        // Now 61 s have passed since the removal, so the same task persists "a".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        executor.scheduled.get(0).run();
        assertTrue(onDisk("a"));
    }

    @Test
    public void eventsWriteTheirDetailsAsJson() throws Exception {
        StringWriter json = new StringWriter();
        JsonWriter writer = new JsonWriter(json);
        writer.beginObject();
        new AgentInitEvent().writeDetails(writer);
        new BlobEvent(new EventTimestamp(1L, 1000L), new EventTimestamp(2L, 2000L), "b1").writeDetails(writer);
        writer.endObject();
        // Only these fields appear: AgentInitEvent writes just "event" and BlobEvent writes just
        // "blobId". Neither writes its timestamps as details.
        assertEquals("{\"event\":\"Agent Init\",\"blobId\":\"b1\"}", json.toString());
    }
}
