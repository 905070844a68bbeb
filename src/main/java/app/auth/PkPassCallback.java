/*
 * Saves the pass file for an order as orderID plus .pkpass in private app storage, then asks
 * TicketHelper to open it. Failures are quiet: a failed request, a missing body or a write error
 * returns without opening anything. The request is not counted by the tracker in
 * fetchOrderDetails.
 */
package app.auth;

import android.content.Context;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import kotlin.io.ByteStreamsKt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PkPassCallback implements Callback {
    final String orderID;

    PkPassCallback(final String orderID) {
        this.orderID = orderID;
    }

    @Override
    public void onFailure(final Request request, final IOException e) {
    }

    @Override
    public void onResponse(final Response response) throws IOException {
        InputStream inputStream = null;
        if (response != null) {
            final ResponseBody body = response.body();
            if (body != null) {
                inputStream = body.byteStream();
            }
        }
        if (inputStream != null) {
            try {
                ActivityHolder.Companion companion = ActivityHolder.Companion;
                try (FileOutputStream output = companion.getActivity().openFileOutput(orderID + ".pkpass", Context.MODE_PRIVATE)) {
                    output.write(ByteStreamsKt.readBytes(inputStream));
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
        // Reached only after the write completed without an exception, so openPkPass gets the name
        // of the file just written.
        TicketHelper helper = TicketHelper.INSTANCE;
        helper.openPkPass(ActivityHolder.Companion.getActivity(), orderID + ".pkpass");
    }
}
