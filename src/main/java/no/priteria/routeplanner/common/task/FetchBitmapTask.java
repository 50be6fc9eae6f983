/*
 * Downloads an image from a URL off the main thread and decodes it to a Bitmap. The result is then
 * reported to the callback on the main thread: onComplete with the bitmap, or onError when nothing
 * could be decoded.
 */
package no.priteria.routeplanner.common.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class FetchBitmapTask extends AsyncTask<String, Void, Bitmap> {

    private SimpleTaskCallback<Bitmap> callback;

    public FetchBitmapTask(SimpleTaskCallback<Bitmap> callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String imageUrl = params[0];
        Bitmap bitmap = null;
        // A null URL skips the download and leads to onError.
        if (imageUrl != null) {
            try {
                URL url = new URL(imageUrl);
                // try-with-resources closes the stream even if decoding throws.
                try (InputStream stream = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            } catch (Exception e) {
                Log.e(FetchBitmapTask.class.getSimpleName(),
                        "Could't fetch bitmap from [" + imageUrl + "]", e);
            }
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        // decodeStream also yields null for data that is not an image, so that case reaches
        // onError too.
        if (result != null) {
            callback.onComplete(result);
        } else {
            callback.onError();
        }
    }
}
