/*
 * Abstract callback whose single method receives a boolean image-load result.
 */
package com.velmetra.dataplicity.core.common;

public abstract class ImageLoadCallback {

    public abstract void onImageLoaded(boolean result);
}
