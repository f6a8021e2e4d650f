// Test of the host example: executing workflows, handling jobs and schedules.
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.text.JTextComponent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.jobactions.SendMailAction;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.CallWorkflowAction;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule.DelayType;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.WorkflowVariable;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.internal.WorkflowHubContentProvider;
import com.talbetia.explorer.server.rest.RestServerExplorerFileInfo;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;
import com.talbetia.host.HostFixture;
import com.talbetia.serverstandin.Repository;

/**
 * A user executes a workflow from the explorer's context menu on a server reached over EJB and over
 * REST, inspects, cancels and saves the job, resets a workflow, and schedules an execution and edits the schedule.
 * The server stand-in runs nothing: a job keeps the state its calls set.
 */
class ExecutionJobTest {

    private static final long WAIT = 20000;

    private static final String EJB = "ejbexec";

    private static final String REST = "restexec";

    private static HostFixture s_host;

    private static ExplorerView s_explorer;

    /** What was selected in the tree, in order. */
    private static final List<AbstractExplorerFileStore> SELECTED = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        s_host = HostFixture.get();
        s_explorer = s_host.explorer();
        s_explorer.getViewer().addSelectionChangedListener(e -> {
            AbstractExplorerFileStore store =
                DragAndDropUtils.getFileStore(((IStructuredSelection)e.getSelection()).getFirstElement());
            if (store != null) {
                SELECTED.add(store);
            }
        });
        upload("/Exec/Flow");
        upload("/Exec/ToReset");
        upload("/Exec/Report", KnimeServerConstants.KNIME_REPORT_FILE);
        // the configuration the server reads from the workflow's configuration nodes: one workflow variable, a list
        JobUi.http(s_host, "PUT", "/Exec/Report:configuration",
            "{\"knime.var.region\":{\"type\":\"string\",\"default\":\"north\"},"
            + "\"tags\":{\"type\":\"array\",\"default\":[]}}", "application/json");
        // and the dialog of its credentials input, which offers the signed-in user
        JobUi.http(s_host, "PUT", "/Exec/Report:configuration-representation", "{\"db\":{\"@class\":\""
            + "org.knime.js.base.node.base.input.credentials.CredentialsNodeRepresentation\","
            + "\"useServerLoginCredentials\":true,\"username\":\"\",\"password\":\"\"}}", "application/json");
    }

    @AfterAll
    static void unmount() {
        ExplorerMountTable.unmount(EJB);
        ExplorerMountTable.unmount(REST);
    }

    /**
     * Mounts the server as the host example does (one mount at a time) and signs in as admin.
     *
     * @param rest whether to reach it over REST (otherwise EJB)
     * @return the provider
     */
    private static ExplorerServerContentProvider mount(final boolean rest) throws Exception {
        String id = rest ? REST : EJB;
        AbstractContentProvider mounted = ExplorerMountTable.getMountedContent().get(id);
        if (mounted != null) {
            return (ExplorerServerContentProvider)mounted;
        }
        ExplorerServerContentProvider provider = (ExplorerServerContentProvider)s_host.mount(id,
            "com.talbetia.explorer.server", s_host.serverAddress()
                + (rest ? ";admin;false;/rest;true;Credentials" : "/tomee/ejb;admin;false;/rest"));
        s_host.answerDialog("Server Login Information", "OK", null, "admin", "admin");
        if (!rest) {
            s_host.answerDialog("Warning \u2013 Update connection method from EJB to REST", "Cancel");
        }
        assertTrue(provider.login(null));
        s_explorer.getViewer().refresh();
        return provider;
    }

    /**
     * "Execute..." on an EJB mount with two mail notifications (an empty address is refused first) loads the
     * workflow as a job, gives it the mail actions, executes it and selects the new job.
     */
    @Test
    void executeOnEjbServer() throws Exception {
        AbstractExplorerFileStore flow = flow(mount(false));
        select(flow);
        List<String> refused = new ArrayList<>();
        CompletableFuture<Void> answered = onShell("Server Execution Options", shell -> {
            find(shell, Text.class).get(0).setText("EjbRun");
            Button notify = button(shell, "Notify upon completion");
            press(notify);
            CompletableFuture<Void> mail = onShell("Edit Email", edit -> {
                Text mails = find(edit, Text.class).get(0);
                mails.setText("");
                refused.add(button(edit, "OK").isEnabled() + " " + labels(edit));
                mails.setText("ops@example.com");
                press(button(edit, "OK"));
            });
            doubleClick(find(notify.getParent(), Table.class).get(0), 0); // the empty row adds an entry
            assertTrue(mail.isDone());
            addMail(notify, "dev@example.com", 1);
            press(button(shell, "OK"));
        });
        runMenu("Execute...");
        answered.get();
        assertTrue(refused.get(0).startsWith("false ") && refused.get(0).contains(
            "Please provide at least one email address."), refused.toString());
        AbstractExplorerFileStore job = selected(flow, "EjbRun");
        RemoteExplorerFileInfo info = (RemoteExplorerFileInfo)job.fetchInfo();
        assertTrue(info.isWorkflowJob() && info.isExecuting(), info.toString());
        List<?> actions = (List<?>)ejbSetting("EjbRun", "actions"); // each entry mails only its own addresses
        assertEquals("[ops@example.com] [dev@example.com]", ((SendMailAction)actions.get(0)).getRecipients() + " "
            + ((SendMailAction)actions.get(1)).getRecipients());
    }

    /** Adds an entry with the given address through the given (empty) row of the table below the checkbox. */
    private static void addMail(final Button notify, final String address, final int row) {
        CompletableFuture<Void> mail = onShell("Edit Email", edit -> {
            find(edit, Text.class).get(0).setText(address);
            press(button(edit, "OK"));
        });
        doubleClick(find(notify.getParent(), Table.class).get(0), row);
        assertTrue(mail.isDone());
    }

    /**
     * With a report workflow whose configuration offers a workflow variable: the user has the report saved on
     * the server and gives the variable another value; the job gets both.
     */
    @Test
    void executeReportWithVariablesOnEjbServer() throws Exception {
        AbstractExplorerFileStore flow = mount(false).getFileStore("/Exec/Report");
        select(flow);
        CompletableFuture<Void> answered = onShell("Server Execution Options", shell -> {
            find(shell, Text.class).get(0).setText("EjbReport");
            press(button(shell, "Save report on server"));
            press(button(shell, "OK"));
        });
        CompletableFuture<Void> edited = regionSouth();
        runMenu("Execute...");
        answered.get();
        edited.get();
        selected(flow, "EjbReport");
        WorkflowVariable region = (WorkflowVariable)((List<?>)ejbSetting("EjbReport", "variables")).get(0);
        assertEquals("region=south", region.getName() + "=" + region.getValue());
        com.talbetia.enterprise.client.api.jobactions.SaveReportAction report =
            (com.talbetia.enterprise.client.api.jobactions.SaveReportAction)((List<?>)ejbSetting("EjbReport",
                "actions")).get(0);
        assertEquals("[PDF]", report.getReportFormats().toString());
    }

    /**
     * Over EJB: a schedule keeps the variable value, the mail notification and the report action it is
     * given; "Show/Edit Schedule..." shows them and the edited schedule keeps them.
     */
    @Test
    void scheduleKeepsItsSettingsOverEjb() throws Exception {
        AbstractExplorerFileStore flow = mount(false).getFileStore("/Exec/Report");
        select(flow);
        CompletableFuture<Void> answered = onShell("Server Execution Options", shell -> {
            find(shell, Text.class).get(0).setText("EjbPlan");
            Button notify = button(shell, "Notify upon completion");
            press(notify);
            CompletableFuture<Void> mail = onShell("Edit Email", edit -> {
                find(edit, Text.class).get(0).setText("ops@example.com");
                press(button(edit, "OK"));
            });
            doubleClick(find(notify.getParent(), Table.class).get(0), 0);
            assertTrue(mail.isDone());
            press(button(shell, "Save report on server"));
            press(button(shell, "Schedule job"));
            press(button(shell, "OK"));
        });
        CompletableFuture<Void> edited = regionSouth();
        runMenu("Execute...");
        answered.get();
        edited.get();
        select(selected(flow, "EjbPlan"));
        CompletableFuture<Void> shown = onShell("Server Execution Options", shell -> {
            Button notify = button(shell, "Notify upon completion");
            assertTrue(notify.getSelection());
            assertEquals("ops@example.com", find(notify.getParent(), Table.class).get(0).getItem(0).getText(0));
            assertTrue(button(shell, "Save report on server").getSelection());
            find(shell, Text.class).get(0).setText("EjbPlanEdited");
            press(button(shell, "OK"));
        });
        runMenu("Show/Edit Schedule...");
        shown.get();
        ExecutionInfo info = ((ServerExplorerFileInfo)selected(flow, "EjbPlanEdited").fetchInfo()).getExecutionInfo();
        assertEquals("region=south", info.getFlowVar().get(0).getName() + "=" + info.getFlowVar().get(0).getValue());
        assertEquals("[SendMailAction, SaveReportAction]", info.getActions().get().stream()
            .map(a -> a.getClass().getSimpleName()).collect(Collectors.toList()).toString());
    }

    /** Answers "Set Workflow Variable Values": the report workflow's variable region gets the value south. */
    private static CompletableFuture<Void> regionSouth() {
        return onShell("Set Workflow Variable Values", shell -> {
            find(shell, Table.class).get(0).setSelection(0);
            CompletableFuture<String> value = s_host.answerDialog("Edit workflow variable region", "OK", "south");
            press(button(shell, "Edit"));
            assertTrue(value.isDone());
            press(button(shell, "OK"));
        });
    }

    /** @return the admin's job with the given name as the server stand-in keeps it */
    private static Repository.Job stored(final String job) {
        return Repository.get().jobs("admin").stream().filter(j -> job.equals(j.m_name)).findFirst().get();
    }

    /** @return a setting that the EJB beans stored for the admin's job with the given name */
    private static Object ejbSetting(final String job, final String key) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stored(job).m_ejb.get(key)))) {
            return in.readObject();
        }
    }

    /**
     * "Execute..." on a REST mount with changed configuration entries, two mail notifications and a call-workflow
     * action creates a job with that configuration in the background, gives it the actions, executes it and selects it.
     */
    @Test
    void executeOnRestServer() throws Exception {
        ExplorerServerContentProvider rest = mount(true);
        AbstractExplorerFileStore flow = rest.getFileStore("/Exec/Report");
        select(flow);
        CompletableFuture<Void> answered = onShell("Server Execution Options", shell -> {
            find(shell, Text.class).get(0).setText("RestRun");
            AtomicReference<JTextComponent> entry = new AtomicReference<>();
            assertTrue(s_host.runUntil(() -> { // the configuration's entry, once fetched from the server
                Arrays.stream(java.awt.Frame.getFrames()).forEach(f -> textWith(f, "north", entry));
                return entry.get() != null;
            }, WAIT), "no configuration entry");
            AtomicReference<JTextComponent> user = new AtomicReference<>();
            AtomicReference<JTextComponent> password = new AtomicReference<>();
            Arrays.stream(java.awt.Frame.getFrames()).forEach(f -> textWith(f, "admin", user));
            Arrays.stream(java.awt.Frame.getFrames()).forEach(f -> textWith(f, "*************", password));
            AtomicReference<JTextComponent> tags = new AtomicReference<>(); // a list with an empty default
            Arrays.stream(java.awt.Frame.getFrames()).forEach(f -> textWith(f, "", tags));
            EventQueue.invokeLater(() -> {
                entry.get().setText("south");
                user.get().setText("bob");
                password.get().setText("secret");
                tags.get().setText("red\ngreen");
            });
            assertTrue(s_host.runUntil(() -> "south".equals(entry.get().getText()), WAIT));
            Button notify = button(shell, "Notify upon completion");
            press(notify);
            addMail(notify, "ops@example.com", 0);
            addMail(notify, "dev@example.com", 1);
            Button call = button(shell, "Call workflows upon completion");
            press(call);
            CompletableFuture<Void> action = onShell("Workflow Action", edit -> {
                Group path = find(edit, Group.class).stream().filter(g -> "Workflow path".equals(g.getText()))
                    .findFirst().get();
                find(path, Text.class).get(0).setText("/Exec/ToReset");
                press(button(edit, "OK"));
            });
            doubleClick(find(call.getParent(), Table.class).get(0), 0); // the empty row adds an action
            assertTrue(action.isDone());
            press(button(shell, "OK"));
        });
        runMenu("Execute...");
        answered.get();
        AbstractExplorerFileStore job = selected(flow, "RestRun");
        RestServerExplorerFileInfo info = ((RestServerExplorerFileStore)job).fetchInfo();
        assertTrue(info.isWorkflowJob() && info.isExecuting(), info.toString());
        CallWorkflowAction action = (CallWorkflowAction)info.getWorkflowJob().getActions().get().stream()
            .filter(CallWorkflowAction.class::isInstance).findFirst().get();
        assertEquals("/Exec/ToReset", action.getLocation());
        Repository.Job stored = stored("RestRun");
        assertTrue(stored.m_rest.contains("\"configuration\":{\"knime.var.region\":\"south\",\"tags\":[\"red\","
            + "\"green\"],\"db\":{\"username\":\"bob\",\"password\":\"secret\"}}"), stored.m_rest);
        assertTrue(stored.m_rest.contains("\"recipients\":[\"ops@example.com\"]")
            && stored.m_rest.contains("\"recipients\":[\"dev@example.com\"]"), stored.m_rest);
    }

    /** Finds the Swing text component with the given text below the component. */
    private static void textWith(final Component c, final String text, final AtomicReference<JTextComponent> found) {
        if ((c instanceof JTextComponent) && text.equals(((JTextComponent)c).getText())) {
            found.set((JTextComponent)c);
        } else if (c instanceof Container) {
            Arrays.stream(((Container)c).getComponents()).forEach(child -> textWith(child, text, found));
        }
    }

    /**
     * On a hub: "Execute..." opens the hub's dialog, which offers the hub's execution contexts and
     * the space versions of the workflow's space; OK executes the workflow as a job, or schedules it, with the chosen
     * context and version, and "Show/Edit Schedule..." shows them chosen again and keeps them.
     */
    @Test
    void executeOnHub() throws Exception {
        JobUi.http(s_host, "GET", "/Users/admin", null, null);
        JobUi.http(s_host, "PUT", "/Users/admin/ExecSpace", null, null);
        upload("/Users/admin/ExecSpace/HubFlow");
        JobUi.http(s_host, "POST", "/Users/admin/ExecSpace:snapshots", "Release 1", "text/plain"); // a space version
        WorkflowHubContentProvider hub = (WorkflowHubContentProvider)s_host.mount("hubexec",
            "com.talbetia.explorer.server.knime_hub", "admin," + s_host.serverAddress() + "/");
        try {
            hub.connectAndWaitForRepository(10000);
            AbstractExplorerFileStore flow = hub.getRootStore().getChild("ExecSpace").getChild("HubFlow");
            String context =
                JobUi.json(s_host, "/Users/admin/ExecSpace/HubFlow:execution-contexts").path(0).path("id").asText();
            select(flow);
            List<String> offered = new ArrayList<>();
            CompletableFuture<Void> answered = onShell("Server Execution Options", shell -> {
                for (Combo combo : find(shell, Combo.class)) {
                    offered.add(combo.getText() + " " + Arrays.toString(combo.getItems()));
                }
                find(shell, Text.class).get(0).setText("HubRun");
                choose(find(shell, Combo.class).get(1), "Release 1");
                press(button(shell, "OK"));
            });
            runMenu("Execute...");
            answered.get();
            assertTrue(offered.get(0).startsWith("Server stand-in "), offered.toString());
            assertEquals("<no version> [<no version>, Release 1]", offered.get(1));
            RestServerExplorerFileStore job = (RestServerExplorerFileStore)selected(flow, "HubRun");
            assertTrue(job.fetchInfo().isExecuting());
            JsonNode stored = JobUi.json(s_host, "/v4/jobs/" + job.fetchInfo().getWorkflowJob().getId());
            assertEquals(context + " 1", stored.path("executionContext").asText() + " " + stored.path("spaceVersion")
                .asText());

            select(flow);
            CompletableFuture<Void> scheduled = onShell("Server Execution Options", shell -> {
                find(shell, Text.class).get(0).setText("HubSchedule");
                press(button(shell, "Schedule job"));
                choose(find(shell, Combo.class).get(1), "Release 1");
                press(button(shell, "OK"));
            });
            runMenu("Execute...");
            scheduled.get();
            select(selected(flow, "HubSchedule"));
            List<String> shown = new ArrayList<>();
            CompletableFuture<Void> edited = onShell("Server Execution Options", shell -> {
                find(shell, Combo.class).stream().limit(2).forEach(c -> shown.add(c.getText()));
                find(shell, Text.class).get(0).setText("HubScheduleEdited");
                press(button(shell, "OK"));
            });
            runMenu("Show/Edit Schedule...");
            edited.get();
            assertEquals("[Server stand-in, Release 1]", shown.toString());
            ScheduledJobInfo info =
                ((RestServerExplorerFileStore)selected(flow, "HubScheduleEdited")).getScheduledJob();
            assertEquals(context + " 1", info.getExecutionContext().get() + " " + info.getSpaceVersion().get());
        } finally {
            ExplorerMountTable.unmount("hubexec");
        }
    }

    /** "Cancel execution" on an executing job cancels it on the server (over REST and over EJB). */
    @Test
    void cancelJob() throws Exception {
        for (boolean rest : new boolean[]{true, false}) {
            AbstractExplorerFileStore job = execute(mount(rest), rest ? "ToCancel" : "EjbToCancel");
            select(job);
            runMenu("Cancel execution");
            assertTrue(s_host.runUntil(() -> {
                job.refresh();
                return !((RemoteExplorerFileInfo)job.fetchInfo()).isExecuting();
            }, WAIT), "rest: " + rest);
            assertTrue(((RemoteExplorerFileInfo)job.fetchInfo()).isWorkflowJob());
        }
    }

    /**
     * The node messages and the error that an executor reported for a job are offered and shown ("Show
     * workflow messages" over REST and EJB, "Show error message" over REST).
     */
    @Test
    void showJobMessages() throws Exception {
        RestServerExplorerFileStore job = (RestServerExplorerFileStore)execute(mount(true), "Reported");
        JobUi.http(s_host, "PUT", "/v4/jobs/" + job.fetchInfo().getWorkflowJob().getId(), "{\"state\":"
            + "\"EXECUTION_FAILED\",\"nodeMessages\":[{\"node\":\"Reader 1\",\"messageType\":\"ERROR\","
            + "\"message\":\"No such file\"}],\"@error\":{\"@message\":\"Reader 1 failed\"}}", "application/json");
        for (boolean rest : new boolean[]{true, false}) {
            AbstractExplorerFileStore reported = selected(flow(mount(rest)), "Reported");
            assertTrue(s_host.runUntil(() -> {
                reported.refresh();
                return ((RemoteExplorerFileInfo)reported.fetchInfo()).hasNodeMessages();
            }, WAIT), "rest: " + rest);
            select(reported);
            List<String> shown = new ArrayList<>();
            CompletableFuture<Void> messages = onShell("Workflow Messages", shell -> {
                find(shell, org.eclipse.swt.widgets.List.class).forEach(l -> shown.addAll(Arrays.asList(l.getItems())));
                press(button(shell, "OK"));
            });
            runMenu("Show workflow messages");
            messages.get();
            assertTrue(shown.toString().contains("Reader 1") && shown.toString().contains("No such file"),
                "rest: " + rest + " " + shown);
        }
        select(job);
        AtomicBoolean open = new AtomicBoolean(true);
        s_host.display().timerExec(500, new Runnable() { // the native message box takes no SWT events: Return
            @Override
            public void run() {
                if (open.get()) {
                    for (int type : new int[]{SWT.KeyDown, SWT.KeyUp}) {
                        Event key = new Event();
                        key.type = type;
                        key.character = SWT.CR;
                        key.keyCode = SWT.CR;
                        s_host.display().post(key);
                    }
                    s_host.display().timerExec(500, this);
                }
            }
        });
        runMenu("Show error message");
        open.set(false);
    }

    /** "Save As Workflow" saves a job under the chosen name in the chosen group and selects it. */
    @Test
    void saveJobAsWorkflow() throws Exception {
        AbstractExplorerFileStore job = execute(mount(true), "ToSave");
        select(job);
        CompletableFuture<String> answered = s_host.answerDialog("Target workflow group selection", "OK", "Saved");
        runMenu("Save As Workflow");
        answered.get();
        AbstractExplorerFileStore saved = selected(job.getParent().getParent(), "Saved");
        assertEquals("/Exec/Saved", saved.getFullName());
        assertTrue(saved.fetchInfo().isWorkflow());
    }

    /**
     * "Open Job" on a REST job, and "Open > as new Job on KNIME Hub" on a hub workflow (after the execution
     * context is chosen), have the host open the job's workflow as the server describes the job.
     */
    @Test
    void openJobWorkflow() throws Exception {
        AbstractExplorerFileStore job = execute(mount(true), "ToOpen");
        select(job);
        List<String> shown = new ArrayList<>();
        CompletableFuture<Void> opened = onShell("Editor - Flow", shell -> {
            shown.add(labels(shell));
            shell.close();
        });
        runMenu("Open Job");
        assertTrue(s_host.runUntil(opened::isDone, WAIT), "no editor opened");
        opened.get();
        assertTrue(shown.get(0).startsWith("knime://" + REST + "/Exec/Flow?exec=")
            && shown.get(0).contains("\nJob ToOpen of the workflow /Exec/Flow"), shown.get(0));
        JobUi.http(s_host, "GET", "/Users/admin", null, null);
        JobUi.http(s_host, "PUT", "/Users/admin/OpenSpace", null, null);
        upload("/Users/admin/OpenSpace/HubFlow");
        JobUi.http(s_host, "POST", "/Users/admin/OpenSpace:snapshots", "First version", "text/plain");
        WorkflowHubContentProvider hub = (WorkflowHubContentProvider)s_host.mount("hubopen",
            "com.talbetia.explorer.server.knime_hub", "admin," + s_host.serverAddress() + "/");
        try {
            hub.connectAndWaitForRepository(10000);
            select(hub.getRootStore().getChild("OpenSpace").getChild("HubFlow"));
            CompletableFuture<Void> chosen = onShell("Select Execution Context", shell -> {
                choose(find(shell, Combo.class).get(1), "First version");
                press(button(shell, "OK"));
            });
            CompletableFuture<Void> hubOpened = onShell("Editor - HubFlow", shell -> {
                shown.add(labels(shell));
                shell.close();
            });
            JobUi.runMenu(s_explorer, "Open", "as new Job on KNIME Hub");
            assertTrue(s_host.runUntil(hubOpened::isDone, WAIT), "no editor opened");
            chosen.get();
            hubOpened.get();
            assertTrue(shown.get(1).startsWith("knime://hubopen/Users/admin/OpenSpace/HubFlow?exec=")
                && shown.get(1).contains(" of the workflow /Users/admin/OpenSpace/HubFlow"), shown.get(1));
            List<String> asked = new ArrayList<>();
            JobUi.json(s_host, "/v4/jobs").forEach(j -> asked.add(j.path("workflow").asText() + " "
                + j.path("executionContext").asText() + " " + j.path("spaceVersion").asText()));
            String context =
                JobUi.json(s_host, "/Users/admin/OpenSpace/HubFlow:execution-contexts").path(0).path("id").asText();
            assertTrue(asked.contains("/Users/admin/OpenSpace/HubFlow " + context + " 1"), asked.toString());
        } finally {
            ExplorerMountTable.unmount("hubopen");
        }
    }

    /** "Reset workflow" overwrites the stored workflow with its reset job and removes that job. */
    @Test
    void resetWorkflow() throws Exception {
        ExplorerServerContentProvider rest = mount(true);
        RestServerContent content = (RestServerContent)rest.getRemoteFileSystem();
        AbstractExplorerFileStore flow = rest.getFileStore("/Exec/ToReset");
        select(flow);
        ZonedDateTime before = content.getRepositoryItem("/Exec/ToReset").get().getLastUploadedOn().get();
        runMenu("Reset workflow");
        assertTrue(s_host.runUntil(() -> content.getRepositoryItem("/Exec/ToReset").get().getLastUploadedOn().get()
            .isAfter(before), WAIT), "not overwritten");
        assertTrue(s_host.runUntil(() -> {
            flow.refresh();
            return childNames(flow).length == 0;
        }, WAIT), Arrays.toString(childNames(flow)));
    }

    /** "Execute..." with "Schedule job" and a repetition every 2 hours creates that schedule on the server. */
    @Test
    void scheduleExecution() throws Exception {
        AbstractExplorerFileStore sched = schedule(mount(true), "Every2h");
        assertTrue(((RemoteExplorerFileInfo)sched.fetchInfo()).isScheduledFlow());
        ScheduledJobInfo info = ((RestServerExplorerFileStore)sched).getScheduledJob();
        assertEquals("Every2h", info.getTargetName());
        assertEquals(2L, info.getSchedule().getDelay());
        assertEquals(DelayType.HOURS, info.getSchedule().getDelayType());
    }

    /**
     * The date rules the dialog shows while the user edits: the next execution of a one-off schedule is its
     * start, of a repeating one the first repetition from now on; a schedule that ends before it starts has none;
     * a time frame added to a repetition leaves its first execution as it is.
     */
    @Test
    void scheduleDateRules() throws Exception {
        AbstractExplorerFileStore flow = mount(true).getFileStore("/Exec/Flow");
        select(flow);
        List<String> shown = new ArrayList<>();
        AtomicReference<ZonedDateTime> before = new AtomicReference<>();
        LocalDate today = LocalDate.now();
        CompletableFuture<Void> checked = onShell("Server Execution Options", shell -> {
            press(button(shell, "Schedule job"));
            List<DateTime> dates = find(button(shell, "Schedule job").getParent(), DateTime.class);
            set(dates.get(0), dates.get(1), today.plusDays(1), 10); // once, tomorrow at 10:00
            shown.add(labels(shell));
            before.set(ZonedDateTime.now());
            press(button(shell, "Repeat execution")); // every hour from yesterday 10:30 on: next at hh:30
            set(dates.get(0), dates.get(1), today.minusDays(1), 10);
            dates.get(1).setMinutes(30);
            dates.get(1).notifyListeners(SWT.Selection, new Event());
            shown.add(labels(shell));
            Button withEnd = find(dates.get(0).getParent(), Button.class).stream()
                .filter(b -> ((b.getStyle() & SWT.CHECK) != 0) && b.getText().isEmpty()).findFirst().get();
            press(withEnd);
            set(dates.get(2), dates.get(3), today.minusDays(2), 10); // ends before it starts
            shown.add(labels(shell));
            Button addTimeFrame = button(shell, "+"); // another time frame keeps the first execution at 10:30
            assertTrue(addTimeFrame.isEnabled());
            addTimeFrame.notifyListeners(SWT.MouseUp, new Event());
            assertEquals(List.of(10, 30), List.of(dates.get(1).getHours(), dates.get(1).getMinutes()));
            press(button(shell, "Cancel"));
        });
        runMenu("Execute...");
        checked.get();
        DateTimeFormatter format = new DateTimeFormatterBuilder().appendText(ChronoField.DAY_OF_WEEK, TextStyle.SHORT)
            .appendLiteral(' ').append(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)).toFormatter();
        ZonedDateTime tomorrow = today.plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault());
        assertTrue(shown.get(0).contains("Next execution at " + tomorrow.format(format)), shown.get(0));
        assertTrue(shown.get(1).contains("Next execution at " + nextHalfHour(before.get()).format(format))
            || shown.get(1).contains("Next execution at " + nextHalfHour(ZonedDateTime.now()).format(format)),
            shown.get(1));
        assertTrue(shown.get(2).contains("No next execution"), shown.get(2));
    }

    private static ZonedDateTime nextHalfHour(final ZonedDateTime now) {
        ZonedDateTime next = now.withMinute(30).withSecond(0).withNano(0);
        return next.isBefore(now) ? next.plusHours(1) : next;
    }

    private static void set(final DateTime day, final DateTime time, final LocalDate date, final int hour) {
        day.setDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        day.notifyListeners(SWT.Selection, new Event());
        time.setHours(hour);
        time.setMinutes(0);
        time.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * "Show/Edit Schedule..." shows a schedule in the execute dialog; OK stores the edited schedule, which
     * "Delete..." then deletes.
     */
    @Test
    void showAndEditSchedule() throws Exception {
        editSchedule(true);
    }

    /** Over EJB: the edited schedule replaces the old one (created anew, the old one deleted). */
    @Test
    void showAndEditScheduleOverEjb() throws Exception {
        editSchedule(false);
    }

    private static void editSchedule(final boolean rest) throws Exception {
        String name = rest ? "RestToEdit" : "EjbToEdit";
        AbstractExplorerFileStore sched = schedule(mount(rest), name);
        assertTrue(((RemoteExplorerFileInfo)sched.fetchInfo()).isScheduledFlow());
        select(sched);
        CompletableFuture<Void> edited = onShell("Server Execution Options", shell -> {
            Text text = find(shell, Text.class).get(0);
            assertEquals(name, text.getText());
            assertTrue(button(shell, "Schedule job").getSelection());
            assertTrue(button(shell, "Repeat execution").getSelection());
            text.setText(name + "Edited");
            press(button(shell, "OK"));
        });
        runMenu("Show/Edit Schedule...");
        edited.get();
        AbstractExplorerFileStore flow = sched.getParent();
        assertTrue(s_host.runUntil(() -> {
            flow.refresh();
            List<String> children = Arrays.asList(childNames(flow));
            return children.contains(name + "Edited") && !children.contains(name);
        }, WAIT), Arrays.toString(childNames(flow)));

        select(selected(flow, name + "Edited")); // "Delete..." deletes the schedule
        CompletableFuture<String> deleted = s_host.answerDialog("Confirm Deletion", "OK");
        runMenu("Delete...");
        deleted.get();
        assertTrue(s_host.runUntil(() -> {
            flow.refresh();
            return !Arrays.asList(childNames(flow)).contains(name + "Edited");
        }, WAIT), Arrays.toString(childNames(flow)));
    }

    /**
     * @return the workflow the tests execute (over EJB and REST alike)
     */
    private static AbstractExplorerFileStore flow(final ExplorerServerContentProvider provider) {
        return provider.getFileStore("/Exec/Flow");
    }

    /** Schedules the workflow to run every 2 hours; returns the schedule once it is selected. */
    private static AbstractExplorerFileStore schedule(final ExplorerServerContentProvider provider,
        final String name) throws Exception {
        AbstractExplorerFileStore flow = flow(provider);
        select(flow);
        CompletableFuture<Void> answered = onShell("Server Execution Options", shell -> {
            find(shell, Text.class).get(0).setText(name);
            press(button(shell, "Schedule job"));
            press(button(shell, "Repeat execution"));
            Button every = button(shell, "Repeat every ");
            every.setSelection(true);
            every.notifyListeners(SWT.Selection, new Event());
            Spinner interval = find(every.getParent(), Spinner.class).get(0);
            interval.setSelection(2);
            interval.notifyListeners(SWT.Selection, new Event());
            Combo unit = find(every.getParent(), Combo.class).get(0);
            unit.setText("hours");
            unit.notifyListeners(SWT.Selection, new Event());
            press(button(shell, "OK"));
        });
        runMenu("Execute...");
        answered.get();
        return selected(flow, name);
    }

    /** Executes the workflow from the context menu; returns the new job once it is selected. */
    private static AbstractExplorerFileStore execute(final ExplorerServerContentProvider provider,
        final String name) throws Exception {
        AbstractExplorerFileStore flow = flow(provider);
        select(flow);
        CompletableFuture<String> answered = s_host.answerDialog("Server Execution Options", "OK", name);
        runMenu("Execute...");
        answered.get();
        return selected(flow, name);
    }

    // helpers: what the user does

    private static void select(final AbstractExplorerFileStore store) {
        s_explorer.getViewer().refresh();
        Object element = ContentDelegator.getTreeObjectFor(store);
        assertNotNull(element, store + " in " + ExplorerMountTable.getAllMountIDs());
        s_explorer.getViewer().setSelection(new StructuredSelection(element), true);
        assertEquals(element, s_explorer.getViewer().getStructuredSelection().getFirstElement());
    }

    /**
     * @return the child with the given name once it was selected in the tree, or else once it is shown there (the tree
     *         selects a new item only if it already shows it when the action asks for that)
     */
    private static AbstractExplorerFileStore selected(final AbstractExplorerFileStore parent, final String name) {
        AtomicReference<AbstractExplorerFileStore> selected = new AtomicReference<>();
        assertTrue(s_host.runUntil(() -> {
            SELECTED.stream().filter(s -> s.getName().equals(name) && parent.equals(s.getParent())).findFirst()
                .ifPresent(selected::set);
            if (selected.get() == null) {
                parent.refresh();
                Arrays.stream(childStores(parent)).filter(s -> s.getName().equals(name)).findFirst()
                    .ifPresent(selected::set);
            }
            return selected.get() != null;
        }, WAIT), "Selected: " + SELECTED + "; children of " + parent + ": " + Arrays.toString(childNames(parent)));
        return selected.get();
    }

    private static AbstractExplorerFileStore[] childStores(final AbstractExplorerFileStore store) {
        try {
            return store.childStores(0, null);
        } catch (CoreException e) {
            return new AbstractExplorerFileStore[0];
        }
    }

    private static String[] childNames(final AbstractExplorerFileStore store) {
        try {
            return store.childNames(0, null);
        } catch (CoreException e) {
            return new String[]{e.getMessage()};
        }
    }

    /** Opens the tree's context menu and chooses the entry with the given label. */
    private static void runMenu(final String label) {
        Menu menu = s_explorer.getViewer().getTree().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        List<String> labels = new ArrayList<>();
        MenuItem chosen = null;
        for (MenuItem item : menu.getItems()) {
            String text = item.getText().replace("&", "").split("\t")[0];
            labels.add(text);
            if (label.equals(text)) {
                chosen = item;
            }
        }
        menu.notifyListeners(SWT.Hide, new Event());
        assertNotNull(chosen, "No \"" + label + "\" in " + labels);
        assertTrue(chosen.isEnabled(), "\"" + label + "\" is disabled");
        chosen.notifyListeners(SWT.Selection, new Event());
    }

    /** Handles the next shell with the given title from the event loop (within 30 s). */
    private static CompletableFuture<Void> onShell(final String title, final Consumer<Shell> handler) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Display display = s_host.display();
        long end = System.currentTimeMillis() + 30000;
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
                        try {
                            handler.accept(shell);
                            done.complete(null);
                        } catch (RuntimeException | AssertionError e) {
                            done.completeExceptionally(e);
                            shell.close();
                        }
                        return;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    done.completeExceptionally(new IllegalStateException("No shell \"" + title + "\""));
                } else {
                    display.timerExec(100, this);
                }
            }
        });
        return done;
    }

    private static <T extends Control> List<T> find(final Control root, final Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (Control c : ((Composite)root).getChildren()) {
                found.addAll(find(c, type));
            }
        }
        return found;
    }

    private static String labels(final Shell shell) {
        StringBuilder texts = new StringBuilder();
        find(shell, Label.class).forEach(l -> texts.append(l.getText()).append('\n'));
        return texts.toString();
    }

    /** Double-clicks a row of a table. */
    private static void doubleClick(final Table table, final int row) {
        table.setSelection(row);
        Event e = new Event();
        e.item = table.getItem(row);
        table.notifyListeners(SWT.DefaultSelection, e);
    }

    private static Button button(final Shell shell, final String label) {
        return find(shell, Button.class).stream().filter(b -> label.equals(b.getText().replace("&", ""))).findFirst()
            .orElseThrow(() -> new AssertionError("No button \"" + label + "\" in " + shell.getText()));
    }

    /** Chooses an entry of a combo box, as a user does. */
    private static void choose(final Combo combo, final String entry) {
        combo.setText(entry);
        combo.notifyListeners(SWT.Selection, new Event());
    }

    private static void press(final Button button) {
        assertTrue(button.isEnabled(), "\"" + button.getText() + "\" is disabled");
        if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Another client uploads a workflow with the given further files (over REST, as admin). */
    private static void upload(final String path, final String... files) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            out.putNextEntry(new ZipEntry(name + "/workflow.knime"));
            out.write("<config key=\"workflow.knime\"/>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            for (String file : files) {
                out.putNextEntry(new ZipEntry(name + "/" + file));
                out.closeEntry();
            }
        }
        JobUi.send(s_host, "PUT", path + ":data", zip.toByteArray(), KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW);
    }
}
