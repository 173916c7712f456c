/*
 * Serves as the invocation handler behind the dynamic proxy that SessionReplayBridge adds as a
 * recording data listener. An onData call with two arguments, a byte array and a session object,
 * is turned into a RecordingBlob with a fresh id. The blob takes its metadata from the object's
 * getPlatform, getStartUnixMs and getEndUnixMs, read by reflection, and is published on the
 * owner's event bus for BlobUploader to store. hashCode and equals are answered from
 * listenerToken.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.UUID;

import android.os.SystemClock;

import com.appdynamics.eumagent.runtime.logging.ADLog;

final class DataListenerHandler implements InvocationHandler {
    private Object listenerToken;
    private SessionReplayBridge owner;

    DataListenerHandler(SessionReplayBridge  owner, Object listenerToken) {
        this.owner = owner;
        this.listenerToken = listenerToken;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onData") && args != null) {
            if (args.length == 2) {
                // Returns FALSE, declining the data, once 10 or more blobs are held; while
                // blobStore is null the limit is not checked.
                if (this.owner.blobStore != null && this.owner.blobStore.getBlobIds().size() >= 10) {
                    return Boolean.FALSE;
                } else {
                    try {
                        byte[] videoBlob= (byte[]) args[0];
                        Class<?> sessionClass = args[1].getClass();

                        String source=(String) sessionClass.getMethod("getPlatform").invoke(args[1]);
                        long startUnixMs = (long) sessionClass.getMethod("getStartUnixMs").invoke(args[1]);
                        long endUnixMs = (long) sessionClass.getMethod("getEndUnixMs").invoke(args[1]);
                        String id = "SessionReplay_" + UUID.randomUUID().toString();
                        // Maps wall-clock time onto uptime using the current gap: a start 5,000 ms
                        // ago with uptime at 100,000 gives a start uptime of 95,000.
                        long startUptimeMillis = SystemClock.uptimeMillis() - (System.currentTimeMillis() - startUnixMs);
                        EventTimestamp startTime= new EventTimestamp(startUptimeMillis, startUnixMs);
                        long endUptimeMillis = SystemClock.uptimeMillis() - (System.currentTimeMillis() - endUnixMs);
                        EventTimestamp endTime= new EventTimestamp(endUptimeMillis, endUnixMs);

                        RecordingBlob blob =new RecordingBlob(id,videoBlob,source,startTime,endTime) ;
                        this.owner.eventBus.publish(blob);

                    }catch(Exception e){
                      ADLog.logAgentError("failed to parse reveived data from session replay sdk",e);

                    }

                    // TRUE is returned even when reading the arguments threw and nothing was
                    // published.
                    return Boolean.TRUE;
                }
            } else {
                return null;
            }
        } else if (method.getName().equals("hashCode")) {
            return this.listenerToken.hashCode();
        } else {
            // equals is true when the argument's hash code matches the token's.
            return method.getName().equals("equals") ? this.listenerToken.hashCode() == args[0].hashCode() : null;
        }
    }
}
