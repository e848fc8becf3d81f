package com.calvodex.sdpod.v3api;

/**
 * The API request being processed on the calling thread (a sub-request while one runs), and the
 * top-level request of the URI.
 */
public class APIContext {

    private static final ThreadLocal<APIRequest> current = new ThreadLocal<APIRequest>();
    private static final ThreadLocal<APIRequest> uriContext = new ThreadLocal<APIRequest>();

    public static APIRequest getAPIRequest() {
        return current.get();
    }

    /** Binds a request to the thread and answers the one it replaces (to restore afterwards). */
    public static APIRequest setAPIRequest(APIRequest request) {
        APIRequest previous = current.get();
        if (request == null) {
            current.remove();
            uriContext.remove();
        } else {
            current.set(request);
            if (previous == null) {
                uriContext.set(request);
            }
        }
        return previous;
    }

    public static Long getLoggedInUserId() {
        APIRequest request = current.get();
        return request == null ? null : request.userId;
    }

    public static String getClientIP() {
        APIRequest request = current.get();
        return request == null ? null : request.clientIP;
    }

    public static APIRequest getURIContext() {
        return uriContext.get();
    }
}
