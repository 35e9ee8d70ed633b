package com.torvizo.http.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.Charset;

/**
 * A callback for JSON answers: an object body goes to onSuccess(JSONObject), an array to
 * onSuccess(JSONArray); an empty or non-JSON body and every failed request go to onFailure().
 */
public abstract class SimpleJsonListener extends ResponseCallback {

    public abstract void onSuccess(JSONObject response);

    public abstract void onSuccess(JSONArray response);

    public abstract void onFailure();

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] body) {
        String text = new String(body, Charset.forName("UTF-8")).trim();
        Object value = null;
        if (text.length() > 0) {
            try {
                value = new JSONTokener(text).nextValue();
            } catch (JSONException e) {
                value = null;
            }
        }
        // dispatched outside the try, so that a JSONException of the subclass does not also fail
        if (value instanceof JSONObject) {
            onSuccess((JSONObject) value);
        } else if (value instanceof JSONArray) {
            onSuccess((JSONArray) value);
        } else {
            onFailure();
        }
    }

    @Override
    public final void onFailure(int statusCode, byte[] body, Throwable error) {
        onFailure();
    }
}
