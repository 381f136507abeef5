package com.velmetra.dataplicity.core.network.ws;

/**
 * The application's handle on the API state (see APIImpl).
 */
public interface API {
}
