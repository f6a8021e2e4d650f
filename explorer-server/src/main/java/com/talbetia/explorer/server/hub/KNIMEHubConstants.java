package com.talbetia.explorer.server.hub;

/**
 * Addresses of the public hub.
 */
public final class KNIMEHubConstants {

    /** The address of the hub's API (REST) server, without a trailing slash. */
    public static final String SERVER_ADDRESS = "https://api.hub.example";

    /** The address of the hub's web pages, without a trailing slash. */
    public static final String HUB_ADDRESS = "https://hub.example";

    /**
     * Private, so no instance can be created outside this class; only the static fields are used.
     */
    private KNIMEHubConstants() {
        // constants only
    }
}
