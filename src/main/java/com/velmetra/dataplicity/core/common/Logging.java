/*
 * Global switches for log categories; only API call logging starts enabled.
 */
package com.velmetra.dataplicity.core.common;

public class Logging {
    public static boolean LOG_BACKEND_LOGIC = false;
    public static boolean LOG_VIEW_ACTIONS = false;
    public static boolean LOG_API_CALLS = true;
}
