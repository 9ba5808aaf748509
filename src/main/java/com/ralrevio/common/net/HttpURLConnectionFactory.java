/*
 * Opens an HTTP connection for a URL after first running HostResolver on its host, which can block
 * through retry pauses and logs an error on the main thread. A null method keeps the connection's
 * default request method, and a URL whose connection is not an HttpURLConnection is rejected with
 * an IOException.
 */
package com.ralrevio.common.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public abstract class HttpURLConnectionFactory {

    public static HttpURLConnection create(URL url) throws IOException {
        return create(url, null);
    }

    public static HttpURLConnection create(URL url, String method) throws IOException {
        HostResolver.resolveHost(url.getHost());

        URLConnection urlConnection = url.openConnection();
        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
            if (method != null) {
                httpURLConnection.setRequestMethod(method);
            }
            return httpURLConnection;
        } else {
            throw new IOException("Unexpected class " + urlConnection);
        }
    }
}
