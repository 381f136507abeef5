/*
 * Lazily builds and caches three Gson instances on first use: outbound, outbound with nulls, and
 * inbound. Each reads or writes only fields marked with Expose and leaves HTML characters
 * unescaped; only getOutWithNulls writes null fields.
 */
package com.velmetra.dataplicity.core.network.ws.messages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {
    private static Gson _outGson;
    private static Gson _outNullGson;
    private static Gson _inGson;

    public static Gson getOut(){
        if (_outGson == null){
            _outGson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .disableHtmlEscaping()
                    .create();
        }

        return _outGson;
    }

    public static Gson getOutWithNulls(){
        if (_outNullGson == null){
            _outNullGson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .serializeNulls()
                    .disableHtmlEscaping()
                    .create();
        }

        return _outNullGson;
    }

    public static Gson getIn(){
        if (_inGson == null){
            // Because fields without Expose are skipped, response classes need the annotation on
            // every field that should be filled.
            _inGson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .disableHtmlEscaping()
                    .create();
        }

        return _inGson;
    }
}
