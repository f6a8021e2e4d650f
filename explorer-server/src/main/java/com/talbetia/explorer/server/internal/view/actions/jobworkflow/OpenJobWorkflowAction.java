package com.talbetia.explorer.server.internal.view.actions.jobworkflow;

import java.util.List;

import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * Opens the workflow of the selected job in the remote workflow editor.
 */
public class OpenJobWorkflowAction extends ExplorerAction {

    private static final String ID = "com.talbetia.explorer.server.OpenJobWorkflow";

    private final JobWorkflowProvider m_jwp;

    /**
     * @param viewer the explorer view
     * @param jwp opens the job's workflow
     */
    public OpenJobWorkflowAction(final ExplorerView viewer, final JobWorkflowProvider jwp) {
        super(viewer, "Open Job");
        m_jwp = jwp;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isEnabled() {
        // Enabled only for exactly one selected job on a server reachable through REST.
        return getSelectedJob() != null;
    }

    @Override
    public void run() {
        RemoteExplorerFileStore job = getSelectedJob();
        // The selection is checked again at run time because it may have changed since isEnabled.
        if (job != null) {
            OpenJobWorkflowUtil.openWorkflow(job, m_jwp, getParentShell());
        }
    }

    /** @return the single selected job of a server with REST, or null */
    RemoteExplorerFileStore getSelectedJob() {
        List<AbstractExplorerFileStore> selection = getAllSelectedFiles();
        if ((selection == null) || (selection.size() != 1)) {
            return null;
        }
        AbstractExplorerFileStore fs = selection.get(0);
        // Non-remote stores and servers without REST give an empty result and count as not a job,
        // so the cast below is reached only for a RemoteExplorerFileStore.
        boolean isJob = OpenJobWorkflowUtil.getFileInfoIfServerSupportsRest(fs).map(i -> i.isWorkflowJob())
            .orElse(false);
        return isJob ? (RemoteExplorerFileStore)fs : null;
    }
}
