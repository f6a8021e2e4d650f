// The host example: stand-in for the host's remote workflow editor (it provides the workflows of jobs); not the host's
// code.
package com.talbetia.host;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.knime.core.ui.node.workflow.RemoteWorkflowContext;
import org.knime.core.ui.node.workflow.WorkflowManagerUI;
import org.knime.core.util.Version;

import com.talbetia.explorer.server.internal.view.actions.jobworkflow.JobWorkflowProvider;

/**
 * Provides the workflow of a job as the server describes it (GET {@code <rest>/jobs/<id>}): its name and the path of
 * the workflow it was loaded from. The host page shows it in a window of its own when it is opened.
 */
public final class HostJobWorkflowProvider implements JobWorkflowProvider {

    @Override
    public WorkflowManagerUI getWorkflowForJob(final UUID jobID, final RemoteWorkflowContext ctx,
        final Version serverVersion) throws Exception {
        HttpURLConnection c =
            (HttpURLConnection)URI.create(ctx.getRestAddress() + "/jobs/" + jobID).toURL().openConnection();
        ctx.getAuthenticator().authorizeClient(c);
        c.setRequestProperty("Accept", "application/json");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("The server answers " + c.getResponseCode() + " for the job " + jobID);
        }
        try (InputStream in = c.getInputStream(); JsonReader reader = Json.createReader(in)) {
            JsonObject job = reader.readObject();
            return new JobWorkflow(job.getString("name", jobID.toString()), job.getString("workflow", ""));
        }
    }

    /** The workflow of a job, named as the server names it. */
    static final class JobWorkflow implements WorkflowManagerUI {

        private final String m_jobName;

        private final String m_workflow;

        JobWorkflow(final String jobName, final String workflow) {
            m_jobName = jobName;
            m_workflow = workflow;
        }

        @Override
        public boolean hasCredentials() {
            // This is always false, while the host's workflows report whether they hold
            // credentials.
            return false;
        }

        @Override
        public String toString() {
            return "Job " + m_jobName + " of the workflow " + m_workflow;
        }
    }
}
