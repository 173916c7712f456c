/*
 * Connects the agent to a recording library that is reached only through reflection, so a missing
 * library or changed API is caught and only logged. Starting gets the library's singleton, adds a
 * proxy DataListener backed by DataListenerHandler to its listener collection, and then calls
 * start. Stopping calls stop on the same singleton.
 */
package com.appdynamics.eumagent.runtime.private_;

import com.appdynamics.eumagent.runtime.logging.ADLog;

import java.lang.reflect.Proxy;
import java.util.Collection;

public class SessionReplayBridge {
    final EventDispatcher eventBus;
    /**
     * Public and assigned from outside; DataListenerHandler reads it to cap held blobs and skips
     * the cap while it is null.
     */
    public BlobStore blobStore;

    public SessionReplayBridge(EventDispatcher eventBus) {
      this.eventBus = eventBus;
    }

    public final void startSessionReplay()  {
        try {
            Class sessionReplayClass = Class.forName("com.cisco.android.instrumentation.recording.core.api.SessionReplay");
            final Object sessionReplay = sessionReplayClass.getDeclaredMethod("getInstance").invoke(null);

            Object dataListeners = sessionReplayClass.getDeclaredMethod("getDataListeners").invoke(sessionReplay);
           // The proxy is added only if the listeners object is a Collection; recording is started
           // either way.
           if (dataListeners instanceof Collection) {
               ClassLoader classLoader = SessionReplayBridge.class.getClassLoader();
                Class listenerInterface = Class.forName("com.cisco.android.instrumentation.recording.core.api.DataListener");

                Object listener = Proxy.newProxyInstance(classLoader, new Class[]{listenerInterface}, new DataListenerHandler(this, new Object()));
                ((Collection<Object>) dataListeners).add(listener);
            }

            sessionReplayClass.getDeclaredMethod("start").invoke(sessionReplay);

        } catch (Exception e) {
           ADLog.logAgentError("Failed to start session replay ",e);
        }
    }

    public static void stopSessionReplay() {
        try {
            Class sessionReplayClass = Class.forName("com.cisco.android.instrumentation.recording.core.api.SessionReplay");
            Object sessionReplay = sessionReplayClass.getDeclaredMethod("getInstance").invoke(null);
            sessionReplayClass.getDeclaredMethod("stop").invoke(sessionReplay);

        } catch (Exception e) {
            ADLog.logAgentError("failed to stop session replay sdk",e);
        }

    }


}
