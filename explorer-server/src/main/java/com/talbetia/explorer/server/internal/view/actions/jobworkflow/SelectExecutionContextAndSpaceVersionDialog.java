/*
 * Runs a modal JFace dialog that lets the user pick an execution context and space version for a
 * Hub workflow before a new job is loaded. The choosing is done by an
 * ExecutionContextSpaceVersionSelector, which places its controls in the dialog area and its error
 * text in the header. The dialog itself only lays out the header, sets the OK button's state and
 * copies the choices out when OK is pressed. Callers read getExecutionContext and getSpaceVersion
 * after the dialog closes; both stay null unless OK was pressed.
 */
package com.talbetia.explorer.server.internal.view.actions.jobworkflow;

import com.talbetia.explorer.server.hub.ExecutionContextSpaceVersionSelector;
import com.talbetia.explorer.server.hub.HubExplorerFileStore;

import java.util.Optional;

import javax.json.JsonObject;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.util.pathresolve.SpaceVersion;
import org.knime.workbench.core.util.ImageRepository;

public class SelectExecutionContextAndSpaceVersionDialog extends Dialog {

	private final ExecutionContextSpaceVersionSelector m_executionContextSpaceVersionSelector;

	private JsonObject m_executionContext;

	/**
	 * Set only in okPressed; null after cancel or before the dialog is closed.
	 */
	private Optional<SpaceVersion> m_spaceVersion;

	protected SelectExecutionContextAndSpaceVersionDialog(final Shell parentShell,
			final HubExplorerFileStore workflow) {
		super(parentShell);

		// The change callback does nothing, so the OK button is not updated when the selection
		// changes later.
		m_executionContextSpaceVersionSelector = new ExecutionContextSpaceVersionSelector(workflow, () -> {
			// do nothing
		});
	}

	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select Execution Context");
	}

	@Override
	protected Control createDialogArea(final Composite parent) {

		final Composite dialogAreaContainer = new Composite(parent, SWT.SINGLE);
		final GridData dialogAreaContainerData = new GridData(SWT.FILL, SWT.FILL, true, true);
		dialogAreaContainer.setLayoutData(dialogAreaContainerData);
		dialogAreaContainer.setLayout(new GridLayout(1, false));

		final Composite container = new Composite(dialogAreaContainer, SWT.SINGLE);
		container.setLayoutData(dialogAreaContainerData);
		container.setLayout(new GridLayout(1, false));

		// The header goes into the outer container first, so it sits above the selector controls
		// added to parent.
		createHeader(dialogAreaContainer);
		m_executionContextSpaceVersionSelector.createExecutionContextSelection(parent);

		// The composite returned by the parent class is what JFace uses as the dialog area.
		return super.createDialogArea(parent);
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// JFace creates the button bar after the dialog area, so the selector's error state is
		// already known when OK's state is set here.
		super.createButtonsForButtonBar(parent);

		final Button okBtn = getButton(IDialogConstants.OK_ID);
		if (okBtn != null) {
			// OK is disabled when the selector reported an error while building its controls; the
			// state is not rechecked afterwards.
			okBtn.setEnabled(!m_executionContextSpaceVersionSelector.hasErrorMessage());
		}
	}

	@Override
	protected void okPressed() {
		// Choices are copied before super.okPressed closes the dialog and disposes the selector's
		// widgets.
		m_executionContext = m_executionContextSpaceVersionSelector.getExecutionContext();
		m_spaceVersion = m_executionContextSpaceVersionSelector.getSpaceVersion();
		super.okPressed();
	}

	private void createHeader(final Composite parent) {
		final Composite container = new Composite(parent, SWT.SINGLE);
		final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		container.setBackground(white);

		final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		container.setLayoutData(gridData);
		container.setLayout(new GridLayout(2, false));

		final Label titleLabel = new Label(container, SWT.NONE);
		titleLabel.setBackground(white);
		titleLabel.setText("Load new Job on KNIME Hub");

		// Changes copies of the parent font's data: each entry becomes bold and two points larger,
		// and a new font is built from them.
		final FontData[] fontData = parent.getFont().getFontData();
		for (final FontData font : fontData) {
			font.setStyle(SWT.BOLD);
			font.setHeight(font.getHeight() + 2);
		}
		titleLabel.setFont(new Font(parent.getDisplay(), fontData));
		titleLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		final Label knimeLogoLabel = new Label(container, SWT.NONE);
		knimeLogoLabel.setBackground(white);
		knimeLogoLabel.setImage(ImageRepository.getImage(ImageRepository.SharedImages.Execute));
		// Takes up the spare width and aligns to the end, pushing the image to the right edge of
		// the header.
		knimeLogoLabel.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

		// The selector's error message goes in the white header, below the title and image.
		m_executionContextSpaceVersionSelector.createExecutionContextError(container);
	}

	/**
	 * @return the executionContext
	 */
	public JsonObject getExecutionContext() {
		return m_executionContext;
	}

	/**
	 * @return the space version
	 */
	public Optional<SpaceVersion> getSpaceVersion() {
		return m_spaceVersion;
	}

}
