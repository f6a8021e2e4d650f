/*
 * Preference page where the user picks a server that serves customization profiles, then chooses
 * and orders that server's profiles, and saves the result through ProfileSettings. Each time the
 * page is shown, a background job probes the REST address of each mounted explorer server. It
 * fills the server table on the UI thread. Selecting a server or checking a typed address starts a
 * second job, which lists that server's profiles and merges them with the saved selection. A
 * preference listener on the ProfileSettings node sets a flag, so performOk can offer one restart.
 * A separate button backs up the preferences and then clears all instance preferences.
 */
package com.talbetia.explorer.server.profiles;

import com.talbetia.enterprise.server.rest.client.profiles.ProfilesClient;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.KNIMEJob;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Preference page for the server-managed profile settings.
 *
 */
public final class ProfilesSettingsPage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Filled with the content providers that passed offersProfiles, or with a single placeholder
	 * string while searching or when nothing was found.
	 */
	private TableViewer m_serverList;

	/**
	 * Holds the server REST address as text; updatePreferences parses it as a URI, and an
	 * unparseable value disables profiles on save.
	 */
	private Text m_profileLocation;

	/**
	 * Input is either an ArrayList of profile names, which the up and down buttons reorder in
	 * place, or a String array placeholder; the move methods tell the two apart with an instanceof
	 * List check.
	 */
	private CheckboxTableViewer m_profileList;

	private Button m_upButton;

	private Button m_downButton;

	private Button m_enableProfiles;

	private Button m_checkManual;

	/**
	 * Set by m_prefChangeListener on any change under the ProfileSettings node and only ever set
	 * to true, so once raised it stays raised for the life of the page.
	 */
	private boolean m_prefsChanged;


	/**
	 * System job (setUser(false)) that finds the mounted servers offering profiles and fills the
	 * server table.
	 */
	private class FindProfileServersJob extends KNIMEJob {

		FindProfileServersJob() {
			super("Find profile servers", FrameworkUtil.getBundle(FindProfileServersJob.class));
			setUser(false);
		}

		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			monitor.beginTask("Finding profile servers", IProgressMonitor.UNKNOWN);
			try {
				return internalRun(monitor);
			} catch (Exception ex) {
				// The root cause gives a readable message, but the full exception is still logged
				// for the stack trace.
				Throwable cause = ExceptionUtils.getRootCause(ex);
				if (cause == null) {
					cause = ex;
				}
				NodeLogger.getLogger(getClass()).error(
					"Could not find profile servers: " + cause.getMessage(), ex);
				// Failure is only logged; the server table keeps its "Finding profile servers..."
				// placeholder.
				return Status.OK_STATUS;
			}
		}

		private IStatus internalRun(final IProgressMonitor monitor)
						throws InstantiationException, IllegalAccessException, IOException {
			// offersProfiles makes a network call per server, so the parallel stream lets these
			// probes overlap; the array type lets the label provider show each provider's image
			// and mount ID.
			AbstractContentProvider[] providers = ExplorerMountTable.getMountedContent().values().parallelStream()
					.filter(p -> p instanceof ExplorerServerContentProvider)
					.map(p -> (ExplorerServerContentProvider)p)
					.filter(p -> offersProfiles(p))
					.toArray(i -> new AbstractContentProvider[i]);
			// The saved settings are read on the job thread, and only the resulting values are
			// handed to the UI-thread block.
			final Optional<ExplorerServerContentProvider> selectedProvider =
							ProfileSettings.getInstance().getSelectedContentProvider();
			final Optional<URI> profileLocation = ProfileSettings.getInstance().getProfileLocation();
			// SWT widgets may only be touched on the display thread, hence asyncExec.
			m_serverList.getControl().getDisplay().asyncExec(() -> {
				// A saved address refills the text box and triggers a profile listing for it, even
				// when that server is not mounted.
				if (profileLocation.isPresent()) {
					m_profileLocation.setText(profileLocation.get().toString());
					serverSelected(m_profileLocation.getText());
				}
				if (providers.length == 0) {
					m_serverList.setInput(new String[]{"No suitable servers found."});
				} else {
				    m_serverList.setInput(providers);
					if (selectedProvider.isPresent()) {
						m_serverList.setSelection(selectedProvider.map((p) -> new StructuredSelection(p)).get());
					}
					// The server table follows the enable checkbox only when real servers are
					// listed; the placeholder case leaves its enabled state unchanged.
					m_serverList.getControl().setEnabled(m_enableProfiles.getSelection());
				}
			});
			return Status.OK_STATUS;
		}

		/**
		 * A server counts as offering profiles only if it has a REST address and a profile list
		 * request succeeds; UnsupportedOperationException means the server lacks profile support,
		 * and any other failure is logged and also treated as no.
		 */
		private boolean offersProfiles(final ExplorerServerContentProvider p) {
			Optional<URI> restAddress = p.getRESTAddress();
			if (!restAddress.isPresent()) {
				return false;
			}
			try {
				new ProfilesClient(restAddress.get()).getProfileList();
				return true;    // return true if it works
			} catch (UnsupportedOperationException ex) {
				return false;
			} catch (Exception ex) {
				NodeLogger.getLogger(getClass()).error("Could not check server " + restAddress.get() + ": " + ex.getMessage(), ex);
				return false;
			}
		}
	}


	/**
	 * Single-column labels for the server table: providers show their image and mount ID,
	 * placeholder strings show themselves, and null shows an empty string.
	 */
	private class MountPointTableLabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(final Object element, final int columnIndex) {
			if (element instanceof AbstractContentProvider) {
				return ((AbstractContentProvider)element).getImage();
			}
			return null;
		}

		@Override
		public String getColumnText(final Object element, final int columnIndex) {
			if (element instanceof AbstractContentProvider) {
				return ((AbstractContentProvider)element).getMountID();
			} else if (element != null) {
				return element.toString();
			}
			return "";
		}

		@Override
		public void addListener(final ILabelProviderListener listener) {}

		@Override
		public void dispose() {}

		@Override
		public boolean isLabelProperty(final Object element, final String property) {
			return false;
		}

		@Override
		public void removeListener(final ILabelProviderListener listener) {}
	}


	/**
	 * Column 0 is the "Use" checkbox column, so the profile name is drawn only in column 1.
	 */
	private class ProfileLabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(final Object element, final int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(final Object element, final int columnIndex) {
			return columnIndex == 1 ? element.toString() : "";
		}

		@Override
		public void addListener(final ILabelProviderListener listener) {}

		@Override
		public void dispose() {}

		@Override
		public boolean isLabelProperty(final Object element, final String property) {
			return false;
		}

		@Override
		public void removeListener(final ILabelProviderListener listener) {}
	}


	/**
	 * System job that lists the profiles of one server address and fills the profile table,
	 * keeping the user's saved order and checks.
	 */
	private class ListAvailableProfilesJob extends KNIMEJob {

		private final URI m_serverAddress;

		ListAvailableProfilesJob(final URI serverAddress) {
			super("Find available profiles on " + serverAddress, FrameworkUtil.getBundle(ListAvailableProfilesJob.class));
			m_serverAddress = serverAddress;
			setUser(false);
		}

		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			monitor.beginTask("Listing available profiles", IProgressMonitor.UNKNOWN);
			try {
				return internalRun(monitor);
			} catch (Exception ex) {
				Throwable cause = ExceptionUtils.getRootCause(ex);
				if (cause == null) {
					cause = ex;
				}
				NodeLogger.getLogger(getClass()).error(
					"Could not list available profiles: " + cause.getMessage(), ex);
				return Status.OK_STATUS;
			}
		}

		private IStatus internalRun(final IProgressMonitor monitor) {
			// Starts empty, so a failed request ends in the "No profiles found on server."
			// placeholder.
			List<String> available = Collections.emptyList();
			try {
				available = new ProfilesClient(m_serverAddress).getProfileList().getProfiles();
				Collections.sort(available);
			} catch (InstantiationException | IllegalAccessException | IOException ex) {
				NodeLogger.getLogger(getClass()).error(
					"Could not list available profiles on " + m_serverAddress + ": " + ex.getMessage(), ex);
			} catch (UnsupportedOperationException ex) {
	    		// the server does not offer profiles: ignore it, no profiles are available
	    	}
			// Merge: saved profiles come first in their saved order, newly offered ones follow,
			// and saved ones the server no longer offers are dropped. Example: saved [b, x] and
			// available [a, b, c] give {b, x}, then {b, x, a, c}, then {b, a, c}.
			List<String> selected = ProfileSettings.getInstance().getSelectedProfiles();
			Collection<String> profiles = new LinkedHashSet<>(selected);
			profiles.addAll(available);
			profiles.retainAll(available);
			m_profileList.getControl().getDisplay().asyncExec(() -> {
				if (profiles.isEmpty()) {
					m_profileList.setInput(new String[]{"No profiles found on server."});
					// The placeholder row is disabled so it cannot be checked and later saved as a
					// profile name.
					m_profileList.getControl().setEnabled(false);
				} else {
				    m_profileList.setInput(new ArrayList<String>(profiles));
				    // Re-checks the saved selection; in the example b is checked, while a and c
				    // stay unchecked.
				    m_profileList.setCheckedElements(selected.toArray());
				    m_profileList.getControl().setEnabled(m_enableProfiles.getSelection());
				}
			});
			return Status.OK_STATUS;
		}
	}


    /**
     * Fires for any key change in the ProfileSettings instance node; performOk reads the flag
     * right after updatePreferences has written the settings.
     */
    private final IEclipsePreferences.IPreferenceChangeListener m_prefChangeListener = event -> {
    	m_prefsChanged = true;
    };

    private Button m_resetAll;

    /**
     * Stops performOk from asking about a restart twice, for example after Apply and then OK; it
     * is reset whenever a server or address is selected again.
     */
    private boolean m_restartQuestionAsked;


	/**
	 * Create the preference page.
	 */
	public ProfilesSettingsPage() {
		super("Server-managed customization profiles");
		setDescription("Here you can choose which KNIME Server to use when getting server managed profiles." +
						" The list shows which servers are available. It might take a few seconds until" +
						" all the available servers are listed. Then you can select one server from the list or enter an address manually.");
		// Registered here and removed in dispose, so the listener lives exactly as long as the
		// page.
		InstanceScope.INSTANCE.getNode(ProfileSettings.PREF_STORE_NAME)
                .addPreferenceChangeListener(m_prefChangeListener);
	}

	/**
	 * Initialize the preference page.
	 */
	@Override
	public void init(final IWorkbench workbench) {
		// This store is scoped to the page's own bundle; the profile settings themselves are
		// written through ProfileSettings instead.
		setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE,
						FrameworkUtil.getBundle(getClass()).getSymbolicName()));
	}

	/**
	 * Create contents of the preference page.
	 */
	@Override
	protected Control createContents(final Composite parent) {

		// the main composite
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		m_enableProfiles = new Button(composite, SWT.CHECK);
		m_enableProfiles.setText("Enable server-managed customizations");
		// The checkbox starts from the saved enabled state.
		m_enableProfiles.setSelection(ProfileSettings.getInstance().isEnabled());
		m_enableProfiles.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Disabling greys out every input. Enabling leaves the profile table disabled,
				// because only a finished listing job enables it.
				if (!m_enableProfiles.getSelection()) {
					m_profileList.getControl().setEnabled(false);
					m_serverList.getControl().setEnabled(false);
					m_profileLocation.setEnabled(false);
					m_checkManual.setEnabled(false);
				} else {
					m_serverList.getControl().setEnabled(true);
					m_profileLocation.setEnabled(true);
					m_checkManual.setEnabled(true);
					// Re-enabling restores the saved server as the selection.
					ProfileSettings.getInstance().getSelectedContentProvider().ifPresent(p -> m_serverList.setSelection(new StructuredSelection(p)));
				}
			}
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				widgetSelected(e);
			}
		});

		Table table = createServerTable(composite);
		m_serverList = new CheckboxTableViewer(table);
		m_serverList.setContentProvider(ArrayContentProvider.getInstance());
		m_serverList.setLabelProvider(new MountPointTableLabelProvider());
		// Placeholder shown until FindProfileServersJob replaces the input.
		m_serverList.setInput(new String[]{"Finding profile servers..."});
		// Uses post-selection events, so the profile listing runs after the selection has settled
		// instead of on every intermediate change.
		m_serverList.addPostSelectionChangedListener((e) -> serverSelected(e));
		// Must run before createAvailableProfilesTable, which reads m_profileLocation and
		// m_checkManual to set their enabled state.
		createManualLocationComposite(composite);

		Label l = new Label(composite, SWT.WRAP);
		final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 175;
		gd.verticalIndent = 20;
		l.setLayoutData(gd);
		l.setText("Here you can select one or more profiles that are provided by the selected server. You can also change the profile "
						+ "order if you select more than one profile. Preferences in selected profiles further down in the list will "
						+ "override preferences from profiles further up in the list.\n\n"
						+ "Note that changes are applied upon the next start.");
		createAvailableProfilesTable(composite);

		m_resetAll = new Button(composite, SWT.NONE);
		m_resetAll.setText("Reset all preferences to defaults");
		m_resetAll.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				resetAllToDefaults();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		return composite;
	}

	private void createManualLocationComposite(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		m_profileLocation = new Text(composite, SWT.SINGLE);
		m_profileLocation.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		m_profileLocation.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(final KeyEvent e) {
				// Typing an address clears the server selection, so the table no longer shows a
				// server other than the typed one.
				m_serverList.setSelection(new StructuredSelection());
			}
			@Override
			public void keyPressed(final KeyEvent e) {
			}
		});
		m_checkManual = new Button(composite, SWT.NONE);
		m_checkManual.setText("Check address");
		m_checkManual.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Lists the profiles at the typed address, or clears the profile table if the text
				// is not a valid URI.
				serverSelected(m_profileLocation.getText());
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});
	}

	/**
	 * Order: confirm, write the backup, clear all instance preferences, write this page's current
	 * profile settings back, flush, and then either restart or close the preference dialog.
	 */
	private void resetAllToDefaults() {
		// The backup goes to a fixed file in the KNIME home directory, and Files.newOutputStream
		// truncates a backup from an earlier reset.
		Path backupFile = Paths.get(KNIMEConstants.getKNIMEHomeDir()).resolve("preferences-backup.epf");
		boolean doit = MessageDialog.openQuestion(
			getShell(), "Reset all preferences?",
			"A backup of your current preferences will be written to " + backupFile + ".\n"
				+ "Are you sure, you really want to reset ALL preferences to their default values?");
		if (doit) {
			try {
				IPreferencesService prefService = Platform.getPreferencesService();
				// The backup is written before anything is cleared. A failed backup stops the
				// reset, so no preferences are lost.
				try {
					writePreferencesBackup(backupFile, prefService);
				} catch (IllegalStateException ex) {
					MessageDialog.openError(getShell(), "Reset not done",
						"The preferences backup could not be written to " + backupFile + ", so no preferences were reset.");
					return;
				}
				// Only the instance scope is cleared; other preference scopes are left untouched.
				Preferences prefs = prefService.getRootNode().node("instance");
				clearPreferences(prefs);
				// Applied after the clear, so the profile choices currently on the page survive
				// the reset.
				updatePreferences();
				prefs.flush();
				if (MessageDialog.openQuestion(
					getShell(), "Restart workbench?",
					"It's recommended to restart after preferences have been reset to default. Do you want to restart now?")) {
					PlatformUI.getWorkbench().restart();
				} else {
					getShell().close();
				}
			} catch (BackingStoreException ex) {
				NodeLogger.getLogger(getClass()).error("Could not save reset preferences:" + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Exports the whole preference tree except the three excluded paths, and turns any failure
	 * into IllegalStateException so that resetAllToDefaults stops before clearing anything.
	 */
	private static void writePreferencesBackup(final Path backupFile, final IPreferencesService prefService) {
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(backupFile))) {
			prefService.exportPreferences(prefService.getRootNode(), out,
				new String[]{"bundle_defaults", "profile", "instance/org.knime.product//us_info-"});
		} catch (CoreException | IOException ex) {
			NodeLogger.getLogger(ProfilesSettingsPage.class).error(
				"Could not write preferences backup to " + backupFile + ": " + ex.getMessage(), ex);
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Depth-first walk that removes the keys of every descendant node but keeps the nodes
	 * themselves and the keys of the starting node. Example: for instance/a/b it clears a, then b.
	 */
	private static void clearPreferences(final Preferences node) throws BackingStoreException {
		for (String childName : node.childrenNames()) {
			node.node(childName).clear();
			clearPreferences(node.node(childName));
		}
	}

	private Table createAvailableProfilesTable(final Composite parent) {

		Composite cont = new Composite(parent, 3);
		cont.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		cont.setLayoutData(gd);

		Table table = new Table(cont,
				SWT.SINGLE | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		m_profileList = new CheckboxTableViewer(table);
		m_profileList.setContentProvider(ArrayContentProvider.getInstance());
		m_profileList.setLabelProvider(new ProfileLabelProvider());

		// The table stays disabled until a listing job fills it with real profiles.
		m_profileList.getControl().setEnabled(false);
		m_profileLocation.setEnabled(m_enableProfiles.getSelection());
		m_checkManual.setEnabled(m_enableProfiles.getSelection());

		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Sized to show two rows; verticalSpan 2 lets the up and down arrows stack in the second
		// column beside it.
		gd.heightHint = getTableHeightHint(table, 2);
		gd.verticalSpan = 2;
		table.setLayoutData(gd);

		// columns

		TableColumn checkCol = new TableColumn(table, SWT.NONE);
		checkCol.setText("Use");
		checkCol.setWidth(40);
		checkCol.setResizable(false);

		TableColumn profileCol = new TableColumn(table, SWT.NONE);
		profileCol.setText("Profile");
		profileCol.setWidth(250);
		profileCol.setResizable(true);

		// buttons

		m_upButton = new Button(cont, SWT.ARROW | SWT.UP);
		m_upButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				moveProfileUp();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		m_downButton = new Button(cont, SWT.ARROW | SWT.DOWN);
		m_downButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				moveProfileDown();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});

		gd = new GridData();
		// Bottom alignment keeps the down arrow at the bottom of the two-row span, below the up
		// arrow.
		gd.verticalAlignment = SWT.BOTTOM;
		m_downButton.setLayoutData(gd);

		return table;
	}

	/**
	 * Swaps the selected profile with the one above it in the same list object, then calls
	 * setInput to redraw. Example: selecting c in [a, b, c] gives [a, c, b]. The check index > 0
	 * rejects the first row and a missing selection (-1); the order matters because
	 * updatePreferences saves the checked profiles in table order.
	 */
	private void moveProfileUp() {
		if (!(m_profileList.getInput() instanceof List)) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Object> profiles = (List<Object>)m_profileList.getInput();
		Object selected = m_profileList.getStructuredSelection().getFirstElement();
		int index = profiles.indexOf(selected);
		if (index > 0 && profiles.size() > 1) {
			profiles.set(index, profiles.get(index - 1));
			profiles.set(index - 1, selected);
			m_profileList.setSelection(new StructuredSelection(selected));
			m_profileList.setInput(profiles);
		}
	}

	/**
	 * Mirror of moveProfileUp; index < size - 1 rejects the last row, and index >= 0 rejects a
	 * missing selection.
	 */
	private void moveProfileDown() {
		if (!(m_profileList.getInput() instanceof List)) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Object> profiles = (List<Object>)m_profileList.getInput();
		Object selected = m_profileList.getStructuredSelection().getFirstElement();
		int index = profiles.indexOf(selected);
		if (profiles.size() > 1 && index >= 0 && index < profiles.size() - 1) {
			profiles.set(index, profiles.get(index + 1));
			profiles.set(index + 1, selected);
			m_profileList.setSelection(new StructuredSelection(selected));
			m_profileList.setInput(profiles);
		}
	}


	private Table createServerTable(final Composite parent) {
		Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumWidth = 200;
		gd.heightHint = getTableHeightHint(table, 2);
		gd.horizontalSpan = 2;
		table.setLayoutData(gd);

		// columns
		TableColumn mountCol = new TableColumn(table, SWT.NONE);
		mountCol.setText("Server");
		mountCol.setWidth(250);
		mountCol.setResizable(true);

		return table;
	}

	/**
	 * The default font is swapped for the dialog font before measuring, so the item height matches
	 * what is drawn. The result is rows item heights, plus the header, plus rows - 1 grid lines.
	 * Example: rows 2, item 20, header 25, line width 1 gives 40 + 25 + 1 = 66.
	 */
	private int getTableHeightHint(final Table table, final int rows) {
		if (table.getFont().equals(JFaceResources.getDefaultFont())) {
			table.setFont(JFaceResources.getDialogFont());
		}
		int result = table.getItemHeight() * rows + table.getHeaderHeight();
		if (table.getLinesVisible()) {
			result += table.getGridLineWidth() * (rows - 1);
		}
		return result;
	}

    /**
     * Only providers that passed offersProfiles, which requires a REST address, are put in the
     * table, so the get() calls below have a value. Any other selection, whether empty or the
     * placeholder string, empties and disables the profile table.
     */
    private void serverSelected(final SelectionChangedEvent e) {
    	setErrorMessage(null);
    	m_restartQuestionAsked = false;
		if (e.getSelection() instanceof IStructuredSelection
						&& ((IStructuredSelection)e.getSelection()).getFirstElement()
										instanceof ExplorerServerContentProvider) {
			ExplorerServerContentProvider prov = (ExplorerServerContentProvider)((IStructuredSelection)e.getSelection())
							.getFirstElement();
			m_profileLocation.setText(prov.getRESTAddress().get().toString());
			m_profileList.setInput(new String[]{"Listing available profiles..."});
			new ListAvailableProfilesJob(prov.getRESTAddress().get()).schedule();
		} else {
			m_profileList.setInput(new String[0]);
			m_profileList.getControl().setEnabled(false);
		}
    }

    /**
     * Any text that parses as a URI starts a listing job, while a syntax error empties and
     * disables the profile table.
     */
    private void serverSelected(final String text) {
    	setErrorMessage(null);
    	m_restartQuestionAsked = false;
    	try {
			URI address = new URI(text);
			m_profileList.setInput(new String[]{"Listing available profiles..."});
			new ListAvailableProfilesJob(address).schedule();
		} catch (URISyntaxException ex) {
			m_profileList.setInput(new String[0]);
			m_profileList.getControl().setEnabled(false);
		}
    }

    /**
	 * Apply changes and ask for a restart if the profile preferences have changed.
	 */
	@Override
	public boolean performOk() {
		// Settings are written before the flag is checked. The method always returns true, so the
		// page never blocks the dialog from closing.
		updatePreferences();
        if (m_prefsChanged && !m_restartQuestionAsked) {
        	m_restartQuestionAsked = true;
        	if (MessageDialog.openQuestion(
                getShell(), "Restart workbench?",
                "Changes to customization profiles become only available after restarting the workbench.\n"
                        + "Do you want to restart the workbench now?")) {
                PlatformUI.getWorkbench().restart();
            }
        }
		return true;
	}

	/**
	 * When the address text does not parse, profiles are saved as disabled with no address and no
	 * profiles, whatever the checkbox shows. Otherwise the checked names are saved as strings in
	 * table order.
	 */
	private void updatePreferences() {

		URI baseAddress;
		try {
			baseAddress = new URI(m_profileLocation.getText());
		} catch (URISyntaxException ex) {
			baseAddress = null;
		}

		if (baseAddress != null) {
			List<String> selectedProfiles = Stream.of(m_profileList.getCheckedElements()).map(o -> o.toString()).collect(Collectors.toList());
			ProfileSettings.getInstance().setProfileSettings(m_enableProfiles.getSelection(), baseAddress, selectedProfiles);
		} else {
			ProfileSettings.getInstance().setProfileSettings(false, null, Collections.emptyList());
		}
	}

	@Override
	protected void performDefaults() {
		// Only the widgets are reset here; nothing is stored until performOk calls
		// updatePreferences.
		super.performDefaults();
		m_enableProfiles.setSelection(false);
		m_serverList.setSelection(null);
		m_profileLocation.setText("");
	}

	@Override
	public void dispose() {
		InstanceScope.INSTANCE.getNode(ProfileSettings.PREF_STORE_NAME)
                .removePreferenceChangeListener(m_prefChangeListener);
		super.dispose();
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// Every time the page becomes visible, a new search job refreshes the server table.
		if (visible) {
			new FindProfileServersJob().schedule();
		}
	}
}
