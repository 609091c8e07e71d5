/*
 * Two I/O helpers: one checks whether the device has a connected network, and one reads a whole
 * stream into a string.
 */
package com.cyrazo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            // Chunks of up to 4096 bytes are appended until read returns -1, so a stream of any
            // length is read.
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        // The bytes are decoded only once all are read, so a UTF-8 character split across two
        // reads still decodes correctly.
        return out.toString("UTF-8");
    }
}
