/*
 * Builds an OkHttp GET for the segment's url, adds each given header, and queues it on the shared
 * client. The outcome reaches the SegmentLoaderCallback from OkHttp's callback thread, not from
 * the caller's.
 */
package com.galvilor.core.segment;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import sdk.core.common.util.HttpClientProvider;

/**
 * Loads a segment over HTTP.
 */
public class SegmentHttpLoader {

    /**
     * Asynchronous GET of the segment's url with the given headers (null = none).
     */
    public static void load(Segment segment, Map<String, String> headers, final SegmentLoaderCallback callback) {
        Request.Builder builder = new Request.Builder().url(segment.getUrl());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces any earlier value of the same name, so a "Range" entry here
                // sets the single Range sent.
                builder.header(header.getKey(), header.getValue());
            }
        }
        HttpClientProvider.getInstance().getHttpClient()
                .newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors pass the exception's message, which may be null.
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        // Non-2xx codes fail with e.g. "http 404" and hand no body to the
                        // callback.
                        callback.onFailure("http " + response.code());
                        return;
                    }
                    String contentType = response.header("Content-Type", Segment.getDefaultContentType());
                    callback.onResponse(response.body().bytes(), contentType);
                } finally {
                    // Closed in finally so the connection is released even when the callback
                    // throws.
                    response.close();
                }
            }
        });
    }
}
