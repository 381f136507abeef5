/*
 * Request message whose JSON body comes either from a key/value params map or from a wrapped
 * message set by setDirectMessageAsParams, which takes priority in both serialize variants when
 * present. setMessageAsParams and setSerializedMessageAsParams replace the whole map by parsing
 * JSON into it, discarding earlier addParam entries. createBody wraps serialize() in a UTF-8 JSON
 * OkHttp request body.
 */
package com.velmetra.dataplicity.core.network.ws.messages;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class GenericRESTMessage extends AbstractMessage {
    protected Map<String, Object> params;
    
    protected AbstractMessage paramsAsMessage;
    
    public boolean serializeNulls;
    
    private boolean skipAuth;

    public GenericRESTMessage addParam(String key, Object value) {
        if (params == null)
            params = new HashMap<>();

        params.put(key, value);

        return this;
    }
    
    public void setDirectMessageAsParams(AbstractMessage message) {
        paramsAsMessage = message;
    }

    public void setMessageAsParams(AbstractMessage message) {
        String serializedMessage = message.serialize();
        // If parsing fails, fromJsonString returns null and params becomes null, which Gson writes
        // as the JSON literal null.
        params = fromJsonString(
                serializedMessage, new TypeToken<Map<String, Object>>() { }.getType());
    }
    
    public void setSerializedMessageAsParams(String jsonString) {
        params = fromJsonString(
                jsonString, new TypeToken<Map<String, Object>>() { }.getType());
    }
    
    @Override
    public String serialize() {
        if (paramsAsMessage != null)
            return paramsAsMessage.serialize();
            
        return GsonProvider.getOut().toJson(params);
    }

    public String serializeWithNulls() {
        if (paramsAsMessage != null)
            return paramsAsMessage.serialize();
        
        // Same as serialize except that map entries with null values are written as JSON null
        // rather than omitted.
        return GsonProvider.getOutWithNulls().toJson(params);
    }
    
    public RequestBody createBody() {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), serialize());
    }

    public boolean isSkipAuth() {
        return skipAuth;
    }

    public void setSkipAuth(boolean skipAuth) {
        this.skipAuth = skipAuth;
    }
}
