/*
 * Tests BlobUploader against a local collector that accepts the key "app". The store and the
 * uploader share one bus and one InlineExecutor. Index 0 of executor.scheduled holds the store's
 * periodic task, from setUp, and index 1 holds the uploader's, so running index 1 performs one
 * upload pass synchronously. The network is set through Robolectric's ConnectivityManager shadow
 * before each upload.
 */
package com.appdynamics.eumagent.runtime.private_;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import collector.Collector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BlobUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final EventDispatcher bus = new EventDispatcher();
    private final InlineExecutor executor = new InlineExecutor();
    private Collector collector;
    private BlobStore store;

    @Before
    public void setUp() throws Exception {
        collector = new Collector("app");
        store = new BlobStore(folder.getRoot(), bus, executor);
    }

    @After
    public void tearDown() {
        collector.close();
    }

    /**
     * Null removes the active network, which reads as offline. Any other value installs a
     * connected network of that type.
     */
    private void network(Integer type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED));
    }

    /**
     * Each call builds a new uploader over the given store. The flag decides whether a mobile
     * network may be used.
     */
    private BlobUploader uploader(BlobStore store, boolean uploadOnCellular) throws Exception {
        CollectorContext context = new CollectorContext(new CollectorEndpoint(collector.url(), "app"), bus);
        return new BlobUploader(executor, store, context, new AgentConfiguration("app", collector.url(), uploadOnCellular), new NetworkInfoProvider(app));
    }

    @Test
    public void uploadsOnlyWhereTheNetworkTypeAllowsIt() throws Exception {
        BlobUploader uploader = uploader(store, false);
        network(null);
        // The blob is published on the bus rather than put directly. The network is offline at
        // this point, yet the assertions below expect the blob in the store.
        bus.publish(BlobStoreTest.blob("a"));
        network(ConnectivityManager.TYPE_MOBILE);
        // UploadBlobsTask is an inner class, so it is built through the uploader instance with a
        // snapshot of the ids. With cellular off on a mobile network, nothing is posted and the
        // blob stays.
        uploader.new UploadBlobsTask(store.getBlobIds()).run();
        assertTrue(collector.posts.isEmpty());
        assertEquals(1, store.getBlobIds().size());

        // A second uploader with cellular on, over the same store. The blob is posted and then
        // leaves the store once the collector reports its id.
        uploader(store, true).new UploadBlobsTask(store.getBlobIds()).run();
        assertEquals("a", collector.blobs().get(0).blobId);
        assertTrue(store.getBlobIds().isEmpty());
    }

    @Test
    public void uploadsInBatchesOfFiveAndPublishesABlobEventForEachStoredOne() throws Exception {
        // Only the constructor's effects matter here: its scheduled task at index 1.
        uploader(store, false);
        List<BlobEvent> events = new ArrayList<>();
        // Registered before the puts, so no event is missed.
        bus.registry.register(BlobEvent.class, event -> events.add((BlobEvent) event));
        network(ConnectivityManager.TYPE_WIFI);
        // Seven blobs, so the expected batches are 5 and then 2.
        for (int i = 0; i < 7; i++) {
            store.putBlob(BlobStoreTest.blob("b" + i));
        }
        // One run of the uploader's task sends both POSTs.
        executor.scheduled.get(1).run();

        assertEquals(5, collector.posts.get(0).size());
        assertEquals(2, collector.posts.get(1).size());
        assertEquals(7, events.size());
        // The event's timestamp is the blob's start (1000 ms from blob()), and its client
        // timestamp is the blob's end (2000 ms).
        assertEquals(1000L, events.get(0).timestamp.unixMillis);
        assertEquals(2000L, events.get(0).clientTimestamp.unixMillis);
        assertTrue(store.getBlobIds().isEmpty());
    }

    @Test
    public void uploadsPersistedBlobsAfterARestart() throws Exception {
        // Explicit bytes, so the disk round trip can be compared byte for byte.
        store.putBlob(new RecordingBlob("a", new byte[]{1, 2, 3}, "android", new EventTimestamp(1L, 1000L), new EventTimestamp(2L, 2000L)));
        bus.publish(new PersistEvent());
        network(ConnectivityManager.TYPE_WIFI);

        // Simulates a restart with a new store on the same folder. It gets its own InlineExecutor,
        // so its periodic task does not shift executor.scheduled, and index 1 stays the
        // uploader's.
        uploader(new BlobStore(folder.getRoot(), new EventDispatcher(), new InlineExecutor()), false);
        executor.scheduled.get(1).run();

        Collector.Blob blob = collector.blobs().get(0);
        assertEquals(Arrays.asList("a", "android", 1000L, 2000L), Arrays.asList(blob.blobId, blob.source, blob.startUnixMs, blob.endUnixMs));
        assertArrayEquals(new byte[]{1, 2, 3}, blob.data);
        // After the upload, both files of the blob are deleted from the folder.
        assertEquals(0, folder.getRoot().list().length);
    }
}
