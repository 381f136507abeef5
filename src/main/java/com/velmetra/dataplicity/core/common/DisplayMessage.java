/*
 * Contract for objects that return a String name from getName.
 */
package com.velmetra.dataplicity.core.common;

public interface DisplayMessage {
    public String getName();
}
