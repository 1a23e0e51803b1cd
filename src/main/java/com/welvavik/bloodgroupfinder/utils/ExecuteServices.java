/*
 * Wraps the shared OkHttpClient for GET calls that report either the response body as a string or
 * a failure through OnServiceExecute. It also provides MsgList for ordering chat contacts.
 */
package com.welvavik.bloodgroupfinder.utils;

import android.text.TextUtils;

import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.models.FriendListObj;

import java.io.IOException;
import java.util.Comparator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs a GET off the main thread. The callbacks arrive on a background thread, so callers post
 * their UI work themselves.
 */
public class ExecuteServices {

    public interface OnServiceExecute {
        void onServiceExecutedResponse(String response);

        void onServiceExecutedFailed();
    }

    /**
     * A malformed URL, such as one without a scheme, reports failure at once on the caller's
     * thread, and no request is made.
     */
    public void execute(String url, final OnServiceExecute listener) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onServiceExecutedFailed();
            return;
        }
        Controller.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached only when no HTTP response arrives; OkHttp passes error status codes to
                // onResponse, so their bodies reach the listener as ordinary responses.
                listener.onServiceExecutedFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    // string() reads the whole body and closes it; a read that breaks partway
                    // through reports failure instead.
                    body = response.body().string();
                } catch (IOException e) {
                    listener.onServiceExecutedFailed();
                    return;
                }
                listener.onServiceExecutedResponse(body);
            }
        });
    }

    /**
     * Contacts with a last message come first, then each part by name.
     */
    public static class MsgList implements Comparator<FriendListObj> {
        @Override
        public int compare(FriendListObj a, FriendListObj b) {
            // For example, a contact with a last message sorts before one without; between two
            // that both have one or both lack one, "anna" comes before "Bob" because names are
            // compared ignoring case.
            boolean aMsg = !TextUtils.isEmpty(a.last_message), bMsg = !TextUtils.isEmpty(b.last_message);
            if (aMsg != bMsg)
                return aMsg ? -1 : 1;
            return a.name.compareToIgnoreCase(b.name);
        }
    }
}
