/*
 * Opens the workflow of a job running on a server in a workflow editor. The entry point is
 * openWorkflow: it gets the job ID from the store's native file store and finds the mounted server
 * content provider. It then checks the server version against a fixed range and builds a
 * RemoteWorkflowContext, using either the REST authenticator or a cached JSON Web Token. The job's
 * workflow manager is fetched through the JobWorkflowProvider under a busy cursor, or reused if
 * one is already registered for the same URI. Before the editor opens, the user may be offered to
 * turn off the job's on-failure email actions. The static token cache is shared across all calls
 * for the lifetime of the class.
 */
package com.talbetia.explorer.server.internal.view.actions.jobworkflow;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction;
import com.talbetia.enterprise.server.rest.providers.json.GenericJSONSerializer;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.knime.core.node.NodeLogger;
import org.knime.core.ui.node.workflow.RemoteWorkflowContext;
import org.knime.core.ui.node.workflow.WorkflowManagerUI;
import org.knime.core.ui.node.workflow.lazy.LazyWorkflowManagerUI;
import org.knime.core.util.Version;
import org.knime.core.util.auth.SimpleTokenAuthenticator;
import org.knime.workbench.editor2.WorkflowManagerURIInput;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.ui.navigator.ProjectWorkflowMap;
import org.osgi.framework.FrameworkUtil;

/**
 * Util class for opening remote workflow editor of job workflow
 */
final class OpenJobWorkflowUtil {
    /**
     * Logger for this class.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(OpenJobWorkflowUtil.class);

    /**
     * Caches tokens by the key "user@restURI", filled only by getJWT. A token that could not be
     * created is not kept, so the next call tries to create it again.
     */
    private static Map<String, String> JSON_WEB_TOKENS = new HashMap<>();

    /** Map server-rest-URLs to their versions. */
    private static Map<String, Version> SERVER_VERSIONS = new HashMap<>();

    /**
     * The minimum version of the server that is supported for remote job editing.
     */
    private static Version MINIMUM_SERVER_VERSION = KnimeServerConstants.VERSION_49;

    /**
     * The maximum version of the server (exclusive) that is supported for remote job editing.
     */
    private static Version MAXIMUM_SERVER_VERSION = new Version(6, 0, 0);

    /**
     * Client version sent with every RemoteWorkflowContext so the server can tell which client is
     * editing the job.
     */
    private static final Version CLIENT_VERSION;

    static {
        // Get the version of the bundle containing this class
        final org.osgi.framework.Version v = FrameworkUtil.getBundle(OpenJobWorkflowUtil.class).getVersion();
        // Only major, minor and micro are copied, so a bundle version such as 4.3.1.qualifier
        // becomes 4.3.1 and the qualifier is dropped.
        CLIENT_VERSION = new Version(v.getMajor(), v.getMinor(), v.getMicro());
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private OpenJobWorkflowUtil() {
    }

    /**
     * Check whether server supports REST and return file info if REST is supported
     *
     * @param fs the file store
     * @return the file info for that store
     */
    static Optional<RemoteExplorerFileInfo> getFileInfoIfServerSupportsRest(final AbstractExplorerFileStore fs) {
        // Stores that are not remote never support REST here and give an empty result without
        // fetching any info.
        if (fs instanceof RemoteExplorerFileStore) {
            final RemoteExplorerFileStore sefs = (RemoteExplorerFileStore)fs;
            // Because && binds tighter than ||, this reads as (server store that reports REST
            // support) or (any REST store). A REST store is accepted without looking at server
            // features.
            if (sefs instanceof ServerExplorerFileStore
                && ((ServerExplorerFileStore)sefs).getServerFeatures().supportsREST()
                || sefs instanceof RestServerExplorerFileStore) {
                // The cast relies on a remote store's fetchInfo returning a
                // RemoteExplorerFileInfo.
                return Optional.of((RemoteExplorerFileInfo)fs.fetchInfo());
            }
            return Optional.empty();
        } else {
            return Optional.empty();
        }
    }

    /**
     * The order matters: version check, then context, then fetching the workflow, then the email
     * check, then the editor. An incompatible version or a failed fetch ends the call early, after
     * a dialog has already been shown.
     */
    static void openWorkflow(final RemoteExplorerFileStore fs, final JobWorkflowProvider jwp,
        final Shell parentShell) {
        final IFileStore nativeFilestore = fs.getNativeFilestore();

        // The native store must be either an in-memory remote workflow or a REST store that is a
        // workflow job. This is checked only when assertions are enabled, but the job ID lookup
        // below depends on it.
        assert nativeFilestore instanceof KnimeRemoteWorkflowInMem
            || (nativeFilestore instanceof RestServerExplorerFileStore
                && ((RestServerExplorerFileStore)nativeFilestore).fetchInfo().isWorkflowJob());

        // An in-memory workflow carries the job ID inside its execution ID, while a REST store
        // exposes it directly.
        final UUID jobID = nativeFilestore instanceof KnimeRemoteWorkflowInMem
            ? ((KnimeRemoteWorkflowInMem)nativeFilestore).getExecID().getJobID()
            : ((RestServerExplorerFileStore)nativeFilestore).getJobID();

        // The mount ID of the store selects the content provider. A provider of any other type
        // would fail on the cast below.
        final AbstractContentProvider contentProvider =
            ExplorerMountTable.getMountedContent().get(fs.getMountID());
        assert contentProvider instanceof ExplorerServerContentProvider;
        final ExplorerServerContentProvider explorerServerContentProvider =
            (ExplorerServerContentProvider)contentProvider;
        // Without a versioned REST address no context can be built, so the else branch only
        // reports the error.
        final Optional<URI> uri = explorerServerContentProvider.getRESTAddressWithVersion();
        if (uri.isPresent()) {
            // check server version
            final Version serverVersion = getCheckAndCacheServerVersion(explorerServerContentProvider, parentShell);
            // Null means the version was outside the supported range and the error dialog has
            // already been shown.
            if (serverVersion == null) {
                return;
            }
            final RemoteFileSystem remoteSystem = explorerServerContentProvider.getRemoteFileSystem();
            final RemoteWorkflowContext context;
            // REST content already holds an authenticator, which is reused. Otherwise a token from
            // getJWT is wrapped, and that token may be null if creating it failed.
            if (remoteSystem instanceof RestServerContent) {
                context = new RemoteWorkflowContext(uri.get(), fs.getFullName(),
                    ((RestServerContent)remoteSystem).getAuthenticator(), fs.getMountID(), fs.toURI(), CLIENT_VERSION,
                    serverVersion);
            } else {
                final String jwt = getJWT(explorerServerContentProvider, uri.get());
                context =
                    new RemoteWorkflowContext(uri.get(), fs.getFullName(), new SimpleTokenAuthenticator(jwt),
                        fs.getMountID(), fs.toURI(), CLIENT_VERSION, serverVersion);
            }
            // Null is returned on every failure path, each of which has already logged the error
            // or shown a dialog.
            final WorkflowManagerUI wfm = getWorkflow(jobID, fs, context, jwp, parentShell);

            // Emails and editor are handled only once a workflow manager exists, so a failed open
            // never changes the job.
            if (wfm != null) {
                checkAndModifyEMailSendActions(fs, parentShell);
                openEditor(wfm, fs);
            }
        } else {
            MessageDialog.openError(parentShell, "Open Error", "KNIME server doesn't provide a REST interface.");
            LOGGER.error("KNIME server doesn't provide a REST interface.");
        }
    }

    /**
     * Get and check KNIME server version.
     *
     * @return the version of the KNIME server, or null if it is not compatible.
     *
     * @param contentProvider
     * @param parentShell
     */
    private static Version getCheckAndCacheServerVersion(final ExplorerServerContentProvider contentProvider,
        final Shell parentShell) {
        // Missing server information is raised as an unchecked exception rather than shown in a
        // dialog, so it reaches the caller of openWorkflow.
        final ServerInformation serverInfo = contentProvider.getServerInformation();
        if (serverInfo == null) {
            throw new RuntimeException(
                "An error occurred while trying to determine version of server. No server information available.");
        }
        final Version serverVersion = serverInfo.getVersion();

        // check version
        if (!isWithinVersionRange(serverVersion, MINIMUM_SERVER_VERSION, MAXIMUM_SERVER_VERSION)) {
            // Builds a message that names the actual version and the allowed range, minimum
            // inclusive and maximum exclusive.
            final StringBuilder b = new StringBuilder();
            b.append("Job cannot be opened because of an incompatible server version ");
            b.append(serverVersion);
            b.append(".\n\n");
            b.append("Server version is expected to be at least ");
            b.append(MINIMUM_SERVER_VERSION);
            b.append(" but smaller than ");
            b.append(MAXIMUM_SERVER_VERSION);
            b.append(".\n");
            // If the server is at least the minimum, the range check can only have failed because
            // the server is at or above the maximum, so the client must be updated. For example,
            // 6.1.0 leads to the Analytics Platform hint, while a version below the minimum leads
            // to the server hint.
            b.append(serverVersion.isSameOrNewer(MINIMUM_SERVER_VERSION) ? "Please update your Analytics Platform."
                : "The server should be updated.");
            MessageDialog.openError(parentShell, "Server version not compatible", b.toString());
            return null;
        }
        return serverVersion;
    }

    /**
     * Checks that the version lies within the half-open range [minIncl, maxExcl). compareTo < 1
     * means minIncl <= serverVersion. For example, 5.2.0 passes against a maximum of 6.0.0, while
     * 6.0.0 itself fails because its compareTo is 0, not below 0.
     */
    private static boolean isWithinVersionRange(final Version serverVersion, final Version minIncl,
        final Version maxExcl) {
        // minIncl <= serverVersion
        if ((minIncl.compareTo(serverVersion)) < 1
            // && serverVersion < maxExcl
            && serverVersion.compareTo(maxExcl) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a token only on the first request for a user and address pair; later calls get the
     * cached value.
     */
    private static String getJWT(final ExplorerServerContentProvider contentProvider, final URI uri) {
        // HashMap.computeIfAbsent stores nothing when the function returns null. An empty Optional
        // or a CoreException therefore leaves no entry, and this method returns null.
        return JSON_WEB_TOKENS.computeIfAbsent(contentProvider.getUser() + "@" + uri.toString(), k -> {
            try {
                return contentProvider.getRemoteFileSystem().createJWT().orElse(null);
            } catch (final CoreException e1) {
                LOGGER.warn(
                    "JSON Web Token could not be created for server " + contentProvider.getMountID(), e1);
                return null;
            }
        });
    }

    private static WebClient createWebClient(final String address) {
        final WebClient client =
            WebClient.create(address, Arrays.asList(new MasonDeserializer(), new GenericJSONSerializer()));
        client.acceptEncoding("gzip");
        final ClientConfiguration config = WebClient.getConfig(client);
        final GZIPInInterceptor gzipInInterceptor = new GZIPInInterceptor();
        config.getInInterceptors().add(gzipInInterceptor);
        config.getInFaultInterceptors().add(gzipInInterceptor);
        return client;
    }

    /**
     * Reuses a workflow manager already registered in ProjectWorkflowMap for this store's URI, so
     * the same job is not fetched twice. A new manager is registered before its contents are
     * loaded.
     */
    private static WorkflowManagerUI getWorkflow(final UUID jobID, final RemoteExplorerFileStore fs,
        final RemoteWorkflowContext workflowContext, final JobWorkflowProvider jwp,
        final Shell parentShell) {
        try {
            WorkflowManagerUI wfm = ProjectWorkflowMap.getWorkflowUI(fs.toURI());
            if (wfm != null) {
                return wfm;
            }
            // The overload below catches the provider's exceptions itself and returns null, having
            // shown its own error dialog.
            wfm = openWorkflow(jobID, workflowContext, jwp, parentShell);
            // null if opening the job failed
            if (wfm == null) {
                return null;
            }
            // Remember workflow manager for given URI
            ProjectWorkflowMap.putWorkflowUI(fs.toURI(), wfm);
            // load the workflow contents
            if (wfm instanceof LazyWorkflowManagerUI) {
                ((LazyWorkflowManagerUI)wfm).load().get();
            }
            // Runs after a lazy manager's load().get() has finished waiting for the contents.
            // Credentials cannot be used remotely, so the user is only warned and opening
            // continues.
            if (wfm.hasCredentials()) {
                MessageDialog.openWarning(parentShell, "No credentials available",
                    "The workflow has credentials stored. However, they are not available in the remote workflow editor.");
            }
            return wfm;
        } catch (final InvocationTargetException e) {
            // Thrown by busyCursorWhile when the runnable fails outside the provider call.
            LOGGER.error("Open job task threw exception: " + e.getMessage(), e);
            return null;
        } catch (final InterruptedException e) {
            // Interruption is treated as a cancel by the user, so it is logged at info level and
            // no dialog is shown.
            LOGGER.info("Opening of job " + fs.getFullName() + " was canceled", e);
            return null;
        } catch (final Exception e) {
            // Any other failure, including one from loading the contents, is both logged and
            // shown. The method then falls through to return null.
            LOGGER.error(e.getMessage(), e);
            MessageDialog.openError(parentShell, "Open Error", e.getMessage());
        }
        return null;
    }

    /**
     * Runs the provider call under a busy cursor. The result leaves the anonymous runnable through
     * an AtomicReference because the runnable cannot assign a local variable. It stays null if the
     * provider throws.
     */
    private static WorkflowManagerUI openWorkflow(final UUID jobID, final RemoteWorkflowContext workflowContext,
        final JobWorkflowProvider jwp, final Shell parentShell) throws InvocationTargetException, InterruptedException {
        final AtomicReference<WorkflowManagerUI> res = new AtomicReference<WorkflowManagerUI>(null);
        PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {

            @Override
            public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                monitor.beginTask("Waiting for the server to open the job", 100);
                try {
                    // The server version is passed explicitly as well as inside the context.
                    res.set(jwp.getWorkflowForJob(jobID, workflowContext, workflowContext.getServerVersion()));
                } catch (final Exception e) {
                    final String message = "Problem opening job. " + e.getMessage();
                    // The runnable may run off the UI thread, and SWT dialogs must be opened on
                    // the display thread, so syncExec is used and waits for the dialog to close.
                    Display.getDefault().syncExec(() -> {
                        MessageDialog.openError(parentShell, "Loading Error", message);
                    });

                    LOGGER.error(message, e);
                }
            }
        });
        return res.get();
    }

    /**
     * Check for any SendMailAction with {@code #isOnFailure()} that is run every time the job is executed in open saved
     * to server state. This would result in each recipient getting one email each and every time the job is executed.
     * If this is possible, ask the user for permission to disable this feature.
     *
     * @param fs
     * @param parentShell
     */
    private static void checkAndModifyEMailSendActions(final RemoteExplorerFileStore fs, final Shell parentShell) {
        // Only REST stores expose the job's actions. For other stores no check or change happens.
        if (fs instanceof RestServerExplorerFileStore) {
            RestServerExplorerFileStore restFS = (RestServerExplorerFileStore)fs;
            // Fetches the current job description from the server, and its actions are rewritten
            // from it below.
            final WorkflowJob workflowJob = restFS.fetchInfo().getWorkflowJob();
            // A job without actions gives null here and is left untouched.
            Collection<Action> actions = workflowJob.getActions().orElse(null);
            if (actions != null) {
                boolean hasSendEMailOnFailure = actions.stream().anyMatch(OpenJobWorkflowUtil::isSendMailActionOnFailure);
                if (hasSendEMailOnFailure) {
                    // Default button index 0 is Yes, matching the check of the result below.
                    MessageDialog dialog = new MessageDialog(parentShell,
                            "Disable emails on failure for this job?", null, "Do you want to disable emails on failure for this job?",
                            MessageDialog.QUESTION, 0,
                            new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}) {
                        @Override
                        protected Control createMessageArea(final Composite composite) {
                            final Control control = super.createMessageArea(composite);

                            // Derives a bold copy of the message label's font to set the question
                            // apart from the explanation added below.
                            final FontDescriptor boldDescriptor = FontDescriptor.createFrom(messageLabel.getFont())
                                .setStyle(SWT.BOLD);
                            final Font boldFont = boldDescriptor.createFont(messageLabel.getDisplay());
                            messageLabel.setFont(boldFont);

                            return control;
                        }

                        @Override
                        protected Control createCustomArea(final Composite parent) {
                            // Uses the same style as the message label so the explanation wraps
                            // like it.
                            Label desc = new Label(parent, getMessageLabelStyle());
                            desc.setText("This job is configured to send emails on failure. "
                                + "This will cause one email per recipient every time the execution of nodes is "
                                + "triggered manually, until the workflow is fully executed.\n\n"
                                + "To prevent this permanently for this job disable emails on failure "
                                + "\u2013 if configured emails on success will be sent nevertheless.");
                            // A width hint of 300 dialog units gives the label a fixed wrapping
                            // width instead of one long line.
                            GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
                                .hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT).applyTo(desc);
                            return parent;
                        }

                    };

                    // open returns the index of the pressed button. Only Yes (0) changes the job;
                    // No or closing the dialog leaves it as it is.
                    boolean modifyActions = dialog.open() == 0;
                    if (modifyActions) {
                        // Keeps the order and every other action, and replaces only on-failure
                        // send-mail actions with a copy that has onFailure set to false. For
                        // example, [mail on failure, other] becomes [mail with onFailure false,
                        // other].
                        List<Action> modifiedActions = actions.stream().map(a -> {
                            if (isSendMailActionOnFailure(a)) {
                                return SendMailAction.builder((SendMailAction)a).onFailure(false).build();
                            } else {
                                return a;
                            }
                        }).collect(Collectors.toList());

                        // Copies the job with the new action list, and updateJob sends it to the
                        // server so the change outlasts this editor session.
                        WorkflowJob updatedJob = WorkflowJob.builder(workflowJob).setActions(modifiedActions).build();
                        restFS.getRemoteFileSystem().updateJob(updatedJob);
                    }
                }
            }
        }
    }

    /**
     * @param a the action to check
     * @return whether the action is a SendMailAction that sends emails on failure
     */
    private static boolean isSendMailActionOnFailure(final Action a) {
        // instanceof is false for null, so a null action counts as not sending mail.
        return a instanceof SendMailAction && ((SendMailAction)a).isOnFailure();
    }

    /**
     * Open a new editor for the given file store. The editor is connected to the given WFM.
     *
     * @param wfm The workflow manager to be used for the editor.
     * @param fileStore The file store
     * @return true if editor is successfully opened, false otherwise
     */
    private static boolean openEditor(final WorkflowManagerUI wfm, final RemoteExplorerFileStore fileStore) {
        // Looks up the editor registered for the name "workflow.knime". The input carries the
        // given manager, so the editor uses it instead of loading from the URI. A
        // PartInitException is logged and gives false, which the caller ignores.
        final IEditorDescriptor editorDescriptor;
        try {
            editorDescriptor = IDE.getEditorDescriptor("workflow.knime");
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .openEditor(new WorkflowManagerURIInput(wfm, fileStore.toURI()), editorDescriptor.getId());
            return true;
        } catch (final PartInitException ex) {
            LOGGER.warn("Cannot open editor for " + fileStore + ": " + ex.getMessage(), ex);
        }
        return false;
    }

}
