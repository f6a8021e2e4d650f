package com.talbetia.explorer.server.internal.view.actions.jobworkflow;

import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Shows the workflow of the selected job (on a server reached over EJB or REST) in the remote workflow editor.
 */
public class ViewJobWorkflowAction extends OpenJobWorkflowAction {

    private static final String ID = "com.talbetia.explorer.server.ViewJobWorkflow";

    /**
     * @param viewer the explorer view
     * @param jwp opens the job's workflow
     */
    public ViewJobWorkflowAction(final ExplorerView viewer, final JobWorkflowProvider jwp) {
        // Opening the job's workflow is left to the parent action and the provider; this class
        // only sets its own label and ID.
        super(viewer, jwp);
        setText("Show Job Workflow");
    }

    @Override
    public String getId() {
        return ID;
    }
}
