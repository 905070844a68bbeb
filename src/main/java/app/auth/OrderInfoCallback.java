/*
 * Receives the order-details reply for fetchOrderDetails. When errorStatus is false, Gson converts
 * the whole JSON object into a LinkedHashMap placed in the shared holder, and then the tracker is
 * lowered. A failed request, an error status or bad JSON leaves the holder null, so no offline
 * ticket is saved.
 */
package app.auth;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import kotlin.jvm.internal.Ref;

public final class OrderInfoCallback implements Callback {
    final Ref.ObjectRef orderInfoData;
    final CompletionTracker tracker;

    OrderInfoCallback(final Ref.ObjectRef orderInfoData, final CompletionTracker tracker) {
        this.orderInfoData = orderInfoData;
        this.tracker = tracker;
    }

    @Override
    public void onFailure(final Request request, final IOException e) {
        tracker.decrement();
    }

    @Override
    public void onResponse(final Response response) throws IOException {
        try {
            if (response != null) {
                String stringResponse = response.body().string();
                JSONObject json = new JSONObject(stringResponse);
                boolean errorStatus = json.getBoolean("errorStatus");
                if (!errorStatus) {
                    // The map keeps the top-level key order and includes errorStatus itself, since
                    // the full object is converted.
                    orderInfoData.element = new Gson().fromJson(json.toString(), LinkedHashMap.class);
                }

                tracker.decrement();
            }
        } catch (JSONException e) {
            tracker.decrement();
        }
    }
}
