/*
 * Extends the remote execute dialog so a Hub workflow is submitted with a chosen execution context
 * and an optional space version. The choice widgets and their error label live in an
 * ExecutionContextSpaceVersionSelector, whose error callback toggles the OK button. The dialog
 * adds the selector's error to its own error check and forwards edit locking, schedule toggling
 * and restoring of saved jobs to it. When OK is pressed, the current choices are copied into
 * fields so they can still be read after the dialog closes.
 */
package com.talbetia.explorer.server.hub;

import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.explorer.server.internal.dialogs.execution.RemoteExecuteDialog;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.Optional;
import java.util.UUID;

import javax.json.JsonObject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.util.pathresolve.SpaceVersion;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

/**
 * Specialized execute dialog that allows to set a specific execution context to submit the workflow to.
 *
 * The execution context try to be pre-selected based on the selected space.
 *
 */
public class HubExecuteDialog extends RemoteExecuteDialog {

    /**
     * The callback passed in is toggleOKButton, so every change to the selector's error text
     * re-evaluates whether OK is enabled.
     */
    private final ExecutionContextSpaceVersionSelector m_executionContextSpaceVersionSelector;

    /** The execution context this file should be executed in */
    private JsonObject m_executionContext;

    /** The space version this file should be executed with */
    private Optional<SpaceVersion> m_spaceVersion = Optional.empty();

    /**
     * Constructor
     *
     * @param parentShell the parent shell
     * @param workflow the workflow this dialog should be used for
     */
    public HubExecuteDialog(final Shell parentShell, final RemoteExplorerFileStore workflow) {
        super(parentShell, workflow);
        m_executionContextSpaceVersionSelector =
            new ExecutionContextSpaceVersionSelector((HubExplorerFileStore)workflow, this::toggleOKButton);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasErrors() {
        if (m_executionContextSpaceVersionSelector.hasErrorMessage() || super.hasErrors()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void okPressed() {
        // The values are read before super.okPressed() closes the dialog, because after that the
        // combos are no longer available.
        m_executionContext = m_executionContextSpaceVersionSelector.getExecutionContext();
        m_spaceVersion = m_executionContextSpaceVersionSelector.getSpaceVersion();
        super.okPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void disableEdit() {
        m_executionContextSpaceVersionSelector.disableEdit();
        super.disableEdit();
    }

    /**
     * @return the selected execution context
     */
    public JsonObject getExecutionContext() {
        // Stays null until OK has been pressed, and also stays null if nothing was selected then.
        return m_executionContext;
    }

    /**
     * @return the selected space version
     */
    public Optional<SpaceVersion> getSpaceVersion() {
        return m_spaceVersion;
    }

    @Override
    protected void createErrorHeaders(final Composite header) {
        // This label must exist before createDefaultExecutionSettings fills the combos, since
        // filling them can already set an error.
        m_executionContextSpaceVersionSelector.createExecutionContextError(header);
        super.createErrorHeaders(header);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Control control = super.createDialogArea(parent);
        // m_schedulePanel is built by the superclass, so the listener can only be attached after
        // super.createDialogArea has run.
        m_schedulePanel.addWithScheduleListener(m_executionContextSpaceVersionSelector.getWithScheduleListener());
        return control;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadSchedule(final RestServerExplorerFileStore scheduledJob) {
        try {
            ScheduledJobInfo execInfo = scheduledJob.getScheduledJob();
            // The UUID is turned into text to match the contexts' "id" strings. A job without a
            // context yields null, which leaves the current selection unchanged.
            String executionContext = execInfo.getExecutionContext()//
                .map(UUID::toString)//
                .orElse(null);
            m_executionContextSpaceVersionSelector.selectExecutionContext(executionContext);
            m_executionContextSpaceVersionSelector.selectSpaceVersion(execInfo.getSpaceVersion().orElse(null));
            super.loadSchedule(scheduledJob);
        } catch (CoreException e) {
            // A file store that is not a scheduled job is reported as an invalid argument, keeping
            // the original exception as the cause.
            throw new IllegalArgumentException(new StringBuilder("The given file store is not a scheduled job: ")
                .append(scheduledJob).toString(), e);
        }
    }

    @Override
    protected void createDefaultExecutionSettings(final boolean isLegacyServer, final Composite optionPanel) {
        // Adds the context and version combos to the option panel ahead of the superclass's own
        // settings.
        m_executionContextSpaceVersionSelector.createExecutionContextSelection(optionPanel);
        super.createDefaultExecutionSettings(isLegacyServer, optionPanel);
    }

}
