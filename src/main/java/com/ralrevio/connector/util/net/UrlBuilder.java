/*
 * Keeps a base URL plus a query of form-encoded key=value pairs. A '?' goes before the first pair
 * and a '&' before each later one, and buildUrl() concatenates the base and the query. The base
 * itself is used as given.
 */
package com.ralrevio.connector.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL from a base and query parameters, e.g. setUrl("http://host/f.php").addQuery("a",
 * "1").buildUrl() gives "http://host/f.php?a=1".
 */
public class UrlBuilder {

    private String mUrl = "";

    private final StringBuilder mQuery = new StringBuilder();

    public UrlBuilder setUrl(String url) {
        mUrl = url;
        return this;
    }

    public UrlBuilder addQuery(String key, String value) {
        // Key and value are both form-encoded; for example, a first call addQuery("q", "a b&c")
        // appends "?q=a+b%26c".
        mQuery.append(mQuery.length() == 0 ? '?' : '&').append(encode(key)).append('=').append(encode(value));
        return this;
    }

    public String buildUrl() {
        return mUrl + mQuery;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch cannot be reached.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return buildUrl();
    }
}
