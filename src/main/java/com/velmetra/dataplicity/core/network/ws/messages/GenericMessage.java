package com.velmetra.dataplicity.core.network.ws.messages;

/**
 * Request envelope of the RPC-style calls whose answers come wrapped in GenericResult.
 */
public class GenericMessage extends AbstractMessage {
}
