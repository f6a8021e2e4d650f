/*
 * Shows a remote workflow's configuration in a Swing panel embedded in an SWT composite, so a user
 * can edit the values before a job runs. The constructor first shows a loading message. A
 * background job then fetches the configuration and its representation from the server and passes
 * them to createDialog, which builds the widgets on the AWT event thread. Keys whose
 * representation can be deserialized become node dialog panels, and the other keys become
 * ConfigurationEntry widgets that all write into one shared JsonObjectBuilder. getConfiguration
 * gathers only changed values, and loadConfiguration may be called before or after the job
 * finishes.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.ArrayConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.BooleanConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.ConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.MultipleSelectionConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.NumberConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.ObjectConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.RawJsonConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.SingleSelectionConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.StringConfigurationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.configuration.ZonedDateTimeConfigurationEntry;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobFunction;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.dialog.DialogNodePanel;
import org.knime.core.node.dialog.DialogNodeRepresentation;
import org.knime.core.node.dialog.DialogNodeValue;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.node.workflow.NodeContext.ContextObjectSupplier;
import org.knime.core.ui.node.workflow.RemoteWorkflowContext;
import org.knime.core.util.Version;
import org.knime.js.base.node.base.input.credentials.CredentialsNodeValue;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

/**
 * Bridges SWT and Swing: SWT owns the composite and its lifecycle, while every widget inside lives
 * in an AWT frame and is built or changed through EventQueue.invokeLater.
 */
@SuppressWarnings("restriction")
public class WorkflowConfigurationComposite extends Composite implements SelectionListener {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(WorkflowConfigurationComposite.class);

	/**
	 * JSON keys read from the configuration and representation objects. An object that holds
	 * DEFAULT is treated as a leaf value by addRepresentationValue and createParsedJsonEntry.
	 */
	private static final String ITEMS = "items";
	private static final String LABEL = "label";
	private static final String TYPE = "type";
	private static final String DEFAULT = "default";
	private static final String PASSWORD = "password";

	/**
	 * Left inset in pixels for top-level rows and the reset-all button; each nesting level of an
	 * object entry adds 20 to it.
	 */
	private static final int DEFAULT_INDENT_SIDE = 3;

	/**
	 * Representation flag that makes createAdvancedDialog prefill login fields with the current
	 * server user through replaceDefaultLogin.
	 */
	private static final String USE_SERVER_CREDENTIALS = "useServerLoginCredentials";

	/**
	 * Each panel's node value, captured right after the panel is created. The reset-all button
	 * reloads these values, and getConfiguration compares against them to skip unchanged panels.
	 */
	private final Map<String, DialogNodeValue> m_defaultRepresentationValues = new HashMap<>();

	/**
	 * Node dialog panels by configuration key. Any key present here is skipped by
	 * createPrimitiveDialog, so a key is never shown twice.
	 */
	private final Map<String, DialogNodePanel<DialogNodeValue>> m_representations = new HashMap<>();

	/**
	 * Holds only top-level entries (isNewEntry true); nested children are attached to their
	 * ObjectConfigurationEntry instead.
	 */
	private final Map<String, ConfigurationEntry> m_configurations = new ConcurrentHashMap<>();

	/**
	 * Shared output builder: every top-level ConfigurationEntry receives it, and getConfiguration
	 * adds representation values to it before building.
	 */
	private final JsonObjectBuilder m_builder = Json.createObjectBuilder();

	private JButton m_resetAll;

	/**
	 * Container of the advanced and primitive panels; it stays null until the fetch job's dialog
	 * is built, which loseFocus and setEnabled check for.
	 */
	private JPanel m_configDialog;

	private final Dialog m_dialog;

	private JScrollPane m_scrollPane;

	private final RemoteExplorerFileStore m_workflow;

	/**
	 * Non-null once addNodeContext has pushed a context, which tells removeNodeContext that there
	 * is something to undo.
	 */
	private ContextObjectSupplier m_ctxObjSupplier;

	private final Frame m_frame;

	private final Job m_createJob;

	/**
	 * Set by the job's done listener, which fires on completion or cancellation. updateValues
	 * queues its work after createDialog's runnable, so the widgets exist before values load.
	 */
	private boolean m_initialized = false;

	/**
	 * Values waiting to be applied; the empty default makes the done listener skip updateValues.
	 */
	private JsonObject m_configToLoad = Json.createObjectBuilder().build();

	/**
	 * Credential keys loaded through updateValues; getConfiguration sends these even when the
	 * panel value equals its default.
	 */
	private final Set<String> m_modifiedCredentials = new HashSet<>();

	/**
	 * Set from setEnabled and read on the AWT event thread in createDialog, so widgets built after
	 * a disable request also start disabled.
	 */
	private final AtomicBoolean m_disableComponents = new AtomicBoolean();

	/**
	 * Representation keys marked noDisplay; they appear in neither panel and so never reach
	 * getConfiguration.
	 */
	private final Set<String> m_hiddenEntries = new HashSet<>();

	/**
	 * Order matters here: the frame must exist before createLoadMessage queues its runnable, and
	 * that runnable creates m_scrollPane before the job's createDialog runnable reads it.
	 */
	public WorkflowConfigurationComposite(final Composite parent, final int style, final Dialog dialog,
			final RemoteExplorerFileStore workflow) {
		// SWT.EMBEDDED is required for SWT_AWT.new_Frame to host an AWT frame inside this
		// composite.
		super(parent, style | SWT.EMBEDDED);
		m_dialog = dialog;
		m_workflow = workflow;
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Throws if the composite is disposed or if it is called off the SWT UI thread, so the
		// constructor must run on that thread.
		checkWidget();
		m_frame = SWT_AWT.new_Frame(this);
		createLoadMessage();
		// The server fetch runs in this Eclipse job, off the UI thread, so the dialog stays
		// responsive while waiting.
		m_createJob = Job.create("Create configuration panel",
				(IJobFunction)monitor -> init(monitor, workflow));
		m_createJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				// done also runs after cancellation, so the composite is marked initialized even
				// when no dialog was built.
				m_initialized = true;
				if (!m_configToLoad.isEmpty()) {
					updateValues(m_configToLoad);
				}
			}
		});
		m_createJob.schedule();
	}

	/**
	 * Fills the embedded frame with a root pane holding a scroll pane and a busy label;
	 * createDialog later swaps the label for the real content of the same panel.
	 */
	private void createLoadMessage() {
		EventQueue.invokeLater(() -> {
			final RootPaneContainer container = addRootPaneContainer(m_frame);
			final JPanel panel = new JPanel(new GridBagLayout());
			m_scrollPane = new JScrollPane(panel);
			m_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			final JLabel label = new JLabel("Fetching workflow configuration from the server...");
			label.setIcon(new ImageIcon(SharedImages.Busy.getUrl()));
			panel.add(label, new GridBagConstraints());
			container.getRootPane().getContentPane().add(m_scrollPane);
		});
	}


	/**
	 * Progress has four units but only three are reported (one after the configuration, two after
	 * the representation). Each failure path leaves the JSON it did not fetch empty and sets
	 * error. If the configuration arrives but the representation fails, the error is shown and the
	 * configuration entries are still built.
	 */
	private IStatus init(final IProgressMonitor monitor, final RemoteExplorerFileStore workflow) {
		monitor.beginTask("Fetching workflow configuration from server", 4);
		JsonObject configuration = Json.createObjectBuilder().build();
		JsonObject representation = Json.createObjectBuilder().build();
		String error = "";
		// Only the REST file store can fetch configurations. Other stores, and servers without the
		// feature, get an explanatory message instead.
		if ((workflow instanceof RestServerExplorerFileStore)) {
			if (((RestServerExplorerFileStore) workflow).getServerFeatures().supportsWorkflowConfiguration()) {
				try {
					configuration = ((RestServerExplorerFileStore) workflow).getWorkflowConfiguration();
					monitor.worked(1);
					representation = ((RestServerExplorerFileStore) workflow).getWorkflowConfigurationRepresentation();
				} catch (final CoreException e) {
					// The timeout may be the status exception itself or the cause wrapped inside
					// it, so both are checked.
					if (e.getStatus().getException() instanceof SocketTimeoutException
							|| e.getStatus().getException().getCause() instanceof SocketTimeoutException) {
						error = "Fetching the workflow's configuration settings from KNIME Server took too long."
								+ "Saving the workflow with the current version of KNIME Analytics Platform may resolve this issue.";
					} else {
						error = new StringBuilder("Could not retrieve the configuration settings of the workflow.\n")
								.append(e.getMessage()).toString();
					}
				}
			} else {
				final Version version = ((RestServerExplorerFileStore) workflow).getRemoteFileSystem().getAuthenticator()
						.getServerInformation().getVersion();
				error = new StringBuilder("This feature requires KNIME Server ")
						.append(KnimeServerConstants.VERSION_410)
						.append(" or higher. Current version is ").append(version).append(" ").toString();
			}
		} else {
			error = "The feature requires that REST is used!";
		}
		monitor.worked(2);

		// Cancellation is checked only after the fetch, so a cancelled job still waits for the
		// server but then leaves the loading message in place.
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		monitor.setTaskName("Creating dialog");
		createDialog(configuration, representation, error);

		return Status.OK_STATUS;
	}


	/**
	 * Runs on the AWT thread and replaces the loading label. createAdvancedDialog must run before
	 * createPrimitiveDialog, because it fills m_representations and m_hiddenEntries, which the
	 * primitive dialog uses to skip keys.
	 */
	private void createDialog(JsonObject configuration, JsonObject representation, String error) {
		EventQueue.invokeLater(() -> {
			final JPanel panel = (JPanel) m_scrollPane.getViewport().getView();
			panel.removeAll();
			panel.repaint();
			addMessageLabel(panel,
					getMessage(representation.isEmpty() && configuration.isEmpty(), error));
			// When both JSON objects are empty, only the message is shown, with no reset button
			// and no m_configDialog.
			if (!configuration.isEmpty() || !representation.isEmpty()) {
				addResetAllButton(panel);
				m_configDialog = new JPanel(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE,
						1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0);
				panel.add(m_configDialog, c);
				c.gridx = 0;
				c.gridy = 0;
				m_configDialog.add(createAdvancedDialog(representation), c);
				c.gridy++;
				m_configDialog.add(createPrimitiveDialog(configuration), c);
				c.gridy++;
				addSeparator(m_configDialog, c);
				// Applies a disable request that arrived while the widgets did not exist yet.
				if (m_disableComponents.get()) {
					disableComponents(m_configDialog.getComponents());
				}
			}
			final KeyAdapter awtKeyListener = new KeyAdapter() {
				@Override
				public void keyReleased(final KeyEvent ke) {
					// nothing to do here
				}

				@Override
				public void keyPressed(final KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
						// The SWT dialog is closed on the SWT display thread, because this key
						// event is delivered on the AWT thread.
						Display.getDefault().asyncExec(m_dialog::close);
					}
				}
			};
			final Consumer<Component> awtAffector = component -> component.addKeyListener(awtKeyListener);
			// Adds the key listener to every component so Escape works whichever widget has focus.
			walkAWTTree(panel, awtAffector);
			m_frame.revalidate();
		});
	}


	/**
	 * Recurses only into JPanels and leaves the panels themselves enabled. Any other container,
	 * such as a scroll pane, is disabled itself but its children are not visited.
	 */
	private static void disableComponents(final Component[] components) {
		for (final Component c : components) {
			if (c instanceof javax.swing.JPanel) {
				disableComponents(((JPanel) c).getComponents());
			} else {
				c.setEnabled(false);
			}
		}
	}


	/**
	 * Applies the consumer to the container and then to every descendant, depth first; since Swing
	 * components are Containers, the else branch is reached only by plain AWT components.
	 */
	private void walkAWTTree(final Container c, final Consumer<Component> componentAffector) {
		if (c != null) {
			componentAffector.accept(c);
			final Component[] children = c.getComponents();
			for (final Component child : children) {
				if (child instanceof Container) {
					walkAWTTree((Container) child, componentAffector);
				} else {
					componentAffector.accept(child);
				}
			}
		}
	}


	private JPanel createAdvancedDialog(final JsonObject representation) {
		GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		final JPanel panel = new JPanel(new GridBagLayout());
		for (final Entry<String, JsonValue> entry : representation.entrySet()) {
			JsonValue value = entry.getValue();
			if (entry.getValue() instanceof JsonObject) {
				if(((JsonObject)value).getBoolean("noDisplay", false)) {
					m_hiddenEntries.add(entry.getKey());
					continue;
				} else if (((JsonObject) entry.getValue()).getBoolean(USE_SERVER_CREDENTIALS, false)) {
					// Login defaults are replaced with the server user before the panel is built,
					// and the captured default value includes that replacement.
					value = replaceDefaultLogin((JsonObject) value, null);
				}
			}
			final DialogNodeRepresentation<DialogNodeValue> dialogRep = getDialogNodeRepresentation(value);
			if (dialogRep != null) {
				final DialogNodePanel<DialogNodeValue> dialog = dialogRep.createDialogPanel();
				// The node context is pushed once, after the first panel is created, and stays
				// until removeNodeContext.
				if (m_ctxObjSupplier == null) {
					addNodeContext();
				}
				addSeparator(panel, c);
				panel.add(dialog, c);
				m_representations.put(entry.getKey(), dialog);
				try {
					m_defaultRepresentationValues.put(entry.getKey(), dialog.getNodeValue());
				} catch (final InvalidSettingsException e) {
					LOGGER.debug(new StringBuilder("Error while trying to get the node value of ").append(entry.getKey()).toString(),
							e);
				}
				c.gridy++;
			}
		}
		return panel;
	}

	/**
	 * Returns a rebuilt copy of value. A username or login that is a plain value becomes the
	 * current user and gains a masked magicDefaultPassword if none exists; a nested one gets its
	 * "default" set to the user. A password value, or the default of a nested password object,
	 * becomes the mask. Example: {"login":{"default":"a"},"password":"x"} yields login.default set
	 * to the user and password set to the mask.
	 */
	private JsonObject replaceDefaultLogin(final JsonObject value, final String replaceDefault) {
		final JsonObjectBuilder builder = Json.createObjectBuilder();
		for (final Entry<String, JsonValue> entry : value.entrySet()) {
			if (entry.getKey().equals("username")
					|| entry.getKey().equals("login")) {
				if (entry.getValue() instanceof JsonObject) {
					builder.add(entry.getKey(), replaceDefaultLogin((JsonObject) entry.getValue(),
							((ExplorerServerContentProvider) m_workflow.getContentProvider()).getUser()));
				} else {
					builder.add(entry.getKey(),
							((ExplorerServerContentProvider) m_workflow.getContentProvider()).getUser());
					if (!value.containsKey("magicDefaultPassword")) {
						builder.add("magicDefaultPassword", "*************");
					}
				}
			} else if (entry.getKey().equals(PASSWORD)) {
				if (entry.getValue() instanceof JsonObject) {
					builder.add(entry.getKey(), replaceDefaultLogin((JsonObject) entry.getValue(), "*************"));
				} else {
					builder.add(entry.getKey(), "*************");
				}
			} else {
				// Other nested objects are rebuilt with a null replacement, so the user or mask
				// only replaces a "default" directly inside a login, username or password object.
				if (entry.getValue() instanceof JsonObject) {
					builder.add(entry.getKey(), replaceDefaultLogin((JsonObject) entry.getValue(), null));
				} else if (replaceDefault != null && entry.getKey().equals(DEFAULT)) {
					builder.add(entry.getKey(), replaceDefault);
				} else {
					builder.add(entry.getKey(), entry.getValue());
				}
			}
		}
		return builder.build();
	}


	/**
	 * Registers a supplier that returns the source object when it is a RemoteWorkflowContext and
	 * the requested class accepts it. It then pushes a context carrying only the workflow's mount
	 * ID, so dialog panels can look up the remote workflow.
	 */
	private void addNodeContext() {
		m_ctxObjSupplier = new ContextObjectSupplier() {
			@SuppressWarnings("unchecked")
			@Override
			public <C> Optional<C> getObjOfClass(final Class<C> contextObjClass, final Object srcObj) {
				if (srcObj instanceof RemoteWorkflowContext
						&& RemoteWorkflowContext.class.isAssignableFrom(contextObjClass)) {
					return Optional.of((C) srcObj);
				}
				return Optional.empty();
			}
		};
		final RemoteWorkflowContext workflowContext = new RemoteWorkflowContext(null, null, null, m_workflow.getMountID(),
				null, null, null);
		NodeContext.pushContext(workflowContext);
		NodeContext.addContextObjectSupplier(m_ctxObjSupplier);
	}


	/**
	 * Undoes both steps of addNodeContext, but only if addNodeContext has run.
	 */
	void removeNodeContext() {
		if (m_ctxObjSupplier != null) {
			NodeContext.removeContextObjectSupplier(m_ctxObjSupplier);
			NodeContext.removeLastContext();
		}
	}


	/**
	 * Resets every top-level entry and reloads each panel's captured default. Clearing
	 * m_modifiedCredentials lets getConfiguration skip credentials that again equal their
	 * defaults.
	 */
	private void addResetAllButton(final JPanel panel) {
		m_resetAll = new JButton("Restore defaults");
		m_resetAll.addActionListener(e -> {
			m_configurations.values().stream().forEach(ConfigurationEntry::reset);
			for (final Entry<String, DialogNodeValue> entry : m_defaultRepresentationValues.entrySet()) {
				if (m_representations.containsKey(entry.getKey())) {
					final DialogNodePanel<DialogNodeValue> dialogPanel = m_representations.get(entry.getKey());
					dialogPanel.loadNodeValue(entry.getValue());
				}
			}
			m_modifiedCredentials.clear();
		});
		m_resetAll.setToolTipText("Resets each configuration value to the default value specified in the workflow.");
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.top = 5;
		c.insets.left = DEFAULT_INDENT_SIDE;
		panel.add(m_resetAll, c);
	}


	/**
	 * An error takes priority over the empty case. For example, a timeout with empty JSON shows
	 * the timeout text, not "No configuration nodes found".
	 */
	private static String getMessage(final boolean emptyConfigurations, final String error) {
		if (!error.isEmpty()) {
			return error;
		} else if (emptyConfigurations) {
			return "No configuration nodes found in the workflow.";
		} else {
			return "Here you can change the values of the top level configuration nodes for this job. If no values are changed in a field, the job will be executed using the respective default settings\n" +
					"Note: For arrays each line counts as a value.";
		}
	}


	/**
	 * A read-only, non-focusable text area styled like a label, so long messages wrap across
	 * lines.
	 */
	private static void addMessageLabel(final JPanel panel, final String message) {
		final JTextArea textArea = new JTextArea(2, 10);
		textArea.setText(message);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setOpaque(false);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setBackground(UIManager.getColor("Label.background"));
		textArea.setFont(UIManager.getFont("Label.font"));
		textArea.setBorder(UIManager.getBorder("Label.border"));
		textArea.setFont(textArea.getFont().deriveFont(Font.PLAIN));
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0.01;
		c.weighty = 0.01;
		c.insets = new Insets(5, 5, 0, 5);
		panel.add(textArea, c);
	}


	/**
	 * Adds a row for each configuration key that is neither a representation panel nor hidden.
	 * Each row is a 450-pixel-wide sub-panel whose entry writes into m_builder. Rows alternate
	 * with separators: separator at 1, entry at 2, separator at 3, entry at 4.
	 */
	private JPanel createPrimitiveDialog(final JsonObject configurations) {
		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 7);
		for (final Entry<String, JsonValue> config : configurations.entrySet()) {
			if (!m_representations.containsKey(config.getKey())
					&& !m_hiddenEntries.contains(config.getKey())) {
				addSeparator(panel, c);
				final JPanel entryPanel = new JPanel(new GridBagLayout());
				addConfigEntry(entryPanel, config, m_builder, true, DEFAULT_INDENT_SIDE, 0);
				// addSeparator overwrote insets, gridwidth and fill on the shared constraints, so
				// they are set again for the entry row.
				c.insets = new Insets(3, 3, 0, 3);
				c.gridwidth = 1;
				c.gridy++;
				c.fill = GridBagConstraints.NONE;
				entryPanel.setPreferredSize(new Dimension(450, entryPanel.getPreferredSize().height));
				panel.add(entryPanel, c);
			}
		}
		return panel;
	}


	/**
	 * Mutates the caller's constraints: it advances gridy and sets full width, insets and fill.
	 * Callers rely on the new gridy and must reset the other fields themselves.
	 */
	private static void addSeparator(final JPanel panel, final GridBagConstraints c) {
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy++;
		c.insets = new Insets(7, 0, 0, 0);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new JSeparator(SwingConstants.HORIZONTAL), c);
	}


	/**
	 * A JApplet provides a Swing root pane inside the plain AWT frame that SWT_AWT creates; it is
	 * excluded as a focus cycle root.
	 */
	private static RootPaneContainer addRootPaneContainer(final Frame frame) {
		final JApplet applet = new JApplet();
		applet.setFocusCycleRoot(false);
		frame.add(applet);
		return applet;
	}


	/**
	 * Creates the entry, then its key label on row gridy. Only top-level entries get buttons and a
	 * place in m_configurations. createEntry may advance c.gridy by 4 per nested child, so the
	 * component lands below them: for two children at rows 4 and 8, the component goes to row 9.
	 */
	private ConfigurationEntry addConfigEntry(final JPanel parent, final Entry<String, JsonValue> configEntry,
			final JsonObjectBuilder builder, final boolean isNewEntry, final int leftIndent, final int gridy) {
		GridBagConstraints c = new GridBagConstraints(0, gridy, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, leftIndent, 0, 3), 0, 0);
		final ConfigurationEntry entry = createEntry(parent, configEntry, c, builder);
		addKeyLabel(parent, configEntry, gridy, c.insets.left, isNewEntry);
		if (isNewEntry) {
			addButtons(parent, entry, gridy);
			m_configurations.put(configEntry.getKey(), entry);
		}
		final JComponent comp = entry.getComponent();
		if (comp != null) {
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			parent.add(comp, c);
		}
		c.insets.left = 3;
		return entry;
	}


	/**
	 * A JSON "label" is drawn bold at 130 pixels above the key, and the key is then plain. Without
	 * a label, top-level keys are bold and nested keys plain, all 200 pixels wide.
	 */
	private static void addKeyLabel(final JPanel parent, final Entry<String, JsonValue> configEntry, final int gridy,
			final int left, final boolean isNewEntry) {
		GridBagConstraints c = new GridBagConstraints(0, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, left, 0, 0), 0, 0);
		final JPanel panel = new JPanel(new GridBagLayout());
		parent.add(panel, c);
		c.insets.left = 0;
		final JsonValue value = configEntry.getValue();
		final JLabel key = new JLabel();
		key.setFont(key.getFont().deriveFont(Font.PLAIN));
		if (value.getValueType() == ValueType.OBJECT && ((JsonObject) value).containsKey(LABEL)) {
			final JLabel label = new JLabel();
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			label.setPreferredSize(new Dimension(130, 20));
			label.setText(((JsonObject) value).getString(LABEL));
			label.setToolTipText(((JsonObject) value).getString(LABEL));
			panel.add(label, c);
			c.gridy++;
		} else if (isNewEntry) {
			key.setFont(key.getFont().deriveFont(Font.BOLD));
		}
		key.setPreferredSize(new Dimension(200, 20));
		key.setText(configEntry.getKey());
		key.setToolTipText(configEntry.getKey());
		panel.add(key, c);

	}


	/**
	 * Only objects with a "type" are parsed. Any exception during parsing, such as a non-string
	 * type, falls back to a raw JSON entry, so one malformed key does not stop the dialog.
	 */
	private ConfigurationEntry createEntry(final JPanel parent, final Entry<String, JsonValue> configEntry,
			final GridBagConstraints c, final JsonObjectBuilder builder) {
		final JsonValue value = configEntry.getValue();
		ConfigurationEntry entry;
		if (value.getValueType() == ValueType.OBJECT && ((JsonObject) value).containsKey(TYPE)) {
			try {
				JsonObject obj = (JsonObject) value;
				// This system credential key gets the same login and password prefill as
				// representations flagged with USE_SERVER_CREDENTIALS.
				if (configEntry.getKey().equals("knime.cred.knime.system.default")) {
					obj = replaceDefaultLogin(obj, null);
				}
				entry = createParsedJsonEntry(parent, c, configEntry.getKey(), obj, builder);
			} catch (final Exception e) {
				LOGGER.warn(new StringBuilder("Error while trying to parse configuration: ").append(value.toString()).toString(), e);
				entry = createRawJsonEntry(configEntry.getKey(), value, builder);
			}
		} else {
			entry = createRawJsonEntry(configEntry.getKey(), value, builder);
		}
		return entry;
	}


	private static ConfigurationEntry createRawJsonEntry(final String key, final JsonValue value,
			final JsonObjectBuilder builder) {
		return new RawJsonConfigurationEntry(key, null, value, builder);
	}


	/**
	 * Checked in this order: type "object" builds children; no default gives raw JSON; an enum
	 * gives a single selection whatever the type; then the type decides. An array whose items
	 * object has an enum becomes a multiple selection, and unknown types become raw JSON.
	 */
	private ConfigurationEntry createParsedJsonEntry(final JPanel parent, final GridBagConstraints c, final String key,
			final JsonObject object, final JsonObjectBuilder builder) {
		if (object.getString(TYPE).equals("object")) {
			final ObjectConfigurationEntry objEntry = new ObjectConfigurationEntry(key, object, builder);
			for (final Entry<String, JsonValue> entry : object.entrySet()) {
				// Each child except type and label gets rows 4 further down and 20 pixels more
				// indent. It writes into the object's child builder and is not put in
				// m_configurations.
				if (!entry.getKey().equals(TYPE) && !entry.getKey().equals(LABEL)) {
					c.gridy = c.gridy + 4;
					objEntry.addChild(addConfigEntry(parent, entry, objEntry.getChildBuilder(), false,
							c.insets.left + 20, c.gridy));
				}
			}
			return objEntry;
		} else if (!object.containsKey(DEFAULT)) {
			return createRawJsonEntry(key, object, builder);
		} else if (object.containsKey("enum")) {
			return new SingleSelectionConfigurationEntry(key, object, builder);
		} else {
			switch (object.getString(TYPE)) {
			case "number":
				return new NumberConfigurationEntry(key, object, false, builder);

			case "integer":
				return new NumberConfigurationEntry(key, object, true, builder);

			case "string":
				if (object.containsKey("format") && object.getString("format").equals("ZonedDateTime")) {
					return new ZonedDateTimeConfigurationEntry(key, object, builder);
				} else {
					return new StringConfigurationEntry(key, object, builder);
				}
			case "boolean":
				return new BooleanConfigurationEntry(key, object, builder);

			case "array":
				if (object.containsKey(ITEMS)
						&& object.get(ITEMS).getValueType() == ValueType.OBJECT
						&& object.getJsonObject(ITEMS).containsKey("enum")) {
					return new MultipleSelectionConfigurationEntry(key, object, builder);
				} else {
					return new ArrayConfigurationEntry(key, object, builder);
				}
			default:
				return new RawJsonConfigurationEntry(key, object, object, builder);
			}
		}
	}


	/**
	 * Puts the info and reset buttons in column 1 of the entry's first row. The info button opens
	 * a new window each time, showing the entry's default JSON.
	 */
	private static void addButtons(final JPanel parent, final ConfigurationEntry entry, final int gridy) {
		final JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(1, gridy, 1, 1, 0.2, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 3), 0, 0);
		parent.add(panel, c);
		final JButton info = new JButton("{ }");
		info.addActionListener(e -> {

			final JFrame frame = new JFrame("JSON Information");
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			final JPanel infoPanel = new JPanel(new BorderLayout());
			final JTextArea area = new JTextArea(entry.getDefaultJsonAsString());
			area.setEditable(false);
			final JLabel infoLabel = new JLabel("This is the JSON representation of the node's current default configuration");
			infoPanel.add(infoLabel, BorderLayout.NORTH);
			infoPanel.add(area, BorderLayout.CENTER);
			infoPanel.setBorder(BorderFactory.createEmptyBorder(15, 5, 5, 5));
			frame.getContentPane().add(infoPanel);
			frame.setTitle(new StringBuilder("JSON Information for ").append(entry.getKey()).toString());
			frame.setIconImage(new ImageIcon(SharedImages.KNIME.getUrl()).getImage());
			frame.pack();
			frame.setLocationByPlatform(true);
			frame.setVisible(true);
		});
		c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1;
		panel.add(info, c);
		c.insets.left = 5;
		final JButton reset = new JButton("Reset");
		reset.addActionListener(e -> entry.reset());
		c.gridx = 1;
		c.weightx = 3;
		panel.add(reset, c);
	}

	/**
	 * Before the fetch job finishes, returns the values waiting to be loaded. Afterwards, changed
	 * entries write themselves into m_builder, and panels whose value differs from the captured
	 * default, or that are in m_modifiedCredentials, are converted and added too.
	 */
	protected JsonObject getConfiguration() {
		if (!m_initialized) {
			return m_configToLoad;
		}
		if (m_configurations.isEmpty() && m_representations.isEmpty()) {
			return Json.createObjectBuilder().build();
		}
		for (final Entry<String, ConfigurationEntry> entry : m_configurations.entrySet()) {
			if (entry.getValue().hasChanged()) {
				entry.getValue().addConfigurationValue();
			}
		}
		for (final Entry<String, DialogNodePanel<DialogNodeValue>> entry : m_representations.entrySet()) {
			try {
				if (entry.getValue().getNodeValue().equals(m_defaultRepresentationValues.get(entry.getKey()))
						&& !m_modifiedCredentials.contains(entry.getKey())) {
					continue;
				} else {
					final DialogNodeValue value = entry.getValue().getNodeValue();
					final JsonValue json = value.toJson();
					String password = null;
					if (value instanceof CredentialsNodeValue) {
						password = ((CredentialsNodeValue) value).getPassword();
					}
					addRepresentationValue(m_builder, entry.getKey(), json, password);
				}
			} catch (final InvalidSettingsException e) {
				LOGGER.debug(new StringBuilder("Exception while trying to get the node value of ").append(entry.getKey()).toString(),
						e);
			}

		}
		return m_builder.build();
	}


	private void addRepresentationValue(final JsonObjectBuilder builder, final String key, final JsonValue value,
			final String password) {
		if (value.getValueType() != ValueType.OBJECT) {
			return;
		}
		final JsonObject object = (JsonObject) value;
		if (!object.containsKey(DEFAULT)) {
			final JsonObjectBuilder childBuilder = Json.createObjectBuilder();
			for (final Entry<String, JsonValue> entry : object.entrySet()) {
				if (!StringUtils.isEmpty(password)
						&& PASSWORD.equals(entry.getKey())) {
					childBuilder.add(PASSWORD, password);
				} else {
					addRepresentationValue(childBuilder, entry.getKey(), entry.getValue(), password);
				}
			}
			builder.add(key, childBuilder);
			return;
		}
		final JsonValue defaultVal = object.get(DEFAULT);
		if (defaultVal.getValueType().equals(ValueType.ARRAY)) {
			addRepresentationArray(builder, key, (JsonArray) defaultVal);
		} else {
			builder.add(key, defaultVal);
		}
	}


	/**
	 * Unwraps array elements the same way: an object with DEFAULT becomes its default, other
	 * objects are rebuilt without password substitution, and primitives are kept. Example:
	 * [{"default":1},2] becomes [1,2].
	 */
	private void addRepresentationArray(final JsonObjectBuilder builder, final String key, final JsonArray array) {
		final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		array.forEach(entry -> {
			if (entry.getValueType() == ValueType.OBJECT) {
				final JsonObject objEntry = (JsonObject) entry;
				if (!objEntry.containsKey(DEFAULT)) {
					final JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
					for (final Entry<String, JsonValue> val : objEntry.entrySet()) {
						addRepresentationValue(objectBuilder, val.getKey(), val.getValue(), null);
					}
					arrayBuilder.add(objectBuilder);
				} else {
					arrayBuilder.add(objEntry.get(DEFAULT));
				}
			} else {
				arrayBuilder.add(entry);
			}
		});
		builder.add(key, arrayBuilder);
	}


	@Override
	public void widgetSelected(final SelectionEvent e) {
		// nothing to do here
	}


	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
		// nothing to do here
	}


	/**
	 * The value is stored even when applied now, so a later getConfiguration before initialization
	 * returns it and the done listener can apply it.
	 */
	protected void loadConfiguration(final JsonObject configuration) {
		m_configToLoad = configuration;
		if (m_initialized) {
			updateValues(configuration);
		}
	}


	/**
	 * On the AWT thread, panels load the JSON into their current value, and credentials are marked
	 * modified so they are always sent. Then each entry whose key matches takes the new value.
	 * Keys matching neither are ignored.
	 */
	private void updateValues(final JsonObject configuration) {
		EventQueue.invokeLater(() -> {
			for (final Entry<String, JsonValue> entry : configuration.entrySet()) {
				if (m_representations.containsKey(entry.getKey())) {
					final DialogNodePanel<DialogNodeValue> dialogPanel = m_representations.get(entry.getKey());
					try {
						final DialogNodeValue value = dialogPanel.getNodeValue();
						value.loadFromJson(entry.getValue());
						dialogPanel.loadNodeValue(value);
						if (value instanceof CredentialsNodeValue) {
							m_modifiedCredentials.add(entry.getKey());
						}
					} catch (final InvalidSettingsException e) {
						LOGGER.debug(new StringBuilder("Error while trying to get the node value of ").append(entry.getKey()).toString(),
								e);
					}
				}
			}
			for (final Entry<String, JsonValue> entry : configuration.entrySet()) {
				m_configurations.values().stream()
						.filter(configEntry -> configEntry.getKey().equals(entry.getKey()))
						.forEach(configEntry -> configEntry.updateValue(entry.getValue()));
			}
		});
	}

	private static DialogNodeRepresentation<DialogNodeValue> getDialogNodeRepresentation(final JsonValue value) {
		final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		final String json = value.toString();
		try {
			final Class<?> clazz = Class.forName(((JsonObject) value).getString("@class"), false,
					WorkflowConfigurationComposite.class.getClassLoader());
			if (!DialogNodeRepresentation.class.isAssignableFrom(clazz)) {
				LOGGER.debug(new StringBuilder("Not a dialog node representation: ").append(clazz.getName()).toString());
				return null;
			}
			Thread.currentThread().setContextClassLoader(clazz.getClassLoader());
			return (DialogNodeRepresentation<DialogNodeValue>) mapper.readerFor(clazz)
					.readValue(json);
		} catch (IOException | ClassNotFoundException e) {
			LOGGER.debug(new StringBuilder("Error while trying to deserialize ").append(value.toString()).toString(), e);
			return null;
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}


	void loseFocus() {
		if (m_configDialog != null) {
			/* The panel loses its focus when clicking the link. To make
			 * sure the values of panel are saved when clicking the link, we loose the
			 * focus of the panel programmatically here, as the listeners of the
			 * components handle taking over the current value then.
			 */
			EventQueue.invokeLater(() -> {
				// Sending FOCUS_LOST to the current owner fires its focus listeners; when nothing
				// has focus, the panel asks for focus instead.
				final Component focusOwner = m_frame.getFocusOwner();
				if (focusOwner != null) {
					final FocusEvent focusLostEvent = new FocusEvent(m_configDialog, FocusEvent.FOCUS_LOST, false, null);
					focusOwner.dispatchEvent(focusLostEvent);
				} else if (!m_configDialog.hasFocus()) {
					m_configDialog.requestFocusInWindow();
				}
			});
		}
	}


	/**
	 * Scrolls both bars to their minimum on the AWT thread; this is skipped only while
	 * m_scrollPane has not been created.
	 */
	void setInitialScrollPanePosition() {
		EventQueue.invokeLater(() -> {
			if (m_scrollPane != null) {
				final JScrollBar vBar = m_scrollPane.getVerticalScrollBar();
				final JScrollBar hBar = m_scrollPane.getHorizontalScrollBar();
				vBar.setValue(vBar.getMinimum());
				hBar.setValue(hBar.getMinimum());
			}
		});
	}


	/**
	 * A job already fetching notices the cancel only after the server answers; the done listener
	 * still runs and marks the composite initialized.
	 */
	void cancelJobs() {
		m_createJob.cancel();
	}


	/**
	 * The flag is recorded for widgets not built yet. Enabling again affects only the reset
	 * button, so components disabled earlier stay disabled.
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		m_disableComponents.set(!enabled);
		if (m_resetAll != null) {
			m_resetAll.setEnabled(enabled);
		}
		if (!enabled && m_configDialog != null) {
			disableComponents(m_configDialog.getComponents());
		}
	}
}
