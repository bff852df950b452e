// Stand-in for Fast Android Networking (not served by any registry): a listener called on the main thread.
// Java, so that overriders may declare the parameters nullable or not.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import org.json.JSONObject;

public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
