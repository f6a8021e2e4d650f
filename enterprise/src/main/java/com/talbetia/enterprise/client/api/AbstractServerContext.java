package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.servercontrolbean.ServerControllerTestBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.openejb.ServerContext;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Cookie;

/** A connection of one user to one server and the remote beans it offers. */
public abstract class AbstractServerContext implements IServerContext {

    /** Timeout in milliseconds for establishing a connection to the server. */
    public static final int CONNECT_TIMEOUT = 5000;

    /**
     * Returns the context for the given server and user. There is one context per server address and user, so a
     * context returned earlier (and possibly logged in) is handed out again.
     *
     * @param serverUrl complete address of the server's EJB endpoint
     * @param user the user name
     * @return the context, not yet logged in if it is new
     * @throws Exception if the address or the user is invalid
     */
    public static AbstractServerContext createServerContext(final String serverUrl, final String user)
        throws Exception {
        // ServerContext.getServerContext must return this class or a subclass, since its result is
        // returned here unchanged. A context handed out again keeps its login state, so callers
        // check isLoggedIn before calling login.
        return ServerContext.getServerContext(serverUrl, user);
    }

    /**
     * @param t a throwable
     * @return the innermost cause of the throwable that has a message, the throwable itself if there is none
     */
    protected static Throwable getCauseThrowable(final Throwable t) {
        // The throwable itself is the answer when no cause in the chain has a message.
        Throwable result = t;
        Throwable cause = t;
        // The second test stops at a throwable that names itself as its cause, which would
        // otherwise loop forever. A null t throws NullPointerException here. Example: A("load
        // failed") caused by B(null) caused by C("timeout") gives C, and A caused only by B(null)
        // gives A.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
            // Later causes overwrite earlier ones, so the deepest cause with a message wins, not
            // the first one found.
            if (cause.getMessage() != null) {
                result = cause;
            }
        }
        return result;
    }

    /**
     * @return <code>true</code> if the user is logged in to the server
     */
    public abstract boolean isLoggedIn();

    /**
     * Logs in to the server.
     *
     * @param password the user's password
     * @param cancelFlag set to <code>true</code> to abandon the login
     * @throws Exception if the login fails
     */
    public abstract void login(String password, AtomicBoolean cancelFlag) throws Exception;

    /** Logs out from the server. */
    public abstract void logout();

    /**
     * @return the mount ID the server suggests, may be <code>null</code>
     */
    public abstract String getDefaultMountPointID();

    /**
     * Checks that the server's endpoint can be reached.
     *
     * @throws IOException if it cannot be reached
     */
    public abstract void checkConnection() throws IOException;

    /** @return the version checker bean */
    public abstract VersionCheckerBeanRemote getVersionCheckerBean();

    /** @return the repository bean */
    public abstract Server2RepositoryBeanRemote getRemoteRepository();

    /** @return the workflow download bean */
    public abstract WorkflowDownloadBeanRemote getWorkflowDownloadBean();

    /** @return the workflow upload bean */
    public abstract Server2WorkflowUploadBeanRemote getWorkflowUploadBean();

    /** @return the file download bean */
    public abstract FileDownloadBeanRemote getFileDownloadBean();

    /** @return the file upload bean */
    public abstract FileUploadBeanRemote getFileUploadBean();

    /** @return the executor bean */
    public abstract ExecutorBeanRemote getExecutorBean();

    /** @return the scheduler bean */
    public abstract SchedulerBeanRemote getSchedulerBean();

    /** @return the job pool bean */
    public abstract WorkflowPoolManagerBeanRemote getWorkflowPoolBean();

    /** @return the permissions bean */
    public abstract ServerPermissionsRemote getPermissionsBean();

    /** @return the recycle bin bean */
    public abstract TrashBeanRemote getTrashBean();

    /** @return the snapshot bean */
    public abstract VersioningBeanRemote getVersioningBean();

    /** @return the server controller test bean */
    public abstract ServerControllerTestBeanRemote getServerControllerTestBeanRemote();

    /** @return the server's address */
    public abstract String getServerAddress();

    /** @return the user name */
    public abstract String getUser();

    /** @return <code>true</code> if the user is an administrator on the server */
    public abstract boolean isAdmin();

    /** @return the server's host name */
    public abstract String getHost();

    /** @return the server's port */
    public abstract int getPort();

    /**
     * @return a token for the server's REST interface, empty if the server has none
     * @throws IOException if the token cannot be obtained
     */
    public abstract Optional<String> createJWT() throws IOException;

    /**
     * @return a session cookie for the server's REST interface, empty if there is none
     * @throws IOException if the session cannot be opened
     */
    public abstract Optional<Cookie> getSessionCookie() throws IOException;
}
