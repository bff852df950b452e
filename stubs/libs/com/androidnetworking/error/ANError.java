// Stand-in for Fast Android Networking (not served by any registry): the error a request ends with.
// Java, like the listeners, so that callers may read it as nullable or not.
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;
    private final Response response;

    // errorCode: the HTTP status of a non-2xx answer, else 0; errorDetail: responseFromServerError,
    // connectionError, requestCancelledError or parseError (a 2xx body that isn't JSON or an image).
    public ANError(int errorCode, String errorBody, String errorDetail, Response response) {
        super(errorDetail);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
        this.response = response;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorBody() { return errorBody; }

    public String getErrorDetail() { return errorDetail; }

    public Response getResponse() { return response; }
}
