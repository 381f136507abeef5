package com.velmetra.dataplicity.core.network.ws;

/**
 * The result of one REST call: the HTTP status (0 when nothing answered), the parsed body and the
 * error, if any. An invalid response always carries an error.
 */
public class WsHTTPResponse<T> {
    /**
     * Starts at 0, so a response never filled in reads as "no answer" and is neither ok nor valid.
     */
    private int code;
    private T expectedResponse;
    private WsHTTPError error;

    /**
     * A 2xx status with no error; the body may still be null (an empty reply).
     */
    public boolean isValid() {
        // ok() alone is not enough: a 200 with an unreadable body carries an error and is invalid.
        return error == null && ok();
    }

    /**
     * True for any 2xx status, whether or not a body came back.
     */
    public boolean ok() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getExpectedResponse() {
        return expectedResponse;
    }

    public void setExpectedResponse(T expectedResponse) {
        this.expectedResponse = expectedResponse;
    }

    public WsHTTPError getError() {
        return error;
    }

    public void setError(WsHTTPError error) {
        this.error = error;
    }
}
