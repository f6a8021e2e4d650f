/*
 * Shows and edits a zoned date-time configuration value with three Swing widgets: a date chooser,
 * an HH:mm:ss time spinner and a sorted combo box of zone ids. It writes the value back to the
 * JSON builder as an ISO string. The value is read from a JSON string, or from the string under
 * "default" in a JSON object, and parsed leniently into a ZonedDateTime that is split across the
 * widgets. getZonedDateTime rebuilds it from those same widgets. The widgets are fields created
 * once in the constructor, so every read and write shares that state, and setValue must not run
 * before createTimePickerComponent.
 */
package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TreeSet;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DateEditor;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

import org.knime.time.util.DateTimeUtils;

/**
 * Zoned date configuration entry as simple date chooser that allows to choose
 * the date.
 *
 */
public class ZonedDateTimeConfigurationEntry extends ConfigurationEntry {

    /**
     * Its Date value is read back only through the editor's HH:mm:ss pattern, so its date part and
     * any milliseconds are ignored.
     */
    private JSpinner m_timeSpinner;

    /**
     * Only the calendar date of its Date is used, read in the system default zone.
     */
    private JDateChooser m_dateChooser;

    /**
     * Items are zone id strings, and the selected item is passed straight to ZoneId.of.
     */
    private JComboBox<String> m_zoneComboBox;

    private final JComponent m_comp;

    /**
     * Constructor
     *
     * @param key
     * @param object
     * @param builder
     */
    public ZonedDateTimeConfigurationEntry(final String key, final JsonObject object,
        final JsonObjectBuilder builder) {
        super(key, object, builder);
        // The widgets must exist before updateValue fills them, so these two steps cannot swap
        // places.
        m_comp = createTimePickerComponent();
        updateValue(object);
    }

    @Override
    public void addConfigurationValue() {
        // Stores the value as ZonedDateTime.toString, for example
        // 2021-03-04T10:15:30+09:00[Asia/Tokyo].
        getBuilder().add(getKey(), getZonedDateTime().toString());
    }

    private ZonedDateTime getZonedDateTime() {
        // Combines three independent sources: the chooser date converted with the system zone,
        // which undoes the conversion in setValue; the spinner value formatted as HH:mm:ss and
        // parsed back, so 10:15:30.250 becomes 10:15:30; and the selected zone id. The wall-clock
        // date and time are kept as shown, not shifted into the chosen zone.
        return ZonedDateTime.of(
            m_dateChooser.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
            LocalTime.parse(((DateEditor)m_timeSpinner.getEditor()).getFormat().format(m_timeSpinner.getValue())),
            ZoneId.of((String)m_zoneComboBox.getSelectedItem()));
    }

    @Override
    public JComponent getComponent() {
        return m_comp;
    }

    private JComponent createTimePickerComponent() {
        final JComponent comp = new JPanel(new GridBagLayout());

        //initialise the time spinner
        m_timeSpinner = new JSpinner(new SpinnerDateModel());
        // This pattern also defines the text that getZonedDateTime hands to LocalTime.parse, so it
        // has to stay parseable as an ISO local time.
        final DateEditor editor = new DateEditor(m_timeSpinner, "HH:mm:ss");
        editor.getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
        editor.getTextField().setFont(editor.getTextField().getFont().deriveFont(Font.PLAIN));
        m_timeSpinner.setEditor(editor);
        m_timeSpinner.setPreferredSize(new Dimension(200, 20));

        //initialize the date chooser
        m_dateChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", '_');
        ((JTextFieldDateEditor)m_dateChooser.getDateEditor()).setHorizontalAlignment(SwingConstants.RIGHT);
        m_dateChooser.setPreferredSize(new Dimension(200, 20));

        //initialize the combo box for the zone ids
        m_zoneComboBox = new JComboBox<>();
        // The TreeSet sorts the zone ids alphabetically for the list.
        for (String id : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
            // Each entry is the full zone id, so it can be selected and parsed directly.
            m_zoneComboBox.addItem(id);
        }
        m_zoneComboBox.setPreferredSize(new Dimension(200, 20));
        ((JLabel)m_zoneComboBox.getRenderer()).setBackground(Color.WHITE);

        //layout time spinner and label nicely
        final GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every add, which works because GridBagLayout copies
        // the constraints when a component is added; labels fill rows 0 to 2 of the first column.
        c.fill = GridBagConstraints.HORIZONTAL;

        final JLabel dateL = new JLabel("Date:");
        final JLabel timeL = new JLabel("Time:");
        final JLabel zoneL = new JLabel("Zone:");
        dateL.setFont(dateL.getFont().deriveFont(Font.PLAIN));
        timeL.setFont(timeL.getFont().deriveFont(Font.PLAIN));
        zoneL.setFont(zoneL.getFont().deriveFont(Font.PLAIN));

        c.gridy = 0;
        comp.add(dateL, c);
        c.gridy = 1;
        comp.add(timeL, c);
        c.gridy = 2;
        comp.add(zoneL, c);

        // From here on each widget goes to column 1, takes half of any spare width and keeps a 5
        // pixel gap to its label; these settings stay in force for all three adds.
        c.weightx = 0.5;
        c.gridx = 1;
        c.gridy = 0;
        c.insets.left = 5;
        comp.add(m_dateChooser, c);
        c.gridy = 1;
        comp.add(m_timeSpinner, c);
        c.gridy = 2;
        comp.add(m_zoneComboBox, c);

        return comp;
    }

    private void setValue(final ZonedDateTime zonedDateTime) {
        // A null value, such as one from a string no parser accepts, leaves all widgets as they
        // are.
        if (zonedDateTime != null) {

            //set the simple time part
            final Date value = Date.from(zonedDateTime.toLocalDateTime().atZone(ZoneId.systemDefault()).toInstant());
            // Date and time keep the original wall-clock values, shown by the widgets in the
            // system zone, while the combo box gets the original zone.
            if (value != null) {
                m_timeSpinner.setValue(value);
                m_dateChooser.setDate(value);
            }

            //set the zone
            final ZoneId zone = zonedDateTime.getZone();
            if (zone != null) {
                m_zoneComboBox.setSelectedItem(zone.getId());
            }
        }
    }

    /**
     * Tries the formats from most to least complete, so a full zoned string keeps its own zone. A
     * date-time without a zone gets the system zone, a date alone gets the current time of day, a
     * time alone gets today's date, and anything else yields null.
     */
    private static ZonedDateTime parseZonedDateTime(final String string) {
        if(DateTimeUtils.asZonedDateTime(string).isPresent()) {
            return DateTimeUtils.asZonedDateTime(string).get();
        } else if(DateTimeUtils.asLocalDateTime(string).isPresent()) {
            return ZonedDateTime.of(DateTimeUtils.asLocalDateTime(string).get(), ZoneId.systemDefault());
        } else if(DateTimeUtils.asLocalDate(string).isPresent()) {
            return ZonedDateTime.of(DateTimeUtils.asLocalDate(string).get(), LocalTime.now(), ZoneId.systemDefault());
        } else if (DateTimeUtils.asLocalTime(string).isPresent()) {
            return ZonedDateTime.of(LocalDate.now(), DateTimeUtils.asLocalTime(string).get(), ZoneId.systemDefault());
        } else {
            return null;
        }
    }

    @Override
    public void updateValue(final JsonValue value) {
        setValue(getZonedDateTimeFromValue(value));
    }

    private static ZonedDateTime getZonedDateTimeFromValue(final JsonValue value){
        // Accepts a plain JSON string or an object whose "default" member is a string; any other
        // shape is passed to the parser as an empty string.
        if(value.getValueType() == ValueType.STRING) {
            return parseZonedDateTime(((JsonString)value).getString());
        } else if(value.getValueType() == ValueType.OBJECT &&
            ((JsonObject)value).containsKey("default") &&
            ((JsonObject)value).get("default").getValueType() == ValueType.STRING) {
            return parseZonedDateTime(((JsonObject)value).getString("default"));
        } else {
            return parseZonedDateTime("");
        }
    }

    @Override
    public void reset() {
        // Reapplies the value of the object given at construction, dropping any edits made in the
        // widgets.
        updateValue(getObject());
    }

    @Override
    public boolean hasChanged() {
        // Compares the widget state with the value from the original object; if that value cannot
        // be parsed, the result is null and this reports a change. A chooser without a date has no
        // value to send.
        if (m_dateChooser.getDate() == null) {
            return false;
        }
        return !getZonedDateTime().equals(getZonedDateTimeFromValue(getObject()));
    }

}
