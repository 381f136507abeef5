package com.velmetra.dataplicity.core.network.ws;

/**
 * The error of a failed call: the HTTP status (0 when nothing answered) and a message fit to show
 * the user, taken from the server's error JSON where there is one.
 */
public class WsHTTPError {
    private final int code;
    private final String message;

    public WsHTTPError(int code, String message) {
        // 0 means no HTTP answer. Any other value is the status as received, for example 404.
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
