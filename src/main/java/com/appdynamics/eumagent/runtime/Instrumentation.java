/*
 * Builds and wires the agent when the app starts. One single-thread scheduled executor and one
 * event bus are shared by the blob store, the session replay bridge, the collector context and the
 * uploader. The init event is published only after every part exists. A background hook is then
 * registered, and recording starts last. Because the bridge's store is assigned before
 * startSessionReplay, the SDK's first recording already finds a store.
 */
package com.appdynamics.eumagent.runtime;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.appdynamics.eumagent.runtime.private_.AgentConfiguration;
import com.appdynamics.eumagent.runtime.private_.AgentInitEvent;
import com.appdynamics.eumagent.runtime.private_.BlobStore;
import com.appdynamics.eumagent.runtime.private_.BlobUploader;
import com.appdynamics.eumagent.runtime.private_.CollectorContext;
import com.appdynamics.eumagent.runtime.private_.CollectorEndpoint;
import com.appdynamics.eumagent.runtime.private_.EventDispatcher;
import com.appdynamics.eumagent.runtime.private_.NetworkInfoProvider;
import com.appdynamics.eumagent.runtime.private_.PersistEvent;
import com.appdynamics.eumagent.runtime.private_.SessionReplayBridge;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The app's way in: start creates the agent's parts, joins them and starts session replay.
 */
public final class Instrumentation {

    /**
     * No instances; everything is static.
     */
    private Instrumentation() {
    }

    /**
     * Called once by the app. Recordings are kept in their own folder under the app's files
     * folder.
     */
    public static void start(Context context, AgentConfiguration configuration) {
        // With a core size of 1, all work given to this executor runs one task at a time on one
        // thread.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        final EventDispatcher eventBus = new EventDispatcher();
        BlobStore blobStore = new BlobStore(new File(context.getFilesDir(), "sessionreplay"), eventBus, executor);
        SessionReplayBridge bridge = new SessionReplayBridge(eventBus);
        // Assigned directly on the field, and before startSessionReplay at the end of this method.
        bridge.blobStore = blobStore;
        CollectorContext collectorContext = new CollectorContext(new CollectorEndpoint(configuration.collectorUrl, configuration.appKey), eventBus);
        new BlobUploader(executor, blobStore, collectorContext, configuration, new NetworkInfoProvider(context));
        // The bus calls its listeners on the publishing thread, so the listeners of the parts
        // built above run here, inside start.
        eventBus.publish(new AgentInitEvent());
        // Memory blobs go to disk when the app goes to the background
        context.getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Every level at or above UI_HIDDEN persists, including the background and
                // memory-pressure levels. The lower running-state levels do not.
                if (level >= TRIM_MEMORY_UI_HIDDEN) {
                    // Runs on whatever thread delivers the trim callback, because publish does not
                    // hand the event to the executor.
                    eventBus.publish(new PersistEvent());
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }
        });
        // Comes last so that no recording arrives before the store, the uploader and the hook are
        // in place.
        bridge.startSessionReplay();
    }

    /**
     * Failures, including an absent session replay SDK, are only logged.
     */
    public static void stopSessionReplay() {
        SessionReplayBridge.stopSessionReplay();
    }
}
