/*
 * Builds REST repository entities and jobs with their builders, wraps each one in
 * `RestServerExplorerFileInfo` and checks the flags the explorer reads from it. One test covers
 * item kinds, and rights that follow from the controls attached to an item. The other test maps
 * each `WorkflowState` to a single job-state flag through `assertJob`.
 */
package com.talbetia.explorer.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Space;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.utility.WorkflowState;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * What the explorer offers for a REST item: its kind, its rights from the item's controls and a job's state.
 */
class RestServerExplorerFileInfoTest {

    /**
     * Wraps an item under the name "x" with the remaining three arguments null, so only the item
     * decides the flags.
     */
    private static RestServerExplorerFileInfo info(final RepositoryItem item) {
        return new RestServerExplorerFileInfo("x", item, null, null, null);
    }

    @Test
    void kindComesFromTheItemOrTheGivenType() {
        final Data data = Data.builder("/d.csv", 42).build();
        // A download control is what makes the file readable. There is no edit control, so it is
        // not modifiable.
        data.addControl(KnimeRelations.DOWNLOAD, new Control("http://127.0.0.1/d.csv:data"));
        final RestServerExplorerFileInfo file = info(data);
        assertTrue(file.isFile() && file.exists() && file.isReadable());
        assertFalse(file.isDirectory() || file.isModifiable() || file.isExecutable());
        // The length is the size given to the builder.
        assertEquals(42, file.getLength());

        final Workflow flow = Workflow.builder("/w").report(true, null).build();
        // An edit control makes the workflow modifiable. Without a download control, a workflow is
        // not readable.
        flow.addControl(Relation.EDIT, new Control("http://127.0.0.1/w"));
        final RestServerExplorerFileInfo wf = info(flow);
        assertTrue(wf.isWorkflow() && wf.isReportWorkflow() && wf.isDirectory() && wf.isModifiable());
        assertFalse(wf.isReadable() || wf.isExecutable() || wf.isReservedSystemItem());
        // Executability here comes from the item ID and account given to the builder, not from any
        // control.
        assertTrue(info(Workflow.builder("/h").itemId("*abc", "account:1").build()).isExecutable());

        final RestServerExplorerFileInfo space = info(Space.builder("/Users/a/space").isPrivate(true).build());
        assertTrue(space.isWorkflowGroup() && space.isPrivateSpace() && space.isDirectory());

        // Without an item, the explicit type decides the kind, and `exists()` is false. A
        // component counts as a workflow template and a component template, but not as a metanode
        // template.
        final RestServerExplorerFileInfo component = new RestServerExplorerFileInfo("c", null, null, null, null,
            RepositoryItem.Type.Component, false);
        assertTrue(component.isWorkflowTemplate() && component.isComponentTemplate());
        assertFalse(component.isMetaNodeTemplate() || component.exists() || component.isReservedSystemItem());
        // A workflow group built this way, with no item and the flag false, counts as a reserved
        // system item, while the component above does not.
        assertTrue(new RestServerExplorerFileInfo("g", null, null, null, null, RepositoryItem.Type.WorkflowGroup,
            false).isReservedSystemItem());
    }

    @Test
    void jobStateDecidesWhatTheJobIs() {
        // Several states collapse onto one flag: EXECUTION_FINISHED behaves like EXECUTED, a
        // failed execution counts as configured, cancelled and not-executable count as idle, and
        // DISCARDED sets no flag at all.
        assertJob(WorkflowState.EXECUTED, "executed");
        assertJob(WorkflowState.EXECUTION_FINISHED, "executed");
        assertJob(WorkflowState.EXECUTING, "executing");
        assertJob(WorkflowState.CONFIGURED, "configured");
        assertJob(WorkflowState.EXECUTION_FAILED, "configured");
        assertJob(WorkflowState.IDLE, "idle");
        assertJob(WorkflowState.EXECUTION_CANCELLED, "idle");
        assertJob(WorkflowState.NOT_EXECUTABLE, "idle");
        assertJob(WorkflowState.VANISHED, "vanished");
        assertJob(WorkflowState.DISCARDED, "");
    }

    /**
     * Concatenates the names of all set flags, so the expected string matches only when exactly
     * that one flag is set. Two set flags would give, for example, "executedidle", and none gives
     * "".
     */
    private static void assertJob(final WorkflowState state, final String expected) {
        final WorkflowJob job = WorkflowJob.builder(UUID.randomUUID()).state(state).build();
        final RestServerExplorerFileInfo info = new RestServerExplorerFileInfo("j", null, job, null, null);
        final String actual = (info.isExecuted() ? "executed" : "") + (info.isExecuting() ? "executing" : "")
            + (info.isConfigured() ? "configured" : "") + (info.isIdle() ? "idle" : "")
            + (info.isVanished() ? "vanished" : "");
        // The state name is the failure message, so a failing assertion shows which state broke.
        assertEquals(expected, actual, state.name());
        // Whatever its state, every job is readable, exists, is not a directory, has no node
        // messages and is not outdated.
        assertTrue(info.isWorkflowJob() && info.isReadable() && info.exists());
        assertFalse(info.isDirectory() || info.hasNodeMessages() || info.isOutDated());
    }
}
