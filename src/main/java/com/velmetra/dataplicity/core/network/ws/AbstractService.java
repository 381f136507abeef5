package com.velmetra.dataplicity.core.network.ws;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velmetra.dataplicity.core.common.Logging;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.dataplicity.core.network.ws.messages.AndroidVersionData;
import com.velmetra.dataplicity.core.network.ws.messages.GenericMessage;
import com.velmetra.dataplicity.core.network.ws.messages.GenericRESTMessage;
import com.velmetra.dataplicity.core.network.ws.messages.GenericResult;
import com.velmetra.dataplicity.core.storage.shared.SharedPrefsBase;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the REST client. It builds the URL from the API domain (a host, or host:port, with no
 * scheme), the target service and the action, sends the message as JSON, adds the stored token,
 * lets the subclass finish the request, runs it blocking on the calling thread and turns every
 * outcome into a WsHTTPResponse without throwing.
 */
public abstract class AbstractService {

    /**
     * The path prefix each request goes to under the API domain; EMPTY is the API root.
     */
    public enum TargetService {
        EMPTY("");

        private final String path;

        TargetService(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public enum RequestMethod {
        GET, POST, PUT, PATCH, DELETE, OPTIONS
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by every service, so connections are pooled and reused. Connecting may
     * take 20 s and each read 30 s.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    protected TargetService TARGET_SERVICE;
    protected Context context;
    private final SharedPrefsBase basePrefs;

    public AbstractService(Context context) {
        this.context = context;
        // Uses the same preferences file as every other SharedPrefsBase, so a token set elsewhere
        // is sent on the next request.
        basePrefs = new SharedPrefsBase(context);
    }

    public abstract String getApiDomain();

    /**
     * Called when the server answers 401.
     */
    protected abstract void onUnauthorized(Request currentRequest, Response response);

    protected abstract <T extends GenericResult> void performSessionKeepAlivePolicyAction(TargetService targetService, GenericMessage message, WsHTTPResponse<T> result, Type responseType);

    /**
     * Called on every request just before it is built, to add the app's own headers.
     */
    protected abstract void processRequestBuilderBeforeDispatch(Request.Builder requestBuilder);

    /**
     * Sends one request and fills the response. The URL is absoluteUrl when given, otherwise
     * "https://" + domain + "/" + target path + action, the action already carrying its query.
     * POST, PUT and PATCH send the message as JSON ("{}" when it holds nothing); GET, DELETE and
     * OPTIONS send no body. The token goes as "Authorization: Token ..." unless the message skips
     * auth. A 2xx answer is parsed into responseType (a String type gets the raw text, an empty
     * body gives null); any other status, an unreadable body or no answer at all (code 0) leaves
     * the response invalid with an error.
     */
    protected <T> void performRESTNetworkOperation(String absoluteUrl, TargetService targetService, String action, RequestMethod method,
                                                   GenericRESTMessage message, WsHTTPResponse<T> response, Type responseType,
                                                   Map<String, String> additionalHeaders) {
        String url = absoluteUrl != null ? absoluteUrl : "https://" + getApiDomain() + "/" + targetService.getPath() + action;

        RequestBody body = null;
        String json = null;
        if (method == RequestMethod.POST || method == RequestMethod.PUT || method == RequestMethod.PATCH) {
            // serializeNulls decides whether null fields are sent as JSON nulls or left out.
            json = message == null ? null : (message.serializeNulls ? message.serializeWithNulls() : message.serialize());
            // OkHttp requires a body for POST, PUT and PATCH, so an absent message, or one that
            // serializes to "null", sends "{}".
            if (json == null || json.equals("null")) {
                json = "{}";
            }
            body = RequestBody.create(json, JSON);
        }

        try {
            // A null body suits GET, DELETE and OPTIONS. A malformed URL throws
            // IllegalArgumentException here, which the catch below turns into code 0.
            Request.Builder builder = new Request.Builder().url(url).method(method.name(), body);
            builder.header("Accept", "application/json");
            String token = basePrefs.getAuthToken();
            // No header is sent when no token is stored or the message skips auth.
            if ((message == null || !message.isSkipAuth()) && !Strings.isNullOrEmpty(token)) {
                builder.header("Authorization", "Token " + token);
            }
            // header() replaces any value already set, so these can override Accept or
            // Authorization. The subclass hook runs after this and can override all of them.
            if (additionalHeaders != null) {
                for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            processRequestBuilderBeforeDispatch(builder);
            Request request = builder.build();
            if (Logging.LOG_API_CALLS) {
                Log.d(getClass().getName(), method + " " + url + (json != null ? " " + json : ""));
            }

            // execute() blocks the calling thread, so this must not run on the main thread.
            // Try-with-resources closes the response so its connection returns to the pool.
            try (Response httpResponse = client.newCall(request).execute()) {
                int code = httpResponse.code();
                // Reads the whole body. An IOException while reading also ends in the catch with
                // code 0, even though the server answered.
                String text = httpResponse.body() != null ? httpResponse.body().string() : "";
                if (Logging.LOG_API_CALLS) {
                    Log.d(getClass().getName(), code + " " + url + " " + text);
                }
                // Set before parsing, so the status is kept even when the body can't be read.
                response.setCode(code);
                if (httpResponse.isSuccessful()) {
                    // An identity check: only the plain String class gets the raw text.
                    if (responseType == String.class) {
                        response.setExpectedResponse((T) text);
                    } else if (!text.trim().isEmpty()) {
                        T parsed = AbstractMessage.fromJsonString(text, responseType);
                        // The error marks the response invalid. The null is stored as well.
                        if (parsed == null) {
                            response.setError(new WsHTTPError(code, "Unreadable response"));
                        }
                        response.setExpectedResponse(parsed);
                    }
                } else {
                    if (code == 401) {
                        // The body has already been read at this point, so the handler can't read
                        // it again.
                        onUnauthorized(request, httpResponse);
                    }
                    // An HTTP/2 answer carries no reason phrase, so, for example, a 503 falls back
                    // to "HTTP 503".
                    String reason = Strings.isNullOrEmpty(httpResponse.message()) ? "HTTP " + code : httpResponse.message();
                    response.setError(new WsHTTPError(code, errorMessage(text, reason)));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Nothing answered, or the URL could not be built: code 0.
            Log.e(getClass().getName(), "request failed: " + url, e);
            // Overwrites any status set before the failure, so code 0 always means there was no
            // usable answer.
            response.setCode(0);
            response.setError(new WsHTTPError(0, "No connection to the server"));
        }
    }

    /**
     * Joins the texts of a JSON error object, such as {"detail": "..."} or {"field": ["..."]},
     * one per line; the fallback when the body holds none.
     */
    private static String errorMessage(String body, String fallback) {
        String message = "";
        try {
            // A body that isn't JSON, or a JSON array or string, gives the fallback. For example,
            // {"email":["Taken."],"detail":"Bad"} gives "Taken.\nBad", in key order. Nested
            // objects are skipped.
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value.isJsonPrimitive()) {
                        // JSON null is not a primitive, so it adds nothing.
                        message += value.getAsString() + "\n";
                    } else if (value.isJsonArray()) {
                        for (JsonElement item : value.getAsJsonArray()) {
                            if (item.isJsonPrimitive()) {
                                message += item.getAsString() + "\n";
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // not JSON
        }
        return message.isEmpty() ? fallback : message.trim();
    }

    /**
     * Fetches the version description at the url; null when it can't be had.
     */
    protected AndroidVersionData getVersionForApp(String url) {
        String content = getStringContentForUrl(url);
        return content == null ? null : AbstractMessage.fromJsonString(content, AndroidVersionData.class);
    }

    /**
     * The MD5 hex of the trimmed, lower-cased email, as Gravatar keys its images.
     */
    public String computeGravatarHash(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(email.trim().toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, ...) makes the value non-negative. %032x keeps the leading zeros, so
            // the result is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            return null;
        }
    }

    /**
     * Base URL of the images served from the API domain.
     */
    public String getImageUrl() {
        return "https://" + getApiDomain() + "/";
    }

    /**
     * The body of a plain GET on the url, or null on any failure.
     */
    public String getStringContentForUrl(String url) {
        // A plain GET: no token, no Accept header and no subclass hook.
        try (Response httpResponse = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx answer also gives null, so callers can't tell a 404 from no connection.
            return httpResponse.isSuccessful() && httpResponse.body() != null ? httpResponse.body().string() : null;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(getClass().getName(), "request failed: " + url, e);
            return null;
        }
    }
}
