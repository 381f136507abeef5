/*
 * Base for JSON messages: instances serialize themselves through the shared outbound Gson, and the
 * static fromJsonString overloads parse text through the inbound Gson. Parse errors are logged
 * only when API-call logging is on. The Type overload returns null on any exception, while the
 * sample-object overload returns null only on JsonParseException.
 */
package com.velmetra.dataplicity.core.network.ws.messages;

import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velmetra.dataplicity.core.common.Logging;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AbstractMessage {
    protected Type listStringType = new TypeToken<ArrayList<String>>() {}.getType();
    public String serialize() {
        return GsonProvider.getOut().toJson(this);
    }
    public static String serialize(Object obj) {
        return GsonProvider.getOut().toJson(obj);
    }
    public static <T> T fromJsonString(String jsonString, Type type){
        try {
            return GsonProvider.getIn().fromJson(jsonString, type);
        } catch (JsonParseException gse){
            if (Logging.LOG_API_CALLS)
                Log.e(AbstractMessage.class.getName(), "error", gse);
        } catch (Exception e) {
            if (Logging.LOG_API_CALLS)
                Log.e(AbstractMessage.class.getName(), "error", e);
        }
        return null;
    }
    public static <T> T fromJsonString(String jsonString, T t) {
        try {
            // Uses the runtime class of the sample t, so t must be non-null and any generic type
            // arguments are lost; exceptions other than JsonParseException propagate to the
            // caller.
            Type type = t.getClass();
            return GsonProvider.getIn().fromJson(jsonString, type);
        } catch (JsonParseException gse) {
            if (Logging.LOG_API_CALLS)
                Log.e(AbstractMessage.class.getName(), "error", gse);
            return null;
        }
    }
}
