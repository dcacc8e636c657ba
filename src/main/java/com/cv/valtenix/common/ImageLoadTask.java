/*
 * Downloads one image off the main thread and shows it in the given ImageView. doInBackground
 * fetches and decodes the first URL, and onPostExecute sets the result on the view on the UI
 * thread.
 */
package com.cv.valtenix.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView;

    public ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    protected Bitmap downloadBitmap(String...urls) {
        // Only the first URL is read; any extra arguments are ignored.
        String url = urls[0];
        Bitmap icon = null;
        // The stream is closed automatically. On any failure, the error is logged and null is
        // returned, and setImageBitmap(null) then clears the view.
        try (InputStream inputStream = new URL(url).openStream()) {   // Download Image from URL
            icon = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return icon;
    }

    protected void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        return downloadBitmap(urls);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }
}
