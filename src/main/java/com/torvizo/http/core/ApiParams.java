package com.torvizo.http.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they were put. Values are taken as they are, not URL-encoded:
 * callers encode what needs it.
 */
public class ApiParams {
    protected final Map<String, String> params = new LinkedHashMap<String, String>();

    /** Puts or replaces key; a null value is kept as "". */
    public void put(String key, String value) {
        params.put(key, value == null ? "" : value);
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    /** A key without a value: it renders as "key=". */
    public void put(String key) {
        put(key, "");
    }

    public int size() {
        return params.size();
    }

    /** "k=v&k2=v2" without a leading "?"; "" when empty. */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
