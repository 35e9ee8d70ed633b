package com.torvizo.utils;

import com.torvizo.http.core.ApiParams;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/** Parameters sent as a form body (application/x-www-form-urlencoded, UTF-8). */
public class RequestParams extends ApiParams {

    public RequestBody toRequestBody() {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
