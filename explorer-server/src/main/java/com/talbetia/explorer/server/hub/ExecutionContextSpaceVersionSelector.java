/*
 * Builds two read-only combo boxes inside an execution dialog: one listing the execution contexts
 * the Hub offers for a workflow, and one listing the workflow's space versions plus a "no version"
 * entry. Both combos share a single red error label. Problems found while loading or restoring
 * choices are written there, and each write also runs the notification callback so the owner can
 * re-check its errors. The label has to be built through createExecutionContextError before
 * createExecutionContextSelection is called, because populating the combos can already write to
 * it. A schedule listener and the version combo's listener add or clear the "version required"
 * message when scheduling is turned on or off.
 */
package com.talbetia.explorer.server.hub;

import com.talbetia.enterprise.client.rest.HubContent;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.knime.core.util.pathresolve.SpaceVersion;

/**
 * Helper class to manage the creation and interaction of the execution context and space version selection.
 */
public class ExecutionContextSpaceVersionSelector {

    /**
     * Sentinel for "no version". It is always matched by identity (==), never by value. It is
     * sorted to the top of the combo, selected by default, and getSpaceVersion turns it into
     * Optional.empty().
     */
    private static final SpaceVersion EMPTY_SPACE_VERSION = new SpaceVersion(-1, "<no version>", "", "");

    /**
     * Exact text that hasSpaceVersionError compares against. This lets the listeners clear this
     * one message without wiping any other error.
     */
    private static final String ERROR_MSG_SPACE_VERSION = "Creating deployments is only possible for versioned items.\n"
            + "Please select a version or create one first.";

    private ComboViewer m_executionContextUI;

    private Label m_executionContextErrMsg;

    private final HubExplorerFileStore m_workflow;

    private ComboViewer m_spaceVersionUI;

    private boolean m_scheduleEnabled;

    /**
     * Runs after every change of the error text, so the owner can re-evaluate its error state.
     */
    private final Runnable m_notifyErrorChange;

    /**
     * @param workflow the workflow this helper class is used for
     * @param notifyErrorChange the error message change notification
     */
    public ExecutionContextSpaceVersionSelector(final HubExplorerFileStore workflow,
        final Runnable notifyErrorChange) {
        m_workflow = workflow;
        m_notifyErrorChange = notifyErrorChange;
    }

    /**
     * Creates the execution context and the space version selection
     *
     * @param parent the parent of the combo box
     */
    public void createExecutionContextSelection(final Composite parent) {
        Composite executionContextPanel = new Composite(parent, SWT.SINGLE);
        executionContextPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        executionContextPanel.setLayout(new GridLayout(2, false));
        Label executionContextLabel = new Label(executionContextPanel, SWT.NONE);
        executionContextLabel.setText("Execution context");
        String toolTipText = "Select the execution context in which the workflow should be executed.";
        executionContextLabel.setToolTipText(toolTipText);
        Combo executionContextSelection = new Combo(executionContextPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
        executionContextSelection.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        executionContextSelection.setToolTipText(toolTipText);
        m_executionContextUI = new ComboViewer(executionContextSelection);
        m_executionContextUI.setContentProvider(ArrayContentProvider.getInstance());
        // Uses the context's "name" as the label and falls back to its "id" when the name is
        // missing or blank.
        m_executionContextUI.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(final Object element) {
                JsonObject executionContext = (JsonObject)element;
                String label = executionContext.getString("name", "");
                if (label.isBlank()) {
                    label = executionContext.getString("id");
                }
                return label;
            }
        });
        // Puts contexts with a non-blank "description" in category 0 so they are listed before
        // those without one. Within each category, ViewerComparator sorts by label text.
        m_executionContextUI.setComparator(new ViewerComparator() {

            @Override
            public int category(final Object element) {
                return ((JsonObject)element).getString("description", "").isBlank() ? 1 : 0;
            }

        });
        // Runs before the version combo exists, so any error raised here goes only to the error
        // label.
        populateExecutionContextSelection();
        //space version selection
        Label spaceVersionLabel = new Label(executionContextPanel, SWT.NONE);
        spaceVersionLabel.setText("Space version");
        toolTipText = "Select the space version of the workflow that should be executed.";
        spaceVersionLabel.setToolTipText(toolTipText);
        Combo spaceVersionSelection = new Combo(executionContextPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
        spaceVersionSelection.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        spaceVersionSelection.setToolTipText(toolTipText);
        m_spaceVersionUI = new ComboViewer(spaceVersionSelection);
        m_spaceVersionUI.setContentProvider(ArrayContentProvider.getInstance());
        // A blank name is shown as its number instead, e.g. version 7 with an empty name becomes
        // "version: 7".
        m_spaceVersionUI.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(final Object element) {
                if (element == null) {
                    return "<no version>";
                }
                SpaceVersion spaceVersion = (SpaceVersion)element;
                String label = spaceVersion.getName();
                if (StringUtils.isBlank(label)) {
                    label = new StringBuilder("version: ").append(spaceVersion.getVersion()).toString();
                }
                return label;
            }
        });
        // Keeps the no-version sentinel first. The real versions follow, sorted by label.
        m_spaceVersionUI.setComparator(new ViewerComparator() {
            @Override
            public int category(final Object element) {
                return element == EMPTY_SPACE_VERSION ? 0 : 1;
            }
        });
        // Shows the version error only when scheduling is on, the sentinel is selected and no
        // other error is showing, so an existing message is never overwritten. In every other
        // case, the version error is removed if it is the one currently shown.
        m_spaceVersionUI.addSelectionChangedListener(event -> {
            if (m_scheduleEnabled
                && (m_spaceVersionUI.getStructuredSelection().getFirstElement() == EMPTY_SPACE_VERSION)
                && StringUtils.isEmpty(m_executionContextErrMsg.getText())) {
                setExecutionContextErrorMessage(ERROR_MSG_SPACE_VERSION);
            } else if (hasSpaceVersionError()) {
                setExecutionContextErrorMessage("");
            }
        });
        // setSelection here fires the listener above, which reads the error label, so the label
        // must already exist.
        populateSpaceVersionSelection();
    }

    private void populateExecutionContextSelection() {
        HubExplorerFileStore workflow = m_workflow;
        Optional<RepositoryItem> repositoryItem =
            workflow.getRemoteFileSystem().getRepositoryItem(workflow.getFullName());
        // An unresolvable workflow leaves the combo without input. getExecutionContext then
        // returns null, and selectExecutionContext keeps the error shown here.
        if (repositoryItem.isEmpty()) {
            setExecutionContextErrorMessage(
                new StringBuilder("Workflow '").append(workflow.getFullName()).append("' could not be located. ")
                    .append("Please try again.").toString());
            return;
        }
        // Any failure inside fetchExecutionContexts has already set an error message and returns
        // an empty array, leaving the combo without input.
        JsonArray executionContexts = fetchExecutionContexts(repositoryItem.get());
        if (!executionContexts.isEmpty()) {
            m_executionContextUI.setInput(executionContexts);
            JsonObject defaultExecutionContext = findDefaultExecutionContext(executionContexts, workflow);
            // The sentinel is compared by identity, meaning no context was found for the enclosing
            // space. The fallback is the element shown first after sorting, not the first one in
            // the JSON array.
            if (defaultExecutionContext == JsonValue.EMPTY_JSON_OBJECT) {
                defaultExecutionContext = (JsonObject)m_executionContextUI.getElementAt(0);
            }
            m_executionContextUI.setSelection(new StructuredSelection(defaultExecutionContext));
        }
    }

    private void populateSpaceVersionSelection() {
        // The list is copied so the sentinel can be appended without changing the workflow's own
        // list.
        ArrayList<SpaceVersion> versions = new ArrayList<>(m_workflow.getSpaceVersions());
        versions.add(EMPTY_SPACE_VERSION);
        m_spaceVersionUI.setInput(versions);
        m_spaceVersionUI.setSelection(new StructuredSelection(EMPTY_SPACE_VERSION));
    }

    private JsonArray fetchExecutionContexts(final RepositoryItem workflow) {
        // The remote file system is cast to HubContent, so this selector works only with
        // Hub-backed file stores.
        HubContent serverContent = (HubContent)m_workflow.getRemoteFileSystem();
        if (!serverContent.getServerFeatures().supportsExecution()) {
            setExecutionContextErrorMessage(
                new StringBuilder("\"").append(m_workflow.getMountID()).append("\" does not support "
                    + "workflow execution.").toString());
            return JsonValue.EMPTY_JSON_ARRAY;
        }
        JsonArray executionContexts = serverContent.getExecutionContexts(workflow);
        if (executionContexts.isEmpty()) {
            setExecutionContextErrorMessage(new StringBuilder("No execution context available for workflow '")
                .append(workflow.getPath()).append("'.").toString());
            return JsonValue.EMPTY_JSON_ARRAY;
        }
        return executionContexts;
    }

    /**
     * Returns EMPTY_JSON_OBJECT rather than null when no default exists; the caller checks for it
     * by identity.
     */
    private static JsonObject findDefaultExecutionContext(final JsonArray executionContexts,
        final RestServerExplorerFileStore workflow) {
        RestServerExplorerFileStore fileStore = workflow;
        // The do-while loop starts at the parent, so the workflow itself is never tested as a
        // space. The walk stops at the nearest ancestor whose info reports a space, or at null
        // once the root is passed.
        do {
            fileStore = fileStore.getParent();
        } while (fileStore != null && !fileStore.fetchInfo().isSpace());
        if (fileStore == null) {
            return JsonValue.EMPTY_JSON_OBJECT;
        }
        Optional<String> spaceId = fileStore.getRemoteFileSystem()//
            .getRepositoryItem(fileStore.getFullName())//
            .flatMap(RepositoryItem::getItemId);
        if (!spaceId.isPresent()) {
            return JsonValue.EMPTY_JSON_OBJECT;
        }
        // The first context wins whose "defaultForSpaces" list contains the space's item id. For
        // example, a space id "s1" matches a context carrying ["s0","s1"]. Contexts without that
        // array are skipped.
        for (JsonValue context : executionContexts) {
            JsonArray defaultForSpacesArray = context.asJsonObject().getJsonArray("defaultForSpaces");
            if ((defaultForSpacesArray != null)
                && defaultForSpacesArray.stream().anyMatch(s -> spaceId.get().equals(((JsonString)s).getString())))
            {
                return (JsonObject)context;
            }
        }
        return JsonValue.EMPTY_JSON_OBJECT;
    }

    /**
     * Creates the error message label for when no execution context could be found
     *
     * @param parent the parent of the error message
     */
    public void createExecutionContextError(final Composite parent) {
        m_executionContextErrMsg = new Label(parent, SWT.WRAP | SWT.LEFT);
        GridData gridData = new GridData(SWT.NONE, SWT.CENTER, true, false);
        // Spans both columns of the two-column grid so the message sits under the label and the
        // combo together.
        gridData.horizontalSpan = 2;
        m_executionContextErrMsg.setLayoutData(gridData);
        m_executionContextErrMsg.setText("");
        m_executionContextErrMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_executionContextErrMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    }

    private void setExecutionContextErrorMessage(final String executionContextErrMsg) {
        m_executionContextErrMsg.setText(executionContextErrMsg);
        // Re-lays out the parent because the wrapping label's height changes with its text.
        m_executionContextErrMsg.getParent().layout();
        m_notifyErrorChange.run();
    }

    /**
     * @return <code>true</code> if an error message is currently shown
     */
    public boolean hasErrorMessage() {
        // Before the label is created, this reports that no error exists.
        if ((m_executionContextErrMsg == null) || m_executionContextErrMsg.getText().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * @return the selected execution context
     */
    public JsonObject getExecutionContext() {
        // Returns null when the combo has no input or no selection, for example when the workflow
        // could not be located.
        return (JsonObject)m_executionContextUI.getStructuredSelection().getFirstElement();
    }

    /**
     * @return the selected space version
     */
    public Optional<SpaceVersion> getSpaceVersion() {
        SpaceVersion spaceVersion = (SpaceVersion)m_spaceVersionUI.getStructuredSelection().getFirstElement();
        return spaceVersion == EMPTY_SPACE_VERSION ? Optional.empty() : Optional.of(spaceVersion);
    }

    /**
     * Disables the execution context selection
     */
    public void disableEdit() {
        m_executionContextUI.getCombo().setEnabled(false);
    }

    /**
     * Selects the provided execution context
     *
     * @param executionContextId the id of the execution context to select
     */
    public void selectExecutionContext(final String executionContextId) {
        // Input is null when population failed. In that case nothing is selected, and any earlier
        // error stays visible.
        JsonArray executionContexts = (JsonArray)m_executionContextUI.getInput();
        if ((executionContextId != null) && (executionContexts != null)) {
            Optional<JsonValue> executionContextOpt = executionContexts.stream()
                .filter(ctx -> executionContextId.equals(ctx.asJsonObject().getString("id"))).findFirst();
            if (executionContextOpt.isPresent()) {
                m_executionContextUI.setSelection(new StructuredSelection(executionContextOpt.get()));
            } else {
                setExecutionContextErrorMessage(
                    new StringBuilder("Configured execution context (ID: ").append(executionContextId)
                        .append(") is not available anymore.").toString());
            }
        }
    }

    /**
     * Select the provided space version
     *
     * @param version the space version to select
     */
    @SuppressWarnings("unchecked")
    public void selectSpaceVersion(final String version) {
        if (version != null) {
            List<SpaceVersion> versions = (List<SpaceVersion>)m_spaceVersionUI.getInput();
            // Matches on the decimal text of the version number, so "12" selects the version whose
            // number is 12.
            Optional<SpaceVersion> savedVersion = versions.stream()
                .filter(v -> Integer.toString(v.getVersion()).equals(version)).findFirst();
            if (savedVersion.isPresent()) {
                m_spaceVersionUI.setSelection(new StructuredSelection(savedVersion.get()));
            } else {
                setExecutionContextErrorMessage(
                    new StringBuilder("Space version (ID: ").append(version).append(") is not available anymore.")
                        .toString());
            }
        }
    }

    /**
     * Return the listener to be added to the scheduling panel to react on changes in whether to store the created job.
     *
     * @return listener for re-validation
     */
    public Consumer<Boolean> getWithScheduleListener() {
        return withSchedule -> {
            // The identity test against Boolean.TRUE treats a null value as "no schedule".
            m_scheduleEnabled = withSchedule == Boolean.TRUE;
            if (m_scheduleEnabled
                && (m_spaceVersionUI.getStructuredSelection().getFirstElement() == EMPTY_SPACE_VERSION)
                && StringUtils.isEmpty(m_executionContextErrMsg.getText())) {
                setExecutionContextErrorMessage(ERROR_MSG_SPACE_VERSION);
            } else if (hasSpaceVersionError()) {
                setExecutionContextErrorMessage("");
            }
        };
    }

    private boolean hasSpaceVersionError() {
        // StringUtils.equals does not fail on a null label text.
        return StringUtils.equals(ERROR_MSG_SPACE_VERSION, m_executionContextErrMsg.getText());
    }

}
