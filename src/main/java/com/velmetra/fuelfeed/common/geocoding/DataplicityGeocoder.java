/*
 * Turns coordinates into a readable address, or an address string into geocoding results.
 * Coordinate lookups first try the platform Geocoder and fall back to an HTTP request to the
 * Google Maps geocoding JSON endpoint. Gson parses that response body into Geocoding,
 * GeocodingResult and the related models. The HTTP helper keeps its stream and body in static
 * fields that every call shares.
 */
package com.velmetra.fuelfeed.common.geocoding;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.velmetra.dataplicity.core.common.BitmapUtils;
import com.velmetra.dataplicity.core.common.CoreApplication;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class DataplicityGeocoder {

    /**
     * The connect and read timeouts are each 10 seconds, given in milliseconds as
     * HttpURLConnection expects.
     */
    private static final int CONN_ESTABLISHMENT_TIMEOUT = 10 * 1000;
    private static final int CONN_READ_TIMEOUT = 10 * 1000;

    static InputStream is;
    static JSONObject jObj;
    static String json = "";

    /**
     * Returns the body read, or "" when the request fails. State is shared, so calls are not
     * thread-safe.
     */
    public static String getJSONFromUrl(String urlString) {
        // Reset first so that a failing request returns "" rather than the previous call's body.
        json = "";
        try {
            final URL url = new URL(urlString);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONN_ESTABLISHMENT_TIMEOUT);
            urlConnection.setReadTimeout(CONN_READ_TIMEOUT);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            is = urlConnection.getInputStream();

            // The body is decoded as UTF-8. Each line gets "\n" appended.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            json = sb.toString();
            is.close();
            urlConnection.disconnect();
        } catch (FileNotFoundException e) {
            // All three handlers only log, using BitmapUtils' class name as the tag.
            Log.e(BitmapUtils.class.getName(), "", e);
        } catch (MalformedURLException e) {
            Log.e(BitmapUtils.class.getName(), "", e);
        } catch (Exception e) {
            Log.e(BitmapUtils.class.getName(), "", e);
        }
        return json;
    }

    public static Geocoding getClosestResultFromCoords(LatLng coordinates) {
        // Builds the latlng query from the raw doubles, for example "latlng=40.5,-3.2". A null
        // coordinates argument throws before any request is made.
        return geocode("https://maps.google.com/maps/api/geocode/json?latlng="+coordinates.latitude+","+coordinates.longitude+"&sensor=false");
    }

    public static Geocoding getClosestResultFromAddress(String address) {
        // String.valueOf turns a null address into the text "null" before encoding. Encoding then
        // turns spaces into "+" and other reserved characters into percent escapes.
        return geocode("https://maps.google.com/maps/api/geocode/json?address="+encodeQueryParam(String.valueOf(address))+"&sensor=false");
    }

    private static String encodeQueryParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this wrap into an unchecked exception is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for null input or when both lookups find nothing. Platform address lines are
     * joined with a trailing space after each; for example, lines "1 Main St" and "Springfield"
     * give "1 Main St Springfield ".
     */
    public static String addressFromGeocoder(LatLng latLng) {
        if(latLng==null) {
            return null;
        }
        String sAddress = null;
        // isPresent() is false on devices without a geocoding backend, and then only the web
        // lookup runs.
        if(Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(CoreApplication.getCoreAppInstance());
            try {
                List<Address> listAddresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                Address address = Iterables.getFirst(listAddresses, null);
                if(address!=null) {
                    // A found address with no lines leaves "" here. That value is non-null, so the
                    // web fallback is skipped.
                    sAddress = "";

                    for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {
                        sAddress = sAddress + address.getAddressLine(index) + " ";
                    }
                }

            } catch (IOException e) {
                Log.e(DataplicityGeocoder.class.getName(), e.toString());
            }
        }
        // Reached when the platform geocoder is absent, threw IOException, or returned no address.
        if(sAddress==null){
            Geocoding geocoding = getClosestResultFromCoords(latLng);
            if(geocoding!=null && geocoding.getResults()!=null) {
                // The first result is the closest address; later ones are broader areas.
                for(GeocodingResult geocodingResult : geocoding.getResults()) {
                    sAddress = geocodingResult.getFormattedAddress();
                    break;
                }
            }
        }
        return sAddress;
    }

    private static Geocoding geocode(String urlString) {
        String response = DataplicityGeocoder.getJSONFromUrl(urlString);

        Gson gson = new Gson();

        // After a failed request the body is "", for which Gson returns null. addressFromGeocoder
        // checks for that null.
        return gson.fromJson(response, Geocoding.class);
    }
}
