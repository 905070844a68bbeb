/*
 * Saves the order PDF for fetchOrderDetails into the app's private files as orderID plus .pdf. It
 * then records the file's URI in the shared holder so the completion action can build the offline
 * ticket. The tracker is lowered on every path that returns normally, including a missing body or
 * a write error.
 */
package app.auth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Ref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class OrderPdfCallback implements Callback {
    final String orderID;
    final Ref.ObjectRef orderPdfUri;
    final CompletionTracker tracker;

    OrderPdfCallback(final String orderID, final Ref.ObjectRef orderPdfUri, final CompletionTracker tracker) {
        this.orderID = orderID;
        this.orderPdfUri = orderPdfUri;
        this.tracker = tracker;
    }

    @Override
    public void onFailure(final Request request, final IOException e) {
        tracker.decrement();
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
                // openFileOutput with MODE_PRIVATE replaces any earlier file of that name; the
                // whole body is read into memory before it is written.
                try (FileOutputStream output = companion.getActivity().openFileOutput(orderID + ".pdf", Context.MODE_PRIVATE)) {
                    output.write(ByteStreamsKt.readBytes(inputStream));
                }
                final Context context = companion.getActivity();
                final PackageManager packageManager = context.getPackageManager();
                // The path is rebuilt from the package's dataDir plus the files directory that
                // openFileOutput writes into; for orderID 42 this checks dataDir/files/42.pdf.
                final ApplicationInfo applicationInfo = packageManager.getPackageInfo(companion.getActivity().getPackageName(), 0).applicationInfo;
                final String dataDir = applicationInfo != null ? applicationInfo.dataDir : null;
                final File mediaStore = new File(dataDir + "/files/" + orderID + ".pdf");
                // The URI is set only if that file exists, so a path mismatch leaves the holder
                // null and no ticket is saved.
                if (mediaStore.exists()) {
                    orderPdfUri.element = mediaStore.toURI();
                }
            } catch (IOException e) {
                // A write failure is only logged; the tracker is still lowered below.
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                // NameNotFoundException is rethrown unchecked through sneakyThrow, since
                // onResponse declares only IOException.
                throw OrderPdfCallback.<RuntimeException>sneakyThrow(e);
            }
        }
        tracker.decrement();
    }

    // Rethrows a checked exception that the callback interface does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
