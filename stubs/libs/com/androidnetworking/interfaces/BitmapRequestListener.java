// Stand-in for Fast Android Networking (not served by any registry): a listener called on the main thread.
// Java, so that overriders may declare the parameters nullable or not.
package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

public interface BitmapRequestListener {
    void onResponse(Bitmap response);

    void onError(ANError anError);
}
