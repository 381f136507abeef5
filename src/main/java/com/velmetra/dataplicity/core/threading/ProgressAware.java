/*
 * Receives a loading on/off flag together with a funcName string.
 */
package com.velmetra.dataplicity.core.threading;

public interface ProgressAware {
    void setLoading(boolean loading, String funcName);
}
