package com.velmetra.fuelfeed.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever broadcast and hands the 6-digit verification code found in the
 * message to the listener. A message without such a code, or a timeout, is ignored.
 */
public class SmsListener extends BroadcastReceiver {

    public interface Listener {
        void onTextReceived(String text);
    }

    // The first run of exactly six digits; the app hash at the end of the message is not one.
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    private final Listener listener;

    public SmsListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        // A missing status is treated as a failure, as is a timeout or any other non-success code.
        Status status = extras != null ? (Status) extras.get(SmsRetriever.EXTRA_STATUS) : null;
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            return;
        }
        // On success the full message text is in this extra.
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (message == null) {
            return;
        }
        Matcher m = CODE.matcher(message);
        if (m.find()) {
            // Only the first match is passed on. "ref 12345678, code 482913" gives 482913, because
            // no six-digit run inside the eight-digit one stands alone.
            listener.onTextReceived(m.group());
        }
    }
}
