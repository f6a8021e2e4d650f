/*
 * Builds and edits the SWT form for a job's schedule: a start time, an optional repeat with an
 * end, day-of-week, day-of-month, month and time-of-day filters, skip and disable flags, and a
 * retry count. Every widget change routes into widgetSelected. That method validates the tab
 * selections, rebuilds the shared m_timeIntervals list from the time rows, and refreshes the "next
 * execution" preview by building a schedule. Two output forms come from the same widgets:
 * getSchedule returns a client JobSchedule subtype, and getScheduleREST returns a REST JobSchedule
 * built with its builder. The two loadSchedule overloads do the reverse and fill the widgets. Each
 * then calls toggleRepeatedExecution and widgetSelected so that visibility and the preview match
 * the loaded values.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByDayJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByHourJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.ScheduleFilter;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule.DelayType;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.TimeInterval;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.cxf.common.util.CollectionUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.knime.core.util.Version;

/**
 * Composite which allows to specify a schedule and an option to skip the execution of an outgoing scheduled job, if the
 * previous job is still running. As the number of settings is a lot, this composite is split into subcomposites.
 *
 * Options:
 * <P>
 * <UL>
 * <LI>checkbox to enable/disable the schedule</LI>
 * <LI>dates for starting and finishing the job</LI>
 * <LI>checkbox to indicate, if the job should be scheduled again?</LI>
 * <LI>if repeated schedule: define ending date</LI>
 * <LI>if repeated schedule: define interval (day, hour, minute) including number</LI>
 * <LI>if repeated schedule: optionally specific time frames in a day: start and end time</LI>
 * <LI>if repeated schedule: optionally limitation of days in the week</LI>
 * <LI>if repeated schedule: optionally limitation of days in the month</LI>
 * <LI>if repeated schedule: optionally limitation of all months</LI>
 * <LI>if repeated schedule: optionally don't execute the next job if the previous one is still running</LI>
 * </UL>
 * </P>
 */
public class ScheduleComposite extends Composite implements SelectionListener {

    /**
     * Start date and start time of the first run. SWT DateTime months are zero-based, so each read
     * here adds 1 and each write subtracts 1.
     */
    private DateTime m_startDay;

    private DateTime m_startTime;

    /**
     * End date and end time. They are read only when repeat is selected and m_withEnd is checked;
     * otherwise the schedule has no end.
     */
    private DateTime m_endDay;

    private DateTime m_endTime;

    /**
     * Master switch. While it is unchecked, getSchedule and getScheduleREST return an empty
     * Optional, and the repeat checkbox is forced off.
     */
    private Button m_withSchedule;

    private Button m_withEnd;

    /**
     * Copied into the schedule's disabled flag. While it is checked, the next-execution preview is
     * left blank.
     */
    private Button m_scheduleDisabled;

    private Button m_skipIfPreviousRunning;

    private Button m_repeatedExecution;

    /**
     * Read-only unit selector. Its text is compared with the literals "minutes", "hours" and
     * "days" when a schedule is built, so these strings must match the items added in the
     * constructor.
     */
    private Combo m_repeatUnit;

    /**
     * Repeat count in the unit chosen in m_repeatUnit, limited to 1..10000. It is ignored in
     * fixed-start-time mode, where the delay is always one minute.
     */
    private Spinner m_repeatInterval;

    /**
     * Shared status line shown in red. It holds validation errors, merge notices, and the
     * unsupported-server notice. getFilter reuses its text as the exception message.
     */
    private Label m_messages;

    private Label m_filterDescription;

    /**
     * One checkbox per weekday. Index i stands for DayOfWeek.of(i + 1), so index 0 is Monday, both
     * when reading and when loading.
     */
    private final List<Button> m_daysOfWeek = new ArrayList<>();

    /**
     * Thirty-one numbered checkboxes and a final "Last" one at index 31. getFilter maps index i to
     * day i + 1, so "Last" goes out as 32, and loading maps 32 back to index 31.
     */
    private final List<Button> m_daysOfMonth = new ArrayList<>();

    /**
     * One checkbox per month. Index i stands for Month.of(i + 1).
     */
    private final List<Button> m_months = new ArrayList<>();

    private CTabFolder m_tabbedComposite;

    private Composite m_repeatedExecutionComposite;

    /**
     * When false, the filter checkboxes, the end date controls, and the skip and disable options
     * are disabled.
     */
    private final boolean m_advancedScheduling;

    /**
     * When false, the time-row widgets (m_timeComposite, m_timeScrollComposite, the add/remove
     * buttons and the time lists) are never created. Code that touches them checks this flag
     * first.
     */
    private final boolean m_timeFilter;

    private Button m_toggleDaysOfMonth;

    private Label m_nextExecution;

    /**
     * Formats the preview as the short weekday name, a space, and the locale's short date-time. It
     * uses the default locale because no locale is given.
     */
    private static final DateTimeFormatter DATE_FORMATTER = new DateTimeFormatterBuilder().appendText(
        ChronoField.DAY_OF_WEEK, TextStyle.SHORT).appendLiteral(' ').append(
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)).toFormatter();

    private Label m_firstExecutionLabel;

    private Label m_lastExecutionLabel;

    /**
     * The start-time pickers of the time rows, one per row. The entry at an index pairs with the
     * entry at the same index in m_endingTimes.
     */
    private final List<DateTime> m_startingTimes = new ArrayList<>();

    /**
     * The end-time pickers, parallel to m_startingTimes. They are hidden in fixed-start-time mode.
     */
    private final List<DateTime> m_endingTimes = new ArrayList<>();

    /**
     * Time filter passed to getFilter. It starts as the whole day and is replaced by
     * checkOverlappingTimes on each widgetSelected when time filters are supported.
     */
    private List<TimeInterval> m_timeIntervals = ScheduleFilter.WHOLE_DAY;

    private ScrolledComposite m_timeScrollComposite;

    private Composite m_timeComposite;

    /**
     * Non-button labels in the time grid, in creation order. It starts with the two column headers
     * and the first row's hyphen (three labels). Later rows push an optional alignment label and
     * then a hyphen, so removeTimeLine can pop them in reverse.
     */
    private final Stack<Label> m_timeLabelStack = new Stack<>();

    private Button m_addTimeLineButton;

    private Button m_removeTimeLineButton;

    private final Version m_serverVersion;

    /**
     * Set false when checkOverlappingTimes throws. getFilter then refuses to build a filter and
     * throws the stored message instead.
     */
    private boolean m_validTimes = true;

    /**
     * The two radio buttons choose between repeating at an interval and repeating at the fixed
     * start times of the time rows. Exactly one is selected at a time.
     */
    private final Button m_repeatEveryButton;

    private final Button m_repeatFixedTimeButton;

    private CTabItem m_timeTab;

    /**
     * Retry count, 0..1000, returned by getExecutionRetries. It is enabled only for a scheduled
     * job on a server at least VERSION_413.
     */
    private Spinner m_retriesSpinner;

    private Label m_retryLabel;

    /**
     * Whether the user may change the skip option. When false, the checkbox stays disabled, and
     * loading a schedule keeps the constructor's default selection.
     */
    private final boolean m_enableSkipExecutionCheckbox;

    /**
     * Creates a new instance of {@code ScheduleComposite}.
     *
     * @param parent the parent composite
     * @param style the composites style
     * @param advancedScheduling if advanced schedule features like filters are supported by the server
     * @param timeFilter if time filters are supported by the server
     * @param serverVersion the version of the server
     * @param defaultSkipExecution the initial selection of the skip execution option
     * @param enableSkipExecution if the skip execution option can be changed
     */
    public ScheduleComposite(final Composite parent, final int style, final boolean advancedScheduling,
        final boolean timeFilter, final Version serverVersion, final boolean defaultSkipExecution,
        final boolean enableSkipExecution) {
        super(parent, style);
        m_advancedScheduling = advancedScheduling;
        m_timeFilter = timeFilter;
        m_serverVersion = serverVersion;
        m_enableSkipExecutionCheckbox = enableSkipExecution;

        // main layout
        final GridLayout layout = new GridLayout(1, false);
        setLayout(layout);

        // start and end of the schedule
        createTimeComposite(this);

        // Widgets are added to this one-column grid in creation order, so the order of these calls
        // is the top-to-bottom order of the form.
        createExecutionRetriesComposite(this);

        // repeat execution checkbox
        m_repeatedExecution = new Button(this, SWT.CHECK);
        m_repeatedExecution.setText("Repeat execution");
        // Stays disabled until "Schedule job" is checked. The schedule checkbox listener enables
        // it.
        m_repeatedExecution.setEnabled(false);

        // content for advanced scheduling setup
        m_repeatedExecutionComposite = new Composite(this, SWT.NONE);
        // Three columns, so the first row holds the "Repeat every" radio, the interval spinner and
        // the unit combo.
        m_repeatedExecutionComposite.setVisible(false);
        m_repeatedExecutionComposite.setLayout(new GridLayout(3, false));

        //Repeat scheduling
        m_repeatEveryButton = new Button(m_repeatedExecutionComposite, SWT.RADIO);
        m_repeatEveryButton.setText("Repeat every ");
        m_repeatEveryButton.setSelection(true);

        m_repeatInterval = new Spinner(m_repeatedExecutionComposite, SWT.BORDER);
        m_repeatInterval.setMinimum(1);
        m_repeatInterval.setMaximum(10000);
        m_repeatInterval.setSelection(1);
        m_repeatInterval.pack();
        // Changing the interval or the unit reruns validation and refreshes the preview.
        m_repeatInterval.addSelectionListener(this);
        m_repeatUnit = new Combo(m_repeatedExecutionComposite, SWT.READ_ONLY);
        m_repeatUnit.add("minutes");
        m_repeatUnit.add("hours");
        m_repeatUnit.add("days");
        m_repeatUnit.setText("hours");
        m_repeatUnit.setSize(20, 20);
        m_repeatUnit.addSelectionListener(this);

        //Repeat at fixed start times

        m_repeatFixedTimeButton = new Button(m_repeatedExecutionComposite, SWT.RADIO);
        m_repeatFixedTimeButton.setText("Repeat at fixed start times    ");
        m_repeatFixedTimeButton.setSelection(false);
        // Spans two of the three columns. The third cell of this row is left for the label in the
        // unsupported case below.
        GridData data = new GridData();
        data.horizontalSpan = 2;
        m_repeatFixedTimeButton.setLayoutData(data);
        // SWT sends a selection event both to the radio that becomes selected and to the one that
        // loses selection. The getSelection check lets only the newly selected button switch the
        // mode.
        m_repeatFixedTimeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (m_repeatFixedTimeButton.getSelection()) {
                    changeRepeatType(true);
                    ScheduleComposite.this.widgetSelected(e);
                }
            }
        });
        // Fixed start times depend on the time-of-day filter, so without server support this radio
        // cannot be chosen.
        m_repeatFixedTimeButton.setEnabled(m_timeFilter);
        if (!m_timeFilter) {
            //Put empty label in first column to align content    |-o Repeat at fixed start
            new Label(m_repeatedExecutionComposite, SWT.NONE);
            // This represents:           o Requires KNIME Server ... or higher. Current version is ...
            final Label disabledLabel = new Label(m_repeatedExecutionComposite, SWT.NONE);
            disabledLabel.setText(
                "Requires KNIME Server " + KnimeServerConstants.VERSION_49 + " or higher. Current version is " + m_serverVersion);
            data = new GridData();
            data.horizontalSpan = 3;
            data.horizontalIndent = 23;
            disabledLabel.setLayoutData(data);
        }

        // The same selection guard as the fixed-time radio, here switching back to interval mode.
        m_repeatEveryButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (m_repeatEveryButton.getSelection()) {
                    changeRepeatType(false);
                    ScheduleComposite.this.widgetSelected(e);
                }
            }
        });

        // description of advanced options
        m_filterDescription = new Label(this, SWT.NONE);
        m_filterDescription.setText("Restrict months, days, and times for execution");
        m_filterDescription.setVisible(false);

        // tabbed sub composite for advanced options
        m_tabbedComposite = new CTabFolder(this, SWT.BORDER | SWT.FLAT);
        m_tabbedComposite.setVisible(false);
        // Fills the remaining space, so the tab folder grows with the dialog.
        m_tabbedComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // days of week tab, the content is already created, needed for creation of schedule object
        createDayOfWeekComposite(m_tabbedComposite);

        // days of month tab, the content is already created, needed for creation of schedule object
        createDayOfMonthComposite(m_tabbedComposite);

        // months tab, the content is already created, needed for creation of schedule object
        createMonthsComposite(m_tabbedComposite);

        // time of day tab, the content is already created, needed for creation of schedule object
        createTimeOfDayComposite(m_tabbedComposite);

        // show days of week tab initially
        m_tabbedComposite.setSelection(0);

        // skip if previous job is still running
        m_skipIfPreviousRunning = new Button(this, SWT.CHECK);
        m_skipIfPreviousRunning.setText("Skip execution if previous job is still running");
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        m_skipIfPreviousRunning.setLayoutData(gd);
        // Hidden until repeat is selected, because skipping applies only to repeating jobs.
        m_skipIfPreviousRunning.setVisible(false);
        // initial selection of the skip option
        m_skipIfPreviousRunning.setSelection(defaultSkipExecution);
        // The default selection still applies when the box is disabled, and getSchedule reads the
        // selection whatever the enabled state.
        m_skipIfPreviousRunning.setEnabled(enableSkipExecution);

        // disable schedule checkbox
        m_scheduleDisabled = new Button(this, SWT.CHECK);
        m_scheduleDisabled.setText("Disable schedule");
        gd = new GridData();
        gd.horizontalSpan = 2;
        m_scheduleDisabled.setLayoutData(gd);
        m_scheduleDisabled.setVisible(false);
        // Recolors the checkbox and then refreshes the preview, which is blank while the schedule
        // is disabled.
        m_scheduleDisabled.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleScheduleDisabled();
                ScheduleComposite.this.widgetSelected(e);
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // not used
            }
        });


        // if repeat check box is selected show advanced options, otherwise hide them
        m_repeatedExecution.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Shows or hides all repeat widgets first. When repeat is switched off, only the
                // preview is refreshed, because toggleRepeatedExecution has already cleared the
                // messages.
                toggleRepeatedExecution();
                if (m_repeatedExecution.getSelection()) {
                    ScheduleComposite.this.widgetSelected(e);
                } else {
                    updateNextScheduleLabel();
                }
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // not used
            }
        });

        // next execution label
        m_nextExecution = new Label(this, SWT.WRAP);
        // Wraps and fills horizontally so a long preview text does not widen the dialog.
        m_nextExecution.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // messages label
        m_messages = new Label(this, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd.horizontalSpan = 2;
        gd.grabExcessVerticalSpace = false;
        m_messages.setLayoutData(gd);
        // Starts as a single space, so the label takes up a line of height before any message
        // arrives.
        m_messages.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
        m_messages.setText(" ");
        // This block must run after the tabs are built, because it disables their checkboxes and
        // m_toggleDaysOfMonth, which are null until then.
        if (!m_advancedScheduling) {
            m_daysOfWeek.stream().forEach(b -> b.setEnabled(false));
            m_daysOfMonth.stream().forEach(b -> b.setEnabled(false));
            m_months.stream().forEach(b -> b.setEnabled(false));
            m_toggleDaysOfMonth.setEnabled(false);
            m_skipIfPreviousRunning.setEnabled(false);
            m_scheduleDisabled.setEnabled(false);
            m_messages.setText("Server does not support advanced scheduling options!");
        }
        // Sizes the composite to the preferred size of all its children, including the hidden
        // repeat widgets.
        pack();
    }

    /**
     * Makes every repeat-only widget follow the repeat checkbox. The end date stays disabled
     * unless both repeat and "with end" are checked, and the end checkbox also needs advanced
     * scheduling. Switching repeat on also reruns validation; switching it off clears the message
     * line.
     */
    private void toggleRepeatedExecution() {
        m_repeatedExecutionComposite.setVisible(m_repeatedExecution.getSelection());
        m_tabbedComposite.setVisible(m_repeatedExecution.getSelection());
        m_filterDescription.setVisible(m_repeatedExecution.getSelection());
        m_skipIfPreviousRunning.setVisible(m_repeatedExecution.getSelection());
        m_scheduleDisabled.setVisible(m_repeatedExecution.getSelection());
        m_withEnd.setEnabled(m_advancedScheduling && m_repeatedExecution.getSelection());
        // The "Last execution" label follows the schedule checkbox too, so it stays greyed out for
        // an unscheduled job even when repeat is selected.
        m_lastExecutionLabel.setEnabled(m_withSchedule.getSelection() && m_repeatedExecution.getSelection());
        m_endDay.setEnabled(m_repeatedExecution.getSelection() && m_withEnd.getSelection());
        m_endTime.setEnabled(m_repeatedExecution.getSelection() && m_withEnd.getSelection());
        if (m_repeatedExecution.getSelection()) {
            widgetSelected(null);
        } else {
            m_messages.setText("");
        }
    }

    /**
     * Shows the disable checkbox in dark red while it is checked and black otherwise. It runs
     * after loads and on each click.
     */
    private void toggleScheduleDisabled() {
        // The colors should be swapped, if the schedule gets or gets not disabled.
        if (m_scheduleDisabled.getSelection()) {
            m_scheduleDisabled.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
        } else {
            m_scheduleDisabled.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        }
    }

    /**
     * Four-column grid. The first row is the "Schedule job" checkbox across all four cells. Next
     * come a first-execution row and a last-execution row, each with a leading cell, a label, a
     * date picker and a time picker. Every control below the checkbox starts disabled.
     */
    private Composite createTimeComposite(final Composite parent) {
        final Composite p = new Composite(parent, SWT.NONE);
        p.setLayout(new GridLayout(4, false));
        m_withSchedule = new Button(p, SWT.CHECK);
        m_withSchedule.setText("Schedule job");

        GridData gd = new GridData();
        gd.horizontalSpan = 4;
        m_withSchedule.setLayoutData(gd);

        // first day
        new Label(p, SWT.NONE);
        // The empty label above fills the leading cell so that this row lines up with the
        // last-execution row, whose leading cell holds the m_withEnd checkbox.
        m_firstExecutionLabel = new Label(p, SWT.NONE);
        m_firstExecutionLabel.setText("First execution");
        m_firstExecutionLabel.setEnabled(false);
        m_startDay = new DateTime(p, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = false;
        gd.widthHint = 130;
        m_startDay.setLayoutData(gd);
        m_startDay.setEnabled(false);
        m_startDay.addSelectionListener(this);

        // start time
        m_startTime = new DateTime(p, SWT.TIME | SWT.SHORT | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = false;
        gd.widthHint = 150;
        m_startTime.setLayoutData(gd);
        m_startTime.setEnabled(false);
        m_startTime.addSelectionListener(this);

        // last day
        m_withEnd = new Button(p, SWT.CHECK);
        // Enabled only once both a schedule and repeat are selected (see toggleRepeatedExecution).
        m_withEnd.setEnabled(false);
        m_lastExecutionLabel = new Label(p, SWT.NONE);
        m_lastExecutionLabel.setText("Last execution");
        m_lastExecutionLabel.setEnabled(false);
        m_endDay = new DateTime(p, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = false;
        gd.widthHint = 130;
        m_endDay.setLayoutData(gd);
        m_endDay.setEnabled(false);
        m_endDay.addSelectionListener(this);

        // end time
        m_endTime = new DateTime(p, SWT.TIME | SWT.SHORT | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = false;
        gd.widthHint = 150;
        m_endTime.setLayoutData(gd);
        m_endTime.setEnabled(false);
        m_endTime.addSelectionListener(this);

        // Enables the end pickers and their label from the checkbox state, then revalidates so the
        // preview reflects the new end.
        m_withEnd.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                ScheduleComposite.this.m_endDay.setEnabled(ScheduleComposite.this.m_withEnd.getSelection());
                ScheduleComposite.this.m_endTime.setEnabled(ScheduleComposite.this.m_withEnd.getSelection());
                ScheduleComposite.this.m_lastExecutionLabel
                    .setEnabled(ScheduleComposite.this.m_withEnd.getSelection());
                ScheduleComposite.this.widgetSelected(e);
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // not used
            }
        });

        m_withSchedule.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Enables or disables the controls that depend on whether a schedule exists. The
                // end checkbox and the last-execution label also require repeat.
                ScheduleComposite.this.m_firstExecutionLabel
                    .setEnabled(ScheduleComposite.this.m_withSchedule.getSelection());
                ScheduleComposite.this.m_startDay.setEnabled(ScheduleComposite.this.m_withSchedule.getSelection());
                ScheduleComposite.this.m_startTime.setEnabled(ScheduleComposite.this.m_withSchedule.getSelection());
                ScheduleComposite.this.m_withEnd.setEnabled(ScheduleComposite.this.m_withSchedule.getSelection()
                    && ScheduleComposite.this.m_repeatedExecution.getSelection());
                ScheduleComposite.this.m_lastExecutionLabel.setEnabled(ScheduleComposite.this.m_withSchedule.getSelection()
                    && ScheduleComposite.this.m_repeatedExecution.getSelection());
                ScheduleComposite.this.m_repeatedExecution.setEnabled(ScheduleComposite.this.m_withSchedule.getSelection());
                // Unchecking "Schedule job" also clears repeat, so the next schedule enable starts
                // as a one-off run.
                if (!ScheduleComposite.this.m_withSchedule.getSelection()) {
                    ScheduleComposite.this.m_repeatedExecution.setSelection(false);
                }
                ScheduleComposite.this.m_scheduleDisabled
                    .setVisible(ScheduleComposite.this.m_repeatedExecution.getSelection());
                // Skip can be edited only if the constructor allowed it and a schedule exists.
                // Retries also need a server at least VERSION_413.
                ScheduleComposite.this.m_skipIfPreviousRunning
                    .setEnabled(ScheduleComposite.this.m_enableSkipExecutionCheckbox && ScheduleComposite.this.m_withSchedule.getSelection());
                ScheduleComposite.this.m_retryLabel
                    .setEnabled(ScheduleComposite.this.m_withSchedule.getSelection() && ScheduleComposite.this.m_serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_413));
                ScheduleComposite.this.m_retriesSpinner
                .setEnabled(ScheduleComposite.this.m_withSchedule.getSelection() && ScheduleComposite.this.m_serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_413));
                // Reapplies repeat visibility after repeat may have been cleared, then recomputes
                // or blanks the preview.
                toggleRepeatedExecution();
                updateNextScheduleLabel();
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // not used
            }
        });
        // Without advanced scheduling the end controls stay off here. toggleRepeatedExecution also
        // keeps m_withEnd off in that case.
        if (!m_advancedScheduling) {
            m_withEnd.setEnabled(false);
            m_lastExecutionLabel.setEnabled(false);
            m_endDay.setEnabled(false);
            m_endTime.setEnabled(false);
        }
        return p;
    }

    /**
     * Label and spinner for retries, both disabled until a schedule is selected. On servers older
     * than VERSION_413, a greyed note is added to explain why the spinner cannot be used.
     */
    private void createExecutionRetriesComposite(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setVisible(true);
        composite.setLayout(new GridLayout(3, false));

        m_retryLabel = new Label(composite, SWT.NONE);
        m_retryLabel.setText("Execution retries");
        m_retryLabel.setToolTipText("The number of execution retries if a job fails.");
        m_retriesSpinner = new Spinner(composite, SWT.BORDER);
        m_retriesSpinner.setMinimum(0);
        m_retriesSpinner.setMaximum(1000);
        m_retriesSpinner.setSelection(0);
        m_retriesSpinner.pack();
        m_retriesSpinner.addSelectionListener(this);
        m_retriesSpinner.setToolTipText("The number of execution retries if a job fails.");

        m_retryLabel.setEnabled(false);
        m_retriesSpinner.setEnabled(false);
        if (!m_serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_413)) {
            Label outdatedLabel = new Label(composite, SWT.NONE);
            outdatedLabel.setText("Requires KNIME Server " + KnimeServerConstants.VERSION_413 + " or newer");
            outdatedLabel.setEnabled(false);
        }
    }

    /**
     * Adds the weekday tab with seven checkboxes, Monday to Sunday, named in the default locale.
     * All start checked, so a new repeat has no weekday restriction.
     */
    private void createDayOfWeekComposite(final CTabFolder parent) {
        final CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Days of week");
        final Composite days = new Composite(parent, SWT.NONE);
        days.setLayout(new GridLayout(3, true));
        m_daysOfWeek.clear();
        // The list is cleared before filling, so index i always matches DayOfWeek.of(i + 1).
        for (int i = 1; i <= 7; i++) {
            final Button b = new Button(days, SWT.CHECK);
            b.setText(DayOfWeek.of(i).getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()));
            b.setSelection(true);
            b.addSelectionListener(this);
            m_daysOfWeek.add(b);
        }
        tab.setControl(days);
    }

    /**
     * Adds the day-of-month tab in a seven-column grid. The numbered days start checked and "Last"
     * starts unchecked.
     */
    private void createDayOfMonthComposite(final CTabFolder parent) {
        final CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Days of month");
        final Composite days = new Composite(parent, SWT.NONE);
        days.setLayout(new GridLayout(7, true));
        m_daysOfMonth.clear();
        // Thirty-one buttons plus "Last" make 32 cells: four full rows of 7 and four cells of a
        // fifth row. The empty label takes the fifth cell and the toggle button spans the last
        // two.
        for (int i = 1; i <= 31; i++) {
            final Button b = new Button(days, SWT.CHECK);
            b.setText(Integer.toString(i));
            b.setSelection(true);
            b.addSelectionListener(this);
            m_daysOfMonth.add(b);
        }
        final Button b = new Button(days, SWT.CHECK);
        b.setText("Last");
        b.addSelectionListener(this);
        m_daysOfMonth.add(b);

        // empty label to skip the Last-Button and 1/2 row
        new Label(days, SWT.NONE);
        m_toggleDaysOfMonth = new Button(days, SWT.NONE);
        m_toggleDaysOfMonth.setText("Toggle all");
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        gd.grabExcessHorizontalSpace = false;
        m_toggleDaysOfMonth.setLayoutData(gd);
        m_toggleDaysOfMonth.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Inverts each box on its own rather than setting them all one way. With days 1-31
                // checked and "Last" unchecked, one click gives only "Last" checked.
                for (Button btn : m_daysOfMonth) {
                    btn.setSelection(!btn.getSelection());
                }
                ScheduleComposite.this.widgetSelected(e);
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
              // not used
            }

        });
        tab.setControl(days);
    }

    /**
     * Adds the months tab: twelve checkboxes named in the default locale, all checked, in calendar
     * order so index i is Month.of(i + 1).
     */
    private void createMonthsComposite(final CTabFolder parent) {
        final CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Months");
        final Composite months = new Composite(parent, SWT.NONE);
        months.setLayout(new GridLayout(3, true));
        m_months.clear();
        for (int i = 1; i <= 12; i++) {
            final Button b = new Button(months, SWT.CHECK);
            b.setSelection(true);
            b.setText(Month.of(i).getDisplayName(TextStyle.FULL, Locale.getDefault()));
            b.addSelectionListener(this);
            m_months.add(b);
        }
        tab.setControl(months);
    }

    /**
     * Builds the time-of-day tab. With server support it is a scrollable four-column grid of
     * header labels, one start/end row, and the add and remove buttons. The first row covers 00:00
     * to 23:59, the whole day. Without support, the tab holds only a centered notice.
     */
    private void createTimeOfDayComposite(final CTabFolder parent) {
        m_timeTab = new CTabItem(parent, SWT.NONE);
        m_timeTab.setText("Time frames");
        // Only this branch creates the time widgets and lists, which is why other code checks
        // m_timeFilter before touching them.
        if (m_timeFilter) {
            m_timeScrollComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
            m_timeScrollComposite.setLayout(new GridLayout());
            m_timeScrollComposite.setLayoutData(new GridData());

            /* composite to contain all the time widgets */
            m_timeComposite = new Group(m_timeScrollComposite, SWT.NONE);
            // Four columns: a button or alignment label, the start picker, a hyphen, and the end
            // picker.
            m_timeComposite.setLayout(new GridLayout(4, false));


            /* Adding a empty label in front to align the start times */
            new Label(m_timeComposite, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
            Label label = new Label(m_timeComposite, SWT.NONE);
            label.setText("Start (incl.)");
            label.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false, 1, 1));
            m_timeLabelStack.push(label);

            /* Adding a empty label in front to align the end times */
            new Label(m_timeComposite, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
            label = new Label(m_timeComposite, SWT.NONE);
            label.setText("End (incl.)");
            label.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false, 1, 1));
            m_timeLabelStack.push(label);
            // The header row is now complete, so the add button goes into the first cell of the
            // first data row.
            m_timeComposite.layout(true);

            /* add/remove the time field buttons */
            m_addTimeLineButton = new Button(m_timeComposite, SWT.NONE);
            m_addTimeLineButton.setText("+");
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
            m_addTimeLineButton.setLayoutData(gd);

            /* add first single entry to schedule composite */
            final DateTime startTime = new DateTime(m_timeComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
            // A new row starts at midnight; its end picker defaults to 23:59.
            startTime.setMinutes(0);
            startTime.setHours(0);
            startTime.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // In fixed-start-time mode, the schedule start follows the earliest row start,
                    // so editing any row start recomputes it.
                    if (m_repeatFixedTimeButton.getSelection()) {
                        adjustStartTime();
                    }
                    ScheduleComposite.this.widgetSelected(e);
                }

            });
            gd = new GridData();
            gd.grabExcessHorizontalSpace = false;
            gd.widthHint = 150;
            startTime.setLayoutData(gd);
            m_startingTimes.add(startTime);

            label = new Label(m_timeComposite, SWT.NONE);
            label.setText("-");
            label.setEnabled(true);
            m_timeLabelStack.push(label);
            /* Set selection and fix the size of the DateTime item */
            final DateTime endTime = new DateTime(m_timeComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
            endTime.setMinutes(59);
            endTime.setHours(23);
            endTime.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    ScheduleComposite.this.widgetSelected(e);
                }
            });
            // Shares the start picker's layout data, so both pickers are 150 pixels wide.
            endTime.setLayoutData(gd);
            m_endingTimes.add(endTime);

            //Remove button to handle removing of time ranges
            m_removeTimeLineButton = new Button(m_timeComposite, SWT.NONE);
            gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
            m_removeTimeLineButton.setLayoutData(gd);

            // One mouse-up handler serves both buttons and tells them apart by the event source.
            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mouseUp(final MouseEvent e) {
                    if (e.getSource().equals(m_addTimeLineButton)) {
                        addTimeLine();
                    } else {
                        removeTimeLine();
                    }
                }
            };
            m_addTimeLineButton.addMouseListener(mouseAdapter);
            m_removeTimeLineButton.setText("-");
            /* removing is not possible from the beginning on */
            m_removeTimeLineButton.setEnabled(false);
            // The remove button becomes the first cell of the second data row. addTimeLine relies
            // on this layout when it decides where to add alignment labels.
            m_removeTimeLineButton.addMouseListener(mouseAdapter);


            //Finalize the settings
            m_timeScrollComposite.setContent(m_timeComposite);
            m_timeScrollComposite.setExpandHorizontal(true);
            m_timeScrollComposite.setExpandVertical(true);
            m_timeTab.setControl(m_timeScrollComposite);

        } else {
            // A FillLayout with a 60-pixel vertical margin centers the notice vertically in the
            // tab.
            final Composite composite = new Composite(parent, SWT.NONE);
            final FillLayout layout = new FillLayout();
            layout.marginHeight = 60;
            composite.setLayout(layout);
            final Label label = new Label(composite, SWT.CENTER);
            label.setText("This filter requires KNIME Server " + KnimeServerConstants.VERSION_49 + " or higher.\n"
                + "Current version " + "is " + m_serverVersion);
            m_timeTab.setControl(composite);
        }
    }


    /**
     * Builds the client-side schedule from the widgets, or returns empty when "Schedule job" is
     * off. A non-repeating job becomes a plain JobSchedule. A repeating job picks a subtype from
     * the mode and the unit, and each subtype gets the end, the filter from getFilter, the skip
     * flag and the delay. Throws IllegalArgumentException through getFilter when the time rows are
     * invalid, and IllegalStateException for an unknown unit text.
     */
    public Optional<JobSchedule> getSchedule() {
        if (!m_withSchedule.getSelection()) {
            return Optional.empty();
        }
        // Seconds and nanoseconds are zero, and the start is taken in the system default zone.
        final ZonedDateTime start =
            ZonedDateTime.of(m_startDay.getYear(), m_startDay.getMonth() + 1, m_startDay.getDay(),
                m_startTime.getHours(), m_startTime.getMinutes(), 0, 0, ZoneId.systemDefault());
        final JobSchedule o;
        if (!m_repeatedExecution.getSelection()) {
            //No repeating job created a non repeating schedule
            o = new JobSchedule(start);
        } else {
            // A null end means the repeat has no last execution.
            final ZonedDateTime end =
                m_withEnd.getSelection()
                    ? ZonedDateTime.of(m_endDay.getYear(), m_endDay.getMonth() + 1, m_endDay.getDay(),
                        m_endTime.getHours(), m_endTime.getMinutes(), 0, 0, ZoneId.systemDefault())
                    : null;
            final boolean skip = m_skipIfPreviousRunning.getSelection();
            final int delay = m_repeatInterval.getSelection();
            // Fixed start times become a one-minute repeat limited by the filter. The filter then
            // holds the minute-wide intervals that checkOverlappingTimes builds for each start
            // time.
            if (!m_repeatEveryButton.getSelection()) {
                o = new RepeatByMinuteJobSchedule(start, end, getFilter(), skip, 1L);
            } else if ("days".equals(m_repeatUnit.getText())) {
                o = new RepeatByDayJobSchedule(start, end, getFilter(), skip, delay);
            } else if ("hours".equals(m_repeatUnit.getText())) {
                o = new RepeatByHourJobSchedule(start, end, getFilter(), skip, delay);
            } else if ("minutes".equals(m_repeatUnit.getText())) {
                o = new RepeatByMinuteJobSchedule(start, end, getFilter(), skip, delay);
            } else {
                throw new IllegalStateException("Unhandled repeat interval: " + m_repeatUnit.getText());
            }
        }
        // The disabled flag applies to both repeating and one-off schedules.
        o.setDisabled(m_scheduleDisabled.getSelection());
        return Optional.of(o);
    }

    /**
     * Turns the checked boxes of the three tabs into value collections, in index order, and
     * combines them with m_timeIntervals. Throws with the current message text if the last time
     * check failed, so a schedule is never built from an interval list that failed its check.
     */
    private ScheduleFilter getFilter() {
        final Collection<DayOfWeek> daysOfWeek = new ArrayList<>();
        for (int i = 0; i < m_daysOfWeek.size(); i++) {
            if (m_daysOfWeek.get(i).getSelection()) {
                daysOfWeek.add(DayOfWeek.of(i + 1));
            }
        }
        final Collection<Integer> daysOfMonth = new ArrayList<>();
        // Loops over all 32 entries, so a checked "Last" box adds day 32.
        for (int i = 0; i < m_daysOfMonth.size(); i++) {
            if (m_daysOfMonth.get(i).getSelection()) {
                daysOfMonth.add(i + 1);
            }
        }
        final Collection<Month> months = new ArrayList<>();
        for (int i = 0; i < m_months.size(); i++) {
            if (m_months.get(i).getSelection()) {
                months.add(Month.of(i + 1));
            }
        }
        // This check comes after the collections are built, but it runs before ScheduleFilter.of,
        // so no filter is created from rejected times.
        if (!m_validTimes) {
            throw new IllegalArgumentException(m_messages.getText());
        }
        // m_timeIntervals stays ScheduleFilter.WHOLE_DAY when the server lacks time filter
        // support, because checkOverlappingTimes never runs then.
        return ScheduleFilter.of(m_timeIntervals, daysOfWeek, daysOfMonth, months);
    }

    /**
     * Central handler for almost every widget, also called with a null event after programmatic
     * changes. It clears the output labels and recomputes the time intervals. Then it either
     * reports the first problem found or refreshes the next-execution preview, and finally relays
     * out the shell so messages of changed length fit.
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        m_messages.setText("");
        m_nextExecution.setText("");

        // For a one-off schedule the tab checks do not apply, so each flag counts as true. For a
        // repeat, each flag needs at least one checked box; a lone checked "Last" counts for days
        // of month.
        final boolean dayOfWeekSelected =
            !m_repeatedExecution.getSelection() || m_daysOfWeek.stream().filter(b -> b.getSelection()).findFirst()
                .isPresent();
        final boolean dayOfMonthSelected =
            !m_repeatedExecution.getSelection() || m_daysOfMonth.stream().filter(b -> b.getSelection()).findFirst()
                .isPresent();
        final boolean monthSelected =
            !m_repeatedExecution.getSelection() || m_months.stream().filter(b -> b.getSelection()).findFirst()
                .isPresent();
        try {
            // Reset first, so a valid edit after an invalid one clears the error state.
            m_validTimes = true;
            if (m_timeFilter) {
                checkOverlappingTimes();
            }
        } catch (final IllegalArgumentException ex) {
            m_messages.setText(ex.getMessage());
            m_validTimes = false;
            // Returning here leaves the preview blank while the times are invalid, so getSchedule
            // is not called with a failing filter.
            getShell().layout(false, true);
            return;
        }
        // Only the first failing tab is reported, in the order weekday, day of month, month. A
        // merge notice from checkOverlappingTimes survives only when none of them fails.
        if (!dayOfWeekSelected) {
            m_messages.setText("At least one day of week must be selected!");
        } else if (!dayOfMonthSelected) {
            m_messages.setText("At least one day of month must be selected!");
        } else if (!monthSelected) {
            m_messages.setText("At least one month must be selected!");
        } else {
            //Updates the planed time that the job should be executed
            updateNextScheduleLabel();
        }
        // Relayout is needed because the message and preview labels changed text and may need
        // another size.
        getShell().layout(false, true);
    }

    @Override
    public void widgetDefaultSelected(final SelectionEvent e) {
        // not used
    }

    /**
     * Loads the schedule the execution is performed for the UI
     *
     * @param schedule the schedule the job runs
     */
    public void loadSchedule(final JobSchedule schedule) {
        // Fills the widgets from a client schedule. The start, and for a repeat the end, are
        // converted to the system zone before being shown. The filter checkboxes are cleared and
        // then set from the filter's values. Ends with toggleRepeatedExecution, the disable
        // coloring, and widgetSelected, so visibility, time intervals and preview match the loaded
        // values.
        final ZonedDateTime start = schedule.getStart().withZoneSameInstant(ZoneId.systemDefault());
        this.m_withSchedule.setSelection(true);
        this.m_firstExecutionLabel.setEnabled(true);
        this.m_startDay.setDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        this.m_startDay.setEnabled(true);
        this.m_startTime.setHours(start.getHour());
        this.m_startTime.setMinutes(start.getMinute());
        this.m_startTime.setEnabled(true);
        this.m_withEnd.setEnabled(true);
        this.m_lastExecutionLabel.setEnabled(true);
        this.m_repeatedExecution.setEnabled(true);
        // Only RepeatingJobSchedule instances carry an end, a filter and a delay. Any other
        // schedule loads as a one-off run.
        if (schedule instanceof RepeatingJobSchedule) {
            this.m_repeatedExecution.setSelection(true);
            final RepeatingJobSchedule rs = (RepeatingJobSchedule)schedule;
            if (rs.getEnd().isPresent()) {
                final ZonedDateTime end = rs.getEnd().get().withZoneSameInstant(ZoneId.systemDefault());
                this.m_endDay.setDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
                this.m_endTime.setHours(end.getHour());
                this.m_endTime.setMinutes(end.getMinute());
                this.m_withEnd.setSelection(true);
                this.m_endDay.setEnabled(true);
                this.m_endTime.setEnabled(true);
            } else {
                this.m_withEnd.setSelection(false);
                this.m_endDay.setEnabled(false);
                this.m_endTime.setEnabled(false);
            }
            final ScheduleFilter f = rs.getFilter();
            boolean allTimesSame = false;
            if (m_timeFilter) {
                // The loaded intervals are written into the time rows. The returned flag shows
                // whether they look like fixed start times.
                allTimesSame = loadTimes(f.getTimes());
            }
            // A one-minute minute-based repeat whose intervals all start and end within the same
            // minute is the form getSchedule writes for fixed start times, so it is shown in that
            // mode instead of "every 1 minutes".
            if ((allTimesSame && rs instanceof RepeatByMinuteJobSchedule)
                && ((RepeatByMinuteJobSchedule) rs).getDelay().toMinutes() == 1) {
                changeRepeatType(true);
            } else {
                if (rs instanceof RepeatByDayJobSchedule) {
                    this.m_repeatUnit.setText("days");
                    this.m_repeatInterval.setSelection(((RepeatByDayJobSchedule)rs).getDelay().getDays());
                } else if (rs instanceof RepeatByHourJobSchedule) {
                    this.m_repeatUnit.setText("hours");
                    this.m_repeatInterval.setSelection((int)((RepeatByHourJobSchedule)rs).getDelay().toHours());
                } else if (rs instanceof RepeatByMinuteJobSchedule) {
                    this.m_repeatUnit.setText("minutes");
                    this.m_repeatInterval.setSelection((int)((RepeatByMinuteJobSchedule)rs).getDelay().toMinutes());
                } else {
                    throw new IllegalStateException("Unhandeled schedule type: " + rs.getClass());
                }
            }
            // Clearing every box first means that values missing from the filter end up unchecked,
            // not left at the default checked state.
            this.m_daysOfWeek.stream().forEach(b -> b.setSelection(false));
            f.getDaysOfWeek().stream().map(dow -> dow.getValue())
                .forEach(i -> this.m_daysOfWeek.get(i - 1).setSelection(true));

            this.m_daysOfMonth.stream().forEach(b -> b.setSelection(false));
            // Day values map to index value - 1, so 32 selects the "Last" box.
            f.getDaysOfMonth().stream().forEach(i -> this.m_daysOfMonth.get(i - 1).setSelection(true));

            this.m_months.stream().forEach(b -> b.setSelection(false));
            f.getMonths().stream().map(m -> m.getValue()).forEach(i -> this.m_months.get(i - 1).setSelection(true));

            // When the skip option cannot be edited, the constructor's default stays and the
            // loaded value is ignored.
            if (m_enableSkipExecutionCheckbox) {
                this.m_skipIfPreviousRunning.setSelection(rs.skipIfPreviousJobStillRunning());
            }
        } else {
            // a non repeating schedule
            this.m_repeatedExecution.setSelection(false);
        }

        // The disable button should be visible in any case
        this.m_scheduleDisabled.setVisible(true);
        // The disable option is shown for loaded one-off schedules too, although
        // toggleRepeatedExecution below sets its visibility from the repeat checkbox again.
        this.m_scheduleDisabled.setSelection(schedule.isDisabled());
        // Both calls must come after the checkbox selections are set, because they read those
        // selections.
        toggleRepeatedExecution();
        toggleScheduleDisabled();
        // also updates label
        widgetSelected(null);
    }

    /**
     * Copies the earliest row start into the schedule's start time, comparing hours first and then
     * minutes. For rows 14:30 and 09:15 the start becomes 09:15. get() assumes at least one row,
     * which holds whenever time filters are supported.
     */
    private void adjustStartTime() {
        final DateTime minTime =
            m_startingTimes.stream().min((s1, s2) -> {
                if (s1.getHours() == s2.getHours() && s1.getMinutes() == s2.getMinutes()) {
                    return 0;
                }
                if (s1.getHours() < s2.getHours() || (s1.getHours() == s2.getHours() && s1.getMinutes() < s2.getMinutes())) {
                    return -1;
                }
                return 1;
            }).get();
        // Only hours and minutes are copied; the start date is kept.
        m_startTime.setHours(minTime.getHours());
        m_startTime.setMinutes(minTime.getMinutes());
    }

    /**
     * Shows the next run of the current form as formatted text. It is blank when the schedule is
     * disabled or off, and "No next execution" when getNext finds none, for example when the end
     * is already past.
     */
    private void updateNextScheduleLabel() {
        if (!m_scheduleDisabled.getSelection() && m_withSchedule.getSelection()) {
            final Optional<JobSchedule> schedule = getSchedule();
            if (schedule.isPresent()) {
                final Optional<ZonedDateTime> next = schedule.get().getNext();
                if (next.isPresent()) {
                    final String s = next.get().format(DATE_FORMATTER);
                    m_nextExecution.setText("Next execution at " + s);
                } else {
                    m_nextExecution.setText("No next execution");
                }
            } else {
                m_nextExecution.setText("");
            }
        } else {
            m_nextExecution.setText("");
        }
        // Relayout, because the preview wraps and its height can change with the text length.
        getShell().layout(false, true);
    }

    /**
     * Loads the schedule from the {@link ScheduledJobInfo} object (This method doesn't use the {@link JobSchedule}
     * object which is done in {@link #loadSchedule(JobSchedule)}).
     *
     * @param execInfo the execution information to select
     */
    public void loadSchedule(final ScheduledJobInfo execInfo) {
        // Fills the widgets from the REST schedule of a scheduled job. A non-null filter marks a
        // repeat, matching getScheduleREST, which sets a filter only for repeats. It also loads
        // the retry count and enables it by server version, then ends with the same toggle and
        // refresh calls as the other overload.
        final com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule schedule = execInfo.getSchedule();
        final ZonedDateTime start = schedule.getStartTime().withZoneSameInstant(ZoneId.systemDefault());
        this.m_withSchedule.setSelection(true);
        this.m_firstExecutionLabel.setEnabled(true);
        this.m_startDay.setDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        this.m_startDay.setEnabled(true);
        this.m_startTime.setHours(start.getHour());
        this.m_startTime.setMinutes(start.getMinute());
        this.m_startTime.setEnabled(true);
        this.m_withEnd.setEnabled(true);
        this.m_lastExecutionLabel.setEnabled(true);
        this.m_repeatedExecution.setEnabled(true);
        final com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter filter = schedule.getFilter();
        // Without a filter the job is loaded as a one-off run, and the end, delay and filter
        // values are not read.
        if (filter != null) {
            this.m_repeatedExecution.setSelection(true);
            ZonedDateTime end = schedule.getEndTime();
            if (end != null) {
                end = end.withZoneSameInstant(ZoneId.systemDefault());
                this.m_endDay.setDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
                this.m_endTime.setHours(end.getHour());
                this.m_endTime.setMinutes(end.getMinute());
                this.m_withEnd.setSelection(true);
                this.m_endDay.setEnabled(true);
                this.m_endTime.setEnabled(true);
            } else {
                this.m_withEnd.setSelection(false);
                this.m_endDay.setEnabled(false);
                this.m_endTime.setEnabled(false);
            }
            boolean allTimesSame = false;
            if (m_timeFilter) {
                allTimesSame = loadTimes(filter.getTimes());
            }
            // The same fixed-start-time detection as the other overload, using the REST delay type
            // and delay: minutes with a delay of 1.
            if (allTimesSame
                && schedule.getDelayType() == com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule.DelayType.MINUTES
                && schedule.getDelay().equals(1L)) {
                changeRepeatType(true);
            } else {
                // the delay and type are now defined by the schedule object so we can just create a string.
                this.m_repeatUnit.setText(schedule.getDelayType().toString().toLowerCase());
                // intValue truncates the long delay. A value outside 1..10000 is then limited by
                // the spinner.
                this.m_repeatInterval.setSelection(schedule.getDelay().intValue());
            }
            this.m_daysOfWeek.stream().forEach(b -> b.setSelection(false));
            filter.getDaysOfWeek().stream().map(dow -> dow.getValue())
                .forEach(i -> this.m_daysOfWeek.get(i - 1).setSelection(true));

            this.m_daysOfMonth.stream().forEach(b -> b.setSelection(false));
            // The REST filter calls days of month getDays. Values map to index value - 1, as in
            // the other overload.
            filter.getDays().stream().forEach(i -> this.m_daysOfMonth.get(i - 1).setSelection(true));

            this.m_months.stream().forEach(b -> b.setSelection(false));
            filter.getMonths().stream().map(m -> m.getValue())
                .forEach(i -> this.m_months.get(i - 1).setSelection(true));

            if (m_enableSkipExecutionCheckbox) {
                this.m_skipIfPreviousRunning.setSelection(schedule.isSkipIfPreviousJobStillRunning());
            }
        } else {
            // without a filter the job is not set to repeat
            this.m_repeatedExecution.setSelection(false);
        }

        // The disable button should be visible in any case
        this.m_scheduleDisabled.setVisible(true);
        this.m_scheduleDisabled.setSelection(schedule.isDisabled());
        // Retries are only part of ScheduledJobInfo, so only this overload restores them.
        m_retriesSpinner.setSelection(execInfo.getExecutionRetries());
        m_retryLabel.setEnabled(m_serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_413));
        m_retriesSpinner.setEnabled(m_serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_413));
        toggleRepeatedExecution();
        toggleScheduleDisabled();
        // also updates label
        widgetSelected(null);
    }

    /**
     * Writes the intervals into the time rows and reports whether every interval starts and ends
     * in the same hour and minute. The first interval goes into the last existing row, and each
     * later interval goes into a row that addTimeLine appends. Empty or null input resets the last
     * row to 00:00-23:59 and returns false.
     */
    private boolean loadTimes(final List<TimeInterval> times) {
        // CollectionUtils.isEmpty treats null as empty, so a filter with no times loads as a
        // whole-day row.
        if (CollectionUtils.isEmpty(times)) {
            m_startingTimes.get(m_startingTimes.size() - 1).setHours(0); // min time
            m_startingTimes.get(m_startingTimes.size() - 1).setMinutes(0);
            m_endingTimes.get(m_endingTimes.size() - 1).setHours(23); //max time
            m_endingTimes.get(m_endingTimes.size() - 1).setMinutes(59);
            return false;
        }
        // An interval such as 09:00:00-09:00:59 counts as same, because seconds are ignored;
        // 08:00-10:00 makes the result false.
        boolean allSame = true;
        for (int i = 0; i < times.size(); i++) {
            if (i > 0) {
                // addTimeLine also calls widgetSelected, so the intervals are recomputed while
                // rows are still being filled. The final widgetSelected in loadSchedule produces
                // the intervals that are kept.
                addTimeLine();
            }
            final LocalTime start = times.get(i).getStart();
            final LocalTime end = times.get(i).getEnd();
            // Once one interval differs, the flag stays false through the remaining intervals.
            allSame = allSame && (start.getHour() == end.getHour() && start.getMinute() == end.getMinute());
            m_endingTimes.get(m_endingTimes.size() - 1).setHours(end.getHour());
            m_endingTimes.get(m_endingTimes.size() - 1).setMinutes(end.getMinute());
            m_startingTimes.get(m_startingTimes.size() - 1).setHours(start.getHour());
            m_startingTimes.get(m_startingTimes.size() - 1).setMinutes(start.getMinute());
        }
        return allSame;
    }

    /**
     * Handles converting the repeat by to rerun at certain intervals or rerun at the times specified.
     *
     * @param repeatFixedTime true if repeating at fixed times, false for running after every interval
     */
    private void changeRepeatType(final boolean repeatFixedTime) {
        // Switches the radios and the dependent widgets. Fixed mode disables the start time,
        // interval and unit, and hides every end picker and every label on the label stack
        // (headers, hyphens and alignment labels). The start time is then synced to the earliest
        // row. The tab title changes to match.
        m_repeatFixedTimeButton.setSelection(repeatFixedTime);
        m_repeatEveryButton.setSelection(!repeatFixedTime);

        m_startTime.setEnabled(!repeatFixedTime);
        m_repeatInterval.setEnabled(!repeatFixedTime);
        m_repeatUnit.setEnabled(!repeatFixedTime);
        m_repeatEveryButton.setSelection(!repeatFixedTime);
        // End pickers are hidden but keep their values, so switching back to interval mode shows
        // them unchanged.
        m_endingTimes.stream().forEach(c -> c.setVisible(!repeatFixedTime));
        m_timeLabelStack.stream().forEach(c -> c.setVisible(!repeatFixedTime));

        // In fixed mode the start time is not editable, so it is derived from the rows right away.
        if (repeatFixedTime) {
            adjustStartTime();
        }
        m_timeTab.setText(repeatFixedTime ? "Start times" : "Time frames");
    }

    /**
     * @return The schedule of the job. {@link Optional#empty()} if the job shouldn't be scheduled.
     */
    public Optional<com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule> getScheduleREST() {
        // REST counterpart of getSchedule, built with the REST builder. A one-off schedule sets
        // only the start and the disabled flag, with no filter; that lack of a filter is how
        // loadSchedule reads it back as non-repeating. A repeat converts the client filter into
        // the REST filter and sets the skip flag, the delay and the delay type. It throws as
        // getSchedule does for invalid times or an unknown unit.
        if (!m_withSchedule.getSelection()) {
            //No schedule
            return Optional.empty();
        }
        final com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule.JobScheduleBuilder builder =
            com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule.builder();
        builder.startTime(ZonedDateTime.of(m_startDay.getYear(), m_startDay.getMonth() + 1, m_startDay.getDay(),
            m_startTime.getHours(), m_startTime.getMinutes(), 0, 0, ZoneId.systemDefault()));
        if (!m_repeatedExecution.getSelection()) {
            //No repeating job created a non repeating schedule
        } else {
            if (m_withEnd.getSelection()) {
                builder.endTime(ZonedDateTime.of(m_endDay.getYear(), m_endDay.getMonth() + 1, m_endDay.getDay(),
                    m_endTime.getHours(), m_endTime.getMinutes(), 0, 0, ZoneId.systemDefault()));
            }

            final ScheduleFilter tempFilter = getFilter();

            // The REST filter constructor takes months before days of month, which differs from
            // the argument order of ScheduleFilter.of.
            final com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter filter =
                new com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter(tempFilter.getTimes(),
                    tempFilter.getDaysOfWeekAsSet(), tempFilter.getMonthsAsSet(), tempFilter.getDaysOfMonthAsSet());

            builder.filter(filter);
            builder.skipIfPreviousJobStillRunning(m_skipIfPreviousRunning.getSelection());
            // The spinner value is set first and is replaced by 1 below in fixed-start-time mode.
            builder.delay((long)m_repeatInterval.getSelection());
            if (!m_repeatEveryButton.getSelection()) {
                // fixed start times are checked every minute against the time filter
                builder.delay(1L);
                builder.delayType(DelayType.MINUTES);
            } else if ("days".equals(m_repeatUnit.getText())) {
                builder.delayType(DelayType.DAYS);
            } else if ("hours".equals(m_repeatUnit.getText())) {
                builder.delayType(DelayType.HOURS);
            } else if ("minutes".equals(m_repeatUnit.getText())) {
                builder.delayType(DelayType.MINUTES);
            } else {
                throw new IllegalStateException("Unhandled repeat interval: " + m_repeatUnit.getText());
            }
        }
        // The disabled flag is set whether or not the job repeats.
        builder.disabled(m_scheduleDisabled.getSelection());
        return Optional.of(builder.build());
    }

    /**
     * @return The number of retries on failure
     */
    public int getExecutionRetries() {
        // The spinner value is returned even while it is disabled, so it is 0 unless a value was
        // set or loaded.
        return m_retriesSpinner.getSelection();
    }

    /**
     * Handles adding a additional new time range.
     */
    private void addTimeLine() {

        /* the first column of the second line holds the remove button, further lines need an empty label there */
        if (m_startingTimes.size() > 1) {
            // From the third row on, the first grid column has no button, so an empty label fills
            // it and is pushed onto the stack for removeTimeLine. Row two uses the remove button
            // there.
            final Label l = new Label(m_timeComposite, SWT.NONE);
            m_timeLabelStack.push(l);
        }

        // A new row starts as 00:00-23:59, the whole day. In interval mode it would therefore
        // merge with every other row until the user edits it.
        final DateTime start = new DateTime(m_timeComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
        start.setMinutes(0);
        start.setHours(0);
        start.setSeconds(0);
        start.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (m_repeatFixedTimeButton.getSelection()) {
                    adjustStartTime();
                }
                ScheduleComposite.this.widgetSelected(e);
            }
        });

        GridData gdata = new GridData();
        gdata.grabExcessHorizontalSpace = false;
        gdata.widthHint = 150;
        start.setLayoutData(gdata);

        final Label l = new Label(m_timeComposite, SWT.NONE);
        l.setText("-");
        l.setEnabled(true);
        // The hyphen and the end picker follow the current mode, so a row added in fixed mode is
        // created with them hidden.
        l.setVisible(m_repeatEveryButton.getSelection());
        m_timeLabelStack.push(l);

        final DateTime end = new DateTime(m_timeComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
        end.setMinutes(59);
        end.setHours(23);
        end.setVisible(m_repeatEveryButton.getSelection());
        end.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                ScheduleComposite.this.widgetSelected(e);
            }
        });
        end.setLayoutData(gdata);

        /* recompute the scroll bounds */
        m_timeComposite.layout();
        // The scrolled area does not follow content size on its own, so the minimum size is
        // recomputed after each row change to keep the scrollbar range right.
        m_timeScrollComposite.setMinSize(m_timeComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // The pickers are added to the lists after layout, but before adjustStartTime and
        // widgetSelected read them.
        m_startingTimes.add(start);
        m_endingTimes.add(end);

        // With at least two rows now present, the last row can be removed.
        m_removeTimeLineButton.setEnabled(true);

        if (m_repeatFixedTimeButton.getSelection()) {
            adjustStartTime();
        }
        widgetSelected(null);
    }

    private void removeTimeLine() {
        // Removes the last row: it disposes the end picker, the start picker, the hyphen label
        // and, for rows after the second, the alignment label. Then it updates the scroll size,
        // disables removing at one row, and revalidates.
        final int last = m_startingTimes.size() - 1;

        /* First remove the last end time */
        m_endingTimes.get(last).dispose();
        m_endingTimes.remove(last);

        /* Remove the last start time */
        m_startingTimes.get(last).dispose();
        m_startingTimes.remove(last);

        /* Remove the last hyphen label */
        m_timeLabelStack.pop().dispose();

        /* Remove the empty alignment label */
        if (m_timeLabelStack.size() > 3) {
            // The three base labels are the two headers and the first hyphen. With three rows the
            // stack holds six labels; popping the third row's hyphen leaves five, and then its
            // alignment label is popped, leaving four. Removing the second row pops only its
            // hyphen, leaving three.
            m_timeLabelStack.pop().dispose();
        }

        /* recompute the scroll bounds */
        m_timeComposite.layout();
        m_timeScrollComposite.setMinSize(m_timeComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        /* check which buttons to activate/deactivate. Must have at least one time line. */
        if (m_startingTimes.size() == 1) {
            // At least one row must remain, because adjustStartTime and checkOverlappingTimes read
            // the first row without checking for an empty list.
            m_removeTimeLineButton.setEnabled(false);
        }
        if (m_repeatFixedTimeButton.getSelection()) {
            adjustStartTime();
        }
        // Revalidation rebuilds m_timeIntervals without the removed row.
        widgetSelected(null);
    }

    /**
     * Rebuilds m_timeIntervals from the rows, sorted by start time. In interval mode each row
     * spans start:00 to end:59. A row whose start is no more than 60 seconds after the previous
     * interval's end merges into it, keeping the later end. In fixed mode each start becomes a
     * one-minute interval, and starts a minute apart or equal are combined. Merges put a notice in
     * the message line, and any IllegalArgumentException raised here is handled by widgetSelected.
     */
    private void checkOverlappingTimes() {
        //Set the time filter
        m_timeIntervals = new ArrayList<>();

        // sort the indices but reference the elements which makes it easier for the interval creation
        final Integer[] idxs = IntStream.range(0, m_startingTimes.size()).boxed()
            .sorted((i1, j) -> {
                // The comparator orders rows by hour and then minute. Sorting the indexes rather
                // than the pickers keeps each start paired with the end at the same index.
                DateTime first = m_startingTimes.get(i1);
                DateTime second = m_startingTimes.get(j);
                if (first.getHours() > second.getHours() || (first.getHours() == second.getHours() && first.getMinutes() > second.getMinutes())) {
                    return 1;
                }

                if (first.getHours() == second.getHours() && first.getMinutes() == second.getMinutes()) {
                    return 0;
                }
                return -1;
            }).toArray(s -> new Integer[s]);

        // In interval mode the first sorted row opens the list, and every later row either starts
        // a new interval or extends the last one.
        if (m_repeatEveryButton.getSelection()) {
            m_timeIntervals.add(new TimeInterval(
                LocalTime.of(m_startingTimes.get(idxs[0]).getHours(), m_startingTimes.get(idxs[0]).getMinutes(), 0),
                LocalTime.of(m_endingTimes.get(idxs[0]).getHours(), m_endingTimes.get(idxs[0]).getMinutes(), 59)));

            for (int i = 1; i < m_startingTimes.size(); i++) {
                final DateTime start = m_startingTimes.get(idxs[i]);
                final DateTime end = m_endingTimes.get(idxs[i]);
                final LocalTime prevEnd = m_timeIntervals.get(m_timeIntervals.size() -1).getEnd();
                // The previous end is at second 59, so 10:00-10:00:59 followed by a 10:01 start
                // gives 1 second and merges, while a 10:02 start gives 61 and starts a new
                // interval. A start before the previous end gives a negative count and merges too.
                if (ChronoUnit.SECONDS.between(prevEnd, LocalTime.of(start.getHours(), start.getMinutes())) > 60L) {

                    //Current start time is later than the previous end time. Create a new time-frame
                    m_timeIntervals.add(new TimeInterval(LocalTime.of(start.getHours(), start.getMinutes(), 0),
                            LocalTime.of(end.getHours(), end.getMinutes(), 59)));
                } else {
                    final TimeInterval interval = m_timeIntervals.get(m_timeIntervals.size() - 1);
                    final LocalTime endTime = LocalTime.of(end.getHours(), end.getMinutes(), 59);
                    // A row that lies inside the current interval leaves it unchanged. A row
                    // reaching further replaces it: 08:00-10:00:59 plus 09:00-12:00 becomes
                    // 08:00:00-12:00:59.
                    if (endTime.compareTo(interval.getEnd()) > 0) {
                        m_timeIntervals.remove(m_timeIntervals.size() - 1);
                        m_timeIntervals.add(new TimeInterval(interval.getStart(), endTime));
                    }
                    m_messages.setText("Overlapping/consecutive time intervals will be combined.");
                }
            }
        } else {
            // In fixed mode only the start pickers count, and each start becomes a minute-wide
            // interval such as 09:00:00-09:00:59.
            m_timeIntervals.add(new TimeInterval(
                LocalTime.of(m_startingTimes.get(idxs[0]).getHours(), m_startingTimes.get(idxs[0]).getMinutes(), 0),
                LocalTime.of(m_startingTimes.get(idxs[0]).getHours(), m_startingTimes.get(idxs[0]).getMinutes(), 59)));
            for (int i = 1; i < m_startingTimes.size(); i++) {
                final DateTime start = m_startingTimes.get(idxs[i]);
                final DateTime prevStart = m_startingTimes.get(idxs[i - 1]);
                final LocalTime startTime = LocalTime.of(start.getHours(), start.getMinutes());
                final LocalTime prevTime = LocalTime.of(prevStart.getHours(), prevStart.getMinutes());
                // Compares each start with the previous sorted start, not with the merged
                // interval. Equal starts give 0 seconds and adjacent minutes give 60, so both are
                // combined.
                if (ChronoUnit.SECONDS.between(prevTime, startTime) <= 60L)  {
                    m_messages.setText("Duplicate/consecutive start times will be combined.");

                    // consecutive minutes extend the previous interval
                    if (prevStart.getMinutes() != start.getMinutes()) {
                        // For starts 09:00 and 09:01 the interval becomes 09:00:00-09:01:00. For
                        // equal starts the minutes match and the interval is kept unchanged.
                        final TimeInterval interval = m_timeIntervals.remove(m_timeIntervals.size() - 1);
                        m_timeIntervals.add(new TimeInterval(interval.getStart(), startTime));

                    }
                } else {
                    m_timeIntervals.add(new TimeInterval(startTime, LocalTime.of(start.getHours(), start.getMinutes(), 59)));
                }
            }
        }
    }

    /**
     * Enables or disables the individual controls rather than the whole composite. Remove stays
     * off with only one row, and skip also needs the constructor's permission.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // the time line widgets only exist if the server supports time filters
        if (m_timeFilter) {
            m_addTimeLineButton.setEnabled(enabled);
            // Remove becomes active only when more than one time row exists, so the last row
            // cannot be removed.
            m_removeTimeLineButton.setEnabled(enabled && m_startingTimes.size() > 1);
        }
        m_withSchedule.setEnabled(enabled);
        m_repeatedExecution.setEnabled(enabled);
        m_repeatedExecutionComposite.setEnabled(enabled);
        m_repeatEveryButton.setEnabled(enabled);
        m_repeatFixedTimeButton.setEnabled(enabled);
        m_repeatInterval.setEnabled(enabled);
        m_skipIfPreviousRunning.setEnabled(m_enableSkipExecutionCheckbox && enabled);
        m_repeatUnit.setEnabled(enabled);
        if (m_timeFilter) {
            m_timeComposite.setEnabled(enabled);
            m_timeScrollComposite.setEnabled(enabled);
        }
        m_toggleDaysOfMonth.setEnabled(enabled);
        m_withEnd.setEnabled(enabled);
        m_withSchedule.setEnabled(enabled);
        // The start date and time pickers are set disabled whatever the argument. They are enabled
        // again by the schedule checkbox listener or by loading.
        m_startDay.setEnabled(false);
        m_startTime.setEnabled(false);
        m_startingTimes.stream().forEach(e -> e.setEnabled(enabled));
        m_endingTimes.stream().forEach(e -> e.setEnabled(enabled));
    }

    /**
     * @param listener told whether the job is scheduled whenever the user changes it
     */
    public void addWithScheduleListener(final Consumer<Boolean> listener) {
        // The listener receives the checkbox state after the click, through an untyped Selection
        // listener next to the internal one added in createTimeComposite.
        m_withSchedule.addListener(SWT.Selection, e -> listener.accept(m_withSchedule.getSelection()));
    }
}
