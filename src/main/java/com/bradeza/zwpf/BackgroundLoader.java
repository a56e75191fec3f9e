/*
 * Runs one image job off the UI thread while a spinner dialog is shown, then reports the outcome
 * in a toast. The first parameter picks the job. 0 writes a bitmap as JPEG to a given file stream.
 * 1 compresses a bitmap into a byte buffer and passes it to the wallpaper manager. Any other value
 * yields a generic error message. onPreExecute shows the dialog, doInBackground returns a status
 * string, and onPostExecute dismisses the dialog and shows that string.
 */
package com.bradeza.zwpf;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackgroundLoader extends AsyncTask<Object, Void, String> {
    private ProgressDialog progress;
    private Context context;

    /**
     * The dialog needs the activity's window, while the toast only uses the separate context
     * passed in.
     */
    public BackgroundLoader(Context context, MainActivity activity) {
        this.context = context;
        this.progress = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        progress.setMessage("Loading...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
    }
    @Override
    protected String doInBackground(Object... params) {
        String result = "";
        // Parameter layout depends on the job: 0 expects (0, Bitmap, FileOutputStream) and 1
        // expects (1, WallpaperManager, ByteArrayOutputStream, Bitmap).
        switch ((Integer) params[0]) {
            case 0: { // Save to gallery
                FileOutputStream fos = (FileOutputStream) params[2];
                try {
                    Bitmap bitmap = (Bitmap) params[1];
                    // Quality 100 is the highest JPEG quality setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    result = "Wallpaper saved to /Pictures/ZeldaWallpapers";
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "Error saving wallpaper";
                    // The stream is closed on failure too, so the file handle is released; a
                    // second close failure is ignored.
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                break;
            }
            case 1: { // Set wallpaper
                try {
                    WallpaperManager wp = (WallpaperManager) params[1];
                    ByteArrayOutputStream byteOutStream = (ByteArrayOutputStream) params[2];
                    Bitmap scaledBitmap = (Bitmap) params[3];
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutStream);
                    // setStream reads from an InputStream, so the compressed bytes are copied into
                    // one.
                    ByteArrayInputStream byteInStream = new ByteArrayInputStream(byteOutStream.toByteArray());
                    wp.setStream(byteInStream);
                    result = "Wallpaper set";
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "Error setting wallpaper";
                }
                break;
            }
            default:
                result = "Something went wrong :(";
        }
        return result;
    }
    @Override
    protected void onPostExecute(String result) {
        progress.dismiss();
        // onPostExecute runs on the UI thread, which is where toasts must be shown.
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }
}
