/*
 * String constants for RPC exchange: path values that each start with '/', and the payload strings
 * "1" and "0" standing for true and false replies.
 */
package com.velmetra.hydip.wear.shared.common;

/**
 * Constants for RPC messages
 */
public interface RpcMessages {
    String GET_TOKEN_PATH = "/get-token";
    String START_ACTIVITY_PATH = "/start-activity";
    String DATA_ITEM_RECEIVED_PATH = "/data-item-received";

    String PAYLOAD_RESPONSE_TRUE = "1";
    String PAYLOAD_RESPONSE_FALSE = "0";

    /**
     * The four request paths here extend the MESSAGE_REQUEST_DATA prefix by one segment each.
     */
    String MESSAGE_REQUEST_DATA_TOKEN = "/request-data/auth-token";

    String MESSAGE_REQUEST_DATA_USER = "/request-data/user";

    String MESSAGE_REQUEST_DATA_DEV = "/request-data/dev";

    String MESSAGE_REQUEST_DATA_NETWORK_INFO = "/request-data/network-info";

    String MESSAGE_REQUEST_DATA = "/request-data";

    String MESSAGE_REFRESH_REQUIRED = "/refresh-required";
}
