package com.torvizo.utils;

import a.z;

import com.torvizo.http.core.ApiParams;

import java.util.Map;

import okhttp3.FormBody;

/** Parameters sent as a form body (application/x-www-form-urlencoded, UTF-8). */
public class RequestParams extends ApiParams {

    public z toRequestBody() {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return new z(builder.build());
    }
}
