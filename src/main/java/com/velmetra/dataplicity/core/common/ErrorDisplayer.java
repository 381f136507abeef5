/*
 * Shows API errors and messages as short toasts on an activity's UI thread, through a single
 * shared instance. As a connection change listener, it clears the offline flag when the app comes
 * back online. An offline error (code 0) therefore toasts only once per offline period.
 */
package com.velmetra.dataplicity.core.common;

import android.app.Activity;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.velmetra.dataplicity.core.network.ws.APIImpl;
import com.velmetra.dataplicity.core.network.ws.WsHTTPError;

import java.util.List;
import java.util.Map;

public class ErrorDisplayer implements APIImpl.ConnectionChangeListener {

    private static ErrorDisplayer _instance;
    private boolean displayedOfflineMessage;

    public static ErrorDisplayer getInstance() {
        if (_instance == null) {
            _instance = new ErrorDisplayer();
        }

        return _instance;
    }

    /**
     * Skips 304 responses entirely. The message may be a String, or a Map whose String values and
     * List items are each appended with a trailing CRLF, in the map's iteration order; any other
     * type adds nothing. The error text comes after, separated by a blank line only when
     * reuseBottomMsg is set and text already exists. Example: {"name": ["Required"]} with the
     * error "Bad request" and reuseBottomMsg gives "Required\r\n\n\nBad request".
     */
    public void displayErrorOrMessage(WsHTTPError wsHTTPError, Object message, Activity parent, boolean reuseBottomMsg) {

        if (wsHTTPError != null && wsHTTPError.getCode() == 304) {
            // ignoring not modified, it's ok
            return;
        }

        parent.runOnUiThread(() -> {
            String finalMessage = "";
            if (message instanceof String) {
                finalMessage = Strings.isNullOrEmpty((String) message) ? "" : (String) message;
            }
            else if (message instanceof Map) {
                for (Object value : ((Map) message).values()) {
                    if (value instanceof String) {
                        finalMessage += value + "\r\n";
                    }
                    else if (value instanceof List) {
                        for (Object item : (List) value) {
                            finalMessage += item + "\r\n";
                        }
                    }
                }
            }

            if (wsHTTPError != null && !Strings.isNullOrEmpty(wsHTTPError.getMessage())) {
                if (!Strings.isNullOrEmpty(finalMessage) && reuseBottomMsg) finalMessage += "\n\n";
                finalMessage += wsHTTPError.getMessage();
                if (wsHTTPError.getCode() == 0) {
                    if (displayedOfflineMessage) return;
                    displayedOfflineMessage = true;
                }
            }

            Toast toast = Toast.makeText(parent, finalMessage, Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    @Override
    public void changed(boolean online) {
        if (online) displayedOfflineMessage = false;
    }
}
