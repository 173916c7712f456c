/*
 * Forwards each call to one HttpURLConnection opened in setURL. Calling any other method before
 * setURL throws NullPointerException. A second setURL call opens a new connection and drops the
 * old one.
 */
package com.appdynamics.eumagent.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the collector over HttpURLConnection. setURL opens the connection, so it comes
 * before the other calls.
 */
public class CollectorChannel {
    /**
     * Null until setURL runs.
     */
    private HttpURLConnection connection;

    public void setURL(URL url) throws IOException {
        this.connection = (HttpURLConnection) url.openConnection();
    }

    public void setRequestMethod(String method) throws IOException {
        this.connection.setRequestMethod(method);
    }

    public void setConnectTimeout(int millis) {
        this.connection.setConnectTimeout(millis);
    }

    public void setReadTimeout(int millis) {
        this.connection.setReadTimeout(millis);
    }

    public void addRequestProperty(String key, String value) {
        this.connection.addRequestProperty(key, value);
    }

    public OutputStream getOutputStream() throws IOException {
        // HttpURLConnection refuses getOutputStream unless doOutput is set, so this flag comes
        // first. The method, timeouts and headers must be set before this call, because the
        // connection cannot change them once it has connected.
        this.connection.setDoOutput(true);
        return this.connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        // Sends the request if it has not gone out yet and blocks until the status line is read.
        return this.connection.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        return this.connection.getInputStream();
    }
}
