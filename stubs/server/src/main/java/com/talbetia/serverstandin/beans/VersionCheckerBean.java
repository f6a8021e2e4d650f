// Stand-in for the workflow server: its version and welcome bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.GoodbyeRequest;
import com.talbetia.enterprise.client.api.IWelcomeResponse;
import com.talbetia.enterprise.client.api.MountPointRequest;
import com.talbetia.enterprise.client.api.MountPointResponse;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.VersionCheckerBeanRemote;
import com.talbetia.enterprise.client.api.WelcomeRequest;
import com.talbetia.enterprise.client.api.WelcomeResponse;

import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.knime.core.util.Version;

/** Greets clients, tells the version, the features and where the REST interface is. */
@Stateless
@Remote(VersionCheckerBeanRemote.class)
public class VersionCheckerBean extends BeanSupport implements VersionCheckerBeanRemote {

    /** The version the stand-in reports. */
    public static final String VERSION = "4.16.0";

    /** The path of the REST interface. */
    public static final String REST_PATH = "/rest";

    /** The report formats (their file extensions) the stand-in names; it produces no reports. */
    static final String[] REPORT_FORMATS = {"html", "pdf"};

    @Override
    public IWelcomeResponse welcomeLicenseCheck(final WelcomeRequest request) {
        if (!supportsVersion(request.getClientVersion())) {
            return new WelcomeResponse(false, "Client version " + request.getClientVersion() + " is not supported.");
        }
        return new WelcomeResponse(true, "Welcome " + user() + " to the server stand-in " + VERSION + ".");
    }

    @Override
    public boolean supportsVersion(final String clientVersion) {
        try {
            return (clientVersion != null) && new Version(clientVersion).isSameOrNewer(new Version("1.0.0"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public ServerFeatures getServerFeatures() {
        return new ServerFeatures(new Version(VERSION), true, REPORT_FORMATS);
    }

    @Override
    public void goodBye(final GoodbyeRequest request) {
        // sessions hold nothing to release
    }

    @Override
    public MountPointResponse getDefaultMountPointID(final MountPointRequest request) {
        return new MountPointResponse("server-standin");
    }

    @Override
    public String getRESTPath() {
        return REST_PATH;
    }
}
