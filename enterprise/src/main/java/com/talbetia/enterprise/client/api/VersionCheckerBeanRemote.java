package com.talbetia.enterprise.client.api;

/** Remote bean the client greets first: versions, features, licence check, default mount ID and REST path. */
public interface VersionCheckerBeanRemote {

    /**
     * @param request the client's version and features
     * @return whether the client may work with the server, and the server's message
     */
    IWelcomeResponse welcomeLicenseCheck(WelcomeRequest request);

    /**
     * @param clientVersion the client's version, e.g. "4.7.2"
     * @return whether the server works with this client version
     */
    boolean supportsVersion(String clientVersion);

    /** @return the server's version */
    String getVersion();

    /** @return what the server supports */
    ServerFeatures getServerFeatures();

    /**
     * Ends the client's session.
     *
     * @param request the client leaving
     */
    void goodBye(GoodbyeRequest request);

    /**
     * @param request the asking client
     * @return the mount ID the server suggests
     */
    MountPointResponse getDefaultMountPointID(MountPointRequest request);

    /** @return the path of the server's REST interface, e.g. "/rest" */
    String getRESTPath();
}
