package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

public class ServerItemPropertiesDialog extends Dialog {
    private final RestServerExplorerFileStore m_workflow;

    /**
     * This colour is created once for the whole class and is shared by every dialog instance.
     */
    private static final Color ERROR_HIGHLIGHT_COLOR = new Color(Display.getDefault(), 255, 150, 150);

    private Label m_errMsg;

    /**
     * EnumMap keeps the entries in the enum's declaration order. Each property maps to the one
     * Text widget created for it.
     */
    private final Map<RepositoryItemProperty, Text> m_propertiesUI = new EnumMap<>(RepositoryItemProperty.class);

    /**
     * This is filled only in okPressed, so it stays empty if the dialog is cancelled.
     */
    private final Map<RepositoryItemProperty, String> m_properties = new EnumMap<>(RepositoryItemProperty.class);

    private final boolean m_allowEdit;

    /**
     * The columns of the property table with their default bounds and alignments.
     */
    private static enum PropertyColumns {
        NAME("Property Name", 200
            , SWT.LEFT),
        DESCRIPTION("Description", 200
            , SWT.LEFT),

        /** The type bound. */
        TYPE("Type", 70
            , SWT.CENTER),
        DEFAULT("Default Value", 100
            , SWT.CENTER),

        /** The value - the editable field -, bound. */
        VALUE("User Specified Value", 200
            , SWT.LEFT);

        private final String title;

        private final int bound;

        private final int alignment;

        private PropertyColumns(final String title, final int bound, final int alignment) {
            this.title = title;
            this.bound = bound;
            this.alignment = alignment;
        }

        private String title() {
            return title;
        }

        private int bound() {
            return bound;
        }

        private int alignment() {
            return alignment;
        }

    }

    /**
     * @param parentShell the parent shell
     * @param workflow the workflow whose properties are shown
     * @param isRO whether the properties are read-only
     */
    public ServerItemPropertiesDialog(final Shell parentShell, final RestServerExplorerFileStore workflow,
        final boolean isRO) {

        super(parentShell);
        // Only workflows are accepted. Any other item is rejected here, before any UI is built.
        if (workflow.fetchInfo().isWorkflow()) {
            m_workflow = workflow;
            // Editing needs both the caller's permission and the server's SET_PROPERTY relation on
            // the item. Without either, all value boxes are read-only.
            m_allowEdit = !isRO && workflow.fetchInfo().hasRelation(KnimeRelations.SET_PROPERTY);
        } else {
            throw new IllegalArgumentException("The item must be a workflow!");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets .Shell)
     */
    @Override
    protected void configureShell(final Shell newShell) {

        super.configureShell(newShell);
        newShell.setText("Server Item Properties");
    }

    /**
     * Creates the heading area.
     *
     * @param parent the parent composite to place the heading
     */
    private void createHeader(final Composite parent) {

        final Composite header = new Composite(parent, SWT.FILL);
        final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);

        final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));

        final Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);

        exec.setText(m_allowEdit ? "Edit Properties" : "View Properties");
        changeFont(parent.getDisplay(), exec, SWT.BOLD, 2);

        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        final Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(ImageRepository.getImage(SharedImages.ServerEditMetaInfo));
        execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        final Label description = new Label(header, SWT.WRAP);
        description.setBackground(white);
        description.setText(
            "Properties are used to define default behaviour for items on the server. Overriding the default value will define a new behaviour for the item.");
        final GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL, SWT.TOP, false, false, 1, 1);
        // The description wraps at the combined width of all columns, 200+200+70+100+200 = 770, so
        // it lines up with the table below.
        data.widthHint = Arrays.stream(PropertyColumns.values()).mapToInt(PropertyColumns::bound).sum();
        description.setLayoutData(data);

        createError(header);

    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {

        final Composite overall = new Composite(parent, SWT.FILL);
        final GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, false));

        createHeader(overall);

        createPropertyDialog(overall);

        return overall;
    }

    /**
     * Creates the dialog area containing the properties table.
     * 
     * @param parent the dialog parent
     */
    private void createPropertyDialog(final Composite parent) {

        final Composite composite = new Composite(parent, SWT.NONE);

        // The five columns must match the number of PropertyColumns constants. Each row creates
        // exactly one child per column, plus a separator that spans all five.
        final GridLayout layout = new GridLayout(5, false);
        composite.setLayout(layout);

        // The header labels must be created before any property rows. The five-column grid places
        // children in creation order, so each row fills exactly one line.
        setHeaderValues(composite);

        try {
            final List<RepositoryItemProperty> properties = m_workflow.getProperties().getProperties();
            for (final RepositoryItemProperty property : properties) {
                final String propertyValue = m_workflow.getPropertyValue(property);
                createPropertyEntry(composite, property, propertyValue);
            }
        } catch (final CoreException e) {
            // A failure to read the properties leaves the table with only its header row. The
            // server's message is shown in the error label.
            setErrorMessage(e.getMessage());
        }

        composite.requestLayout();
    }

    /**
     * Sets the header of the table.
     * 
     * @param parent the parent composite
     */
    private static void setHeaderValues(final Composite parent) {

        for (final PropertyColumns column : PropertyColumns.values()) {
            final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
            gridData.minimumWidth = column.bound();
            final Label name = new Label(parent, SWT.BORDER | SWT.CENTER);
            name.setText(column.title());
            name.setLayoutData(gridData);
            changeFont(parent.getDisplay(), name, SWT.BOLD, 0);
        }

    }

    /**
     * Changes the font style and size of the label.
     * 
     * @param display the display
     * @param name the label
     * @param style the font style to set
     * @param sizeIncrease the amount added to the font height
     */
    private static void changeFont(final Display display, final Label name, final int style, final int sizeIncrease) {
        // The FontData entries are changed in place and used to create a new Font. The label's
        // current font itself is left as it is.
        FontData[] fontData = name.getFont().getFontData();
        for (final FontData font : fontData) {
            font.setStyle(style);
            font.setHeight(font.getHeight() + sizeIncrease);
        }
        final Font changedFont = new Font(display, fontData);
        name.addDisposeListener(e -> changedFont.dispose());
        name.setFont(changedFont);
    }

    /**
     * Create the property entry panel.
     *
     * @param parent the parent composite
     * @param property the property to set
     * @param propertyValue the current value of the property
     */
    private void createPropertyEntry(final Composite parent, final RepositoryItemProperty property,
        final String propertyValue) {

        // the height of the description label of the current row
        int descriptionHeight = 0;

        // The column order here decides where each cell lands in the grid. DESCRIPTION must also
        // come before VALUE so that its height is known when the value box is sized.
        for (final PropertyColumns column : PropertyColumns.values()) {

            final GridData gridData = new GridData(column.alignment(), SWT.CENTER, true, true);

            final Label label;
            switch (column) {
                case NAME:

                    final Composite composite = new Composite(parent, SWT.FILL);
                    GridData data = new GridData(GridData.FILL_BOTH);
                    data.widthHint = column.bound();
                    composite.setLayoutData(data);
                    composite.setLayout(new GridLayout(2, false));

                    final String knimeText = "com.talbetia.enterprise.server.";
                    // Names with this prefix show the shortened form, with the full name available
                    // as a tooltip. These rows get an info icon as a second child of the
                    // two-column composite.
                    if (property.getName().startsWith(knimeText)) {
                        label = createLabel(composite, property.getName().replaceAll("^" + knimeText, ""), gridData,
                            column);
                        label.setToolTipText(property.getName());

                        final Label infoIcon = new Label(composite, SWT.NONE);
                        infoIcon.setImage(ImageRepository.getImage(SharedImages.Info_Outline));
                        infoIcon.setToolTipText(property.getName());

                    } else {
                        label = createLabel(composite, property.getName(), gridData, column);
                    }

                    break;
                case DESCRIPTION:

                    label = createLabel(parent, property.getDescription(), gridData, column);

                    // get the size of the description label, to create the value and default
                    // text box. They should be the
                    // same size, to wrap the text inside.
                    descriptionHeight = label.computeSize(column.bound(), SWT.DEFAULT).y;

                    break;
                case TYPE:

                    createLabel(parent, property.getType().toString(), gridData, column);

                    break;
                case DEFAULT:

                    createLabel(parent, property.getDefaultValue(), gridData, column);

                    break;
                case VALUE:

                    createValueTextBox(parent, property, propertyValue, descriptionHeight, column.bound(), gridData);

                    break;
                default:
                    break;
            }
        }

        // This is a zero-height bordered composite spanning all five columns, and it serves as a
        // row separator.
        final Composite line = new Composite(parent, SWT.BORDER);
        final GridData lineData = new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1);
        lineData.heightHint = 0;
        line.setLayoutData(lineData);
    }

    /**
     * Creates the value text box for the property table. This is the editable field, where the user can enter its value.
     * 
     * @param parent the parent composite
     * @param property the property to display
     * @param content the value
     * @param height the height of the description label to be used as text box size
     * @param width the width of the text box
     * @param gridData the grid data layout manager
     */
    private void createValueTextBox(final Composite parent, final RepositoryItemProperty property, final String content,
        final int height, final int width, final GridData gridData) {

        final Text value;

        if (property.getType() == RepositoryItemProperty.Type.STRING) {
            value = new Text(parent, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
            // set the same height as description
            gridData.heightHint = height > value.getLineHeight() * 3 ? value.getLineHeight()
                * (height / value.getLineHeight()) : value.getLineHeight() * 3;
        } else {
            value = new Text(parent, SWT.BORDER);
        }
        // This runs before the modify listener is added, so filling in the stored value never
        // triggers validation or toggles the OK button.
        value.setText(content);

        gridData.widthHint = width;
        value.setLayoutData(gridData);

        value.addModifyListener(e -> {
            // An empty box always counts as valid, so clearing a field never triggers the
            // highlight. Validation runs on the trimmed text, while the stored value is trimmed
            // again in getValueFromEntry.
            if (!value.getText().isEmpty() && !RepositoryItemProperty.isValidProperty(property, value.getText().trim())) {
                setErrorMessage("Invalid value for highlighted properties.");
                value.setBackground(ERROR_HIGHLIGHT_COLOR);
            } else {
                // An empty message is what enables the OK button, since toggleOKButton only checks
                // whether the error label is empty. It stays set while any other box is highlighted.
                value.setBackground(value.getDisplay().getSystemColor(SWT.COLOR_WHITE));
                setErrorMessage(m_propertiesUI.values().stream()
                    .anyMatch(t -> ERROR_HIGHLIGHT_COLOR.equals(t.getBackground()))
                        ? "Invalid value for highlighted properties." : "");
            }
            toggleOKButton();
        });

        if (!m_allowEdit) {
            value.setEditable(false);
        }

        m_propertiesUI.put(property, value);
    }

    /**
     * Creates the label used in each column.
     *
     * @param parent the parent composite
     * @param content the label content
     * @param gridData the grid data layout manager
     * @param column the column the label belongs to
     * @return its label
     */
    private static Label createLabel(final Composite parent, final String content, final GridData gridData,
        final PropertyColumns column) {

        final Label label = new Label(parent, SWT.WRAP);
        label.setText(content);
        label.setLayoutData(gridData);
        // The width hint is set on the same GridData that was already passed to the label, so it
        // still takes effect.
        gridData.widthHint = column.bound();
        label.setAlignment(column.alignment());

        return label;
    }

    /**
     * Creates the error message label.
     *
     * @param parent the parent composite
     */
    private void createError(final Composite parent) {

        m_errMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        final GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 2;
        m_errMsg.setLayoutData(gridData);
        m_errMsg.setText("");
        m_errMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

        // In read-only mode the permission notice occupies the error label. Edit mode starts with
        // an empty label in red, so the OK button stays enabled until a value fails validation.
        if (!m_allowEdit) {
            m_errMsg.setText("You don't have the permissions to change the properties of the workflow!");

        } else {
            // make it red so it's more easily seen
            m_errMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        }
    }

    /**
     * Show the error message.
     *
     * @param errMsg the error message to show
     */
    private void setErrorMessage(final String errMsg) {

        m_errMsg.setText(errMsg);
    }

    /**
     * Enables or disables the OK button, depending on whether an error message is present.
     */
    private void toggleOKButton() {
        // This must not run before the button bar exists. getButton returns null until then, so
        // setText calls made while the dialog area is being built must not trigger it early.
        getButton(IDialogConstants.OK_ID).setEnabled(m_errMsg.getText().isEmpty());
    }

    /**
     * @return the properties
     */
    public Map<RepositoryItemProperty, String> getProperties() {
        return m_properties;
    }

    /**
     * Saves the entered properties; values equal to the default value are stored as null.
     */
    @Override
    protected void okPressed() {

        for (final Entry<RepositoryItemProperty, Text> entry : m_propertiesUI.entrySet()) {

            m_properties.put(entry.getKey(),
                getValueFromEntry(entry).equals(entry.getKey().getDefaultValue()) ? null : getValueFromEntry(entry));
        }

        super.okPressed();
    }

    /**
     * Gets the value of a property from a property entry in a table.
     *
     * @param entry the entry, consisting of the property value and its corresponding UI representation
     * @return the value of the property
     */
    private static String getValueFromEntry(final Entry<RepositoryItemProperty, Text> entry) {

        // Non-string values are only trimmed. String values come from a multi-line box and may
        // contain line breaks, which are flattened into spaces here.
        if (entry.getKey().getType() != RepositoryItemProperty.Type.STRING) {
            return entry.getValue().getText().trim();
        } else {
            // replace newlines with empty space if the value is a string.
            final String value = entry.getValue().getText();
            // "\r\n" is replaced first so that a Windows line break becomes one space rather than
            // two. For example "a\r\nb" gives "a b". The whole result is then trimmed.
            return value.replace("\r\n", " ").replace("\n", " ").replace("\r", " ").trim();
        }
    }

}
