/*
 * Builds an SWT panel for editing a job schedule and converts between the widget state and
 * JobSchedule objects in both directions. The schedule has a start date and time, an optional
 * repeat by minutes, hours or days with an interval, an optional end, day-of-week, day-of-month
 * and month filters, and skip and disabled flags. The constructor creates the widgets hidden or
 * disabled, and checkbox listeners then enable or show the widgets that depend on them. The
 * composite itself listens to the date, interval, unit and filter widgets: it checks that each
 * filter keeps at least one selection, then rebuilds a schedule through getSchedule to show its
 * next run. getSchedule reads the widgets into a schedule, and loadSchedule writes a schedule back
 * into them and then calls the toggle methods to match visibility and enablement.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByDayJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByHourJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.ScheduleFilter;

import java.time.DayOfWeek;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Composite with all widgets to create job schedules.
 *
 */
public class ScheduleComposite extends Composite implements SelectionListener {

    /**
     * Date part of the first execution; getSchedule combines it with m_startTime, and SWT numbers
     * its months from zero.
     */
    private DateTime m_startDay;

    private DateTime m_startTime;

    private DateTime m_endDay;

    private DateTime m_endTime;

    /**
     * Master checkbox: when it is unchecked, getSchedule returns empty and the next-execution
     * label stays blank.
     */
    private Button m_withSchedule;

    /**
     * Unlabelled checkbox in front of the end date row; only when it is selected is an end passed
     * to the repeating schedule.
     */
    private Button m_withEnd;

    private Button m_scheduleDisabled;

    private Button m_skipIfPreviousRunning;

    /**
     * Shows the interval, the unit and the filter widgets, and selects a repeating schedule type
     * in getSchedule.
     */
    private Button m_repeatedExecution;

    /**
     * Read-only combo whose texts must match the strings compared in getSchedule and set in
     * loadSchedule.
     */
    private Combo m_repeatUnit;

    private Spinner m_repeatInterval;

    private Label m_messages;

    private Label m_filterDescription;

    /**
     * Seven checkboxes, Monday first, so list index i stands for DayOfWeek.of(i + 1).
     */
    private final List<Button> m_daysOfWeek = new ArrayList<>();

    /**
     * Thirty-one day checkboxes plus a final "Last" box, so index i is reported as day i + 1 and
     * "Last" as 32.
     */
    private final List<Button> m_daysOfMonth = new ArrayList<>();

    /**
     * Twelve checkboxes, January first, so index i stands for Month.of(i + 1).
     */
    private final List<Button> m_months = new ArrayList<>();

    private CTabFolder m_tabbedComposite;

    private Composite m_repeatedExecutionComposite;

    /**
     * Fixed at construction; when false, the constructor and createTimeComposite disable the end,
     * filter, skip and disable controls.
     */
    private final boolean m_advancedScheduling;

    private Button m_toggleDaysOfMonth;

    private Label m_nextExecution;

    /**
     * Short weekday name, a space, then the locale's short date-time form; used for the
     * next-execution text.
     */
    private static final DateTimeFormatter DATE_FORMATTER = new DateTimeFormatterBuilder()
        .appendText(ChronoField.DAY_OF_WEEK, TextStyle.SHORT).appendLiteral(' ')
        .append(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)).toFormatter();

    private Label m_firstExecutionLabel;

    private Label m_lastExecutionLabel;

    /**
     * @param parent the parent composite
     * @param style the SWT style
     * @param advancedScheduling <code>true</code> for advanced scheduling options, <code>false</code> otherwise
     */
    public ScheduleComposite(final Composite parent, final int style, final boolean advancedScheduling) {
        super(parent, style);
        setLayout(new GridLayout(1, false));
        m_advancedScheduling = advancedScheduling;

        // Created first so m_withEnd, m_endDay and m_endTime exist before any toggle method or
        // listener reads them.
        createTimeComposite(this);

        m_repeatedExecution = new Button(this, SWT.CHECK);
        m_repeatedExecution.setText("Repeat execution");
        // Enabled only once the "Schedule job" listener or loadSchedule turns scheduling on.
        m_repeatedExecution.setEnabled(false);

        m_repeatedExecutionComposite = new Composite(this, SWT.NONE);
        // Hidden until toggleRepeatedExecution sees the repeat box checked.
        m_repeatedExecutionComposite.setVisible(false);
        GridLayout repeatLayout = new GridLayout(3, false);
        m_repeatedExecutionComposite.setLayout(repeatLayout);

        Label eLabel = new Label(m_repeatedExecutionComposite, SWT.NONE);
        eLabel.setText("Repeat every ");

        m_repeatInterval = new Spinner(m_repeatedExecutionComposite, SWT.BORDER);
        // The interval runs from 1 to 10000 and defaults to 5, so with the default unit a new
        // repeating schedule runs every 5 minutes.
        m_repeatInterval.setMinimum(1);
        m_repeatInterval.setMaximum(10000);
        m_repeatInterval.setSelection(5);
        m_repeatInterval.pack();
        // The composite's own widgetSelected handles changes here, checking the filters and
        // refreshing the next-execution label.
        m_repeatInterval.addSelectionListener(this);

        m_repeatUnit = new Combo(m_repeatedExecutionComposite, SWT.READ_ONLY);
        m_repeatUnit.add("minutes");
        m_repeatUnit.add("hours");
        m_repeatUnit.add("days");
        // Any text other than these three makes getSchedule throw IllegalStateException.
        m_repeatUnit.setText("minutes");
        m_repeatUnit.setSize(20, 20);
        m_repeatUnit.addSelectionListener(this);

        m_filterDescription = new Label(this, SWT.NONE);
        m_filterDescription.setText("Repeat job on selected days and months");
        m_filterDescription.setVisible(false);

        m_tabbedComposite = new CTabFolder(this, SWT.BORDER | SWT.FLAT);
        m_tabbedComposite.setVisible(false);
        // Tab order is days of week, days of month, months; setSelection(0) opens on the days of
        // week tab.
        createDayOfWeekComposite(m_tabbedComposite);
        createDayOfMonthComposite(m_tabbedComposite);
        createMonthsComposite(m_tabbedComposite);
        m_tabbedComposite.setSelection(0);

        m_skipIfPreviousRunning = new Button(this, SWT.CHECK);
        m_skipIfPreviousRunning.setText(
            "Skip execution if previous job is still running");
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        m_skipIfPreviousRunning.setLayoutData(gd);
        m_skipIfPreviousRunning.setVisible(false);

        m_scheduleDisabled = new Button(this, SWT.CHECK);
        m_scheduleDisabled.setText("Disable schedule");
        gd = new GridData();
        gd.horizontalSpan = 2;
        m_scheduleDisabled.setLayoutData(gd);
        m_scheduleDisabled.setEnabled(false);
        // Recolours the checkbox, then refreshes the label, which is blanked while the schedule is
        // disabled.
        m_scheduleDisabled.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleScheduleDisabled();
                updateNextScheduleLabel();
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {/* nothing to do */}
        });
        
        // Shows or hides the repeat widgets first, so that the label refresh already sees the new
        // repeat state.
        m_repeatedExecution.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleRepeatedExecution();
                updateNextScheduleLabel();
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {/* nothing to do */}
        });

        m_nextExecution = new Label(this, SWT.WRAP);
        m_nextExecution.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        
        m_messages = new Label(this, SWT.NONE);
        gd = new GridData();
        gd.horizontalSpan = 2;
        gd.grabExcessVerticalSpace = true;
        m_messages.setLayoutData(gd);
        // Validation and capability messages appear in red below the next-execution label.
        m_messages.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
        m_messages.setText(" ");

        // Must run after the tab folder is built, because m_toggleDaysOfMonth is only created in
        // createDayOfMonthComposite.
        if (!m_advancedScheduling) {
            // disable all advanced scheduling options
            m_daysOfWeek.stream().forEach(b -> b.setEnabled(false));
            m_daysOfMonth.stream().forEach(b -> b.setEnabled(false));
            m_months.stream().forEach(b -> b.setEnabled(false));
            m_toggleDaysOfMonth.setEnabled(false);
            m_skipIfPreviousRunning.setEnabled(false);
            m_scheduleDisabled.setEnabled(false);
            m_messages.setText("Server does not support advanced scheduling options!");
        }

        pack();
    }

    /**
     * Every repeat-related widget follows the repeat checkbox. The end checkbox also needs
     * advanced scheduling, and the end date and time are enabled only when repeat and the end
     * checkbox are both selected. The "Last execution" label is not changed here.
     */
    private void toggleRepeatedExecution() {
        m_repeatedExecutionComposite.setVisible(m_repeatedExecution.getSelection());
        m_tabbedComposite.setVisible(m_repeatedExecution.getSelection());
        m_filterDescription.setVisible(m_repeatedExecution.getSelection());
        m_skipIfPreviousRunning.setVisible(m_repeatedExecution.getSelection());
        
        // enable scheduling end
        m_withEnd.setEnabled(m_advancedScheduling && m_repeatedExecution.getSelection());
        m_endDay.setEnabled(m_repeatedExecution.getSelection() && m_withEnd.getSelection());
        m_endTime.setEnabled(m_repeatedExecution.getSelection() && m_withEnd.getSelection());
    }

    /**
     * Changes only the checkbox colour: dark red when disabled, black otherwise. The schedule's
     * disabled flag is read directly from the checkbox in getSchedule.
     */
    private void toggleScheduleDisabled() {
        if (m_scheduleDisabled.getSelection()) {
            m_scheduleDisabled.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
        } else {
            m_scheduleDisabled.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        }
    }

    /**
     * Lays out a four-column grid. Row one is the "Schedule job" checkbox across all four columns.
     * Row two is an empty cell, a label, the start date and the start time. Row three is the end
     * checkbox, a label, the end date and the end time. The empty cell in row two lines the start
     * widgets up with the end widgets. The constructor ignores the returned composite.
     */
    private Composite createTimeComposite(final Composite parent) {
        Composite p = new Composite(parent, SWT.NONE);
        p.setLayout(new GridLayout(4, false));

        m_withSchedule = new Button(p, SWT.CHECK);
        m_withSchedule.setText("Schedule job");
        GridData gd = new GridData();
        gd.horizontalSpan = 4;
        m_withSchedule.setLayoutData(gd);

        // #####
        // start day and time
        // #####
        // placeholder cell
        new Label(p, SWT.NONE);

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

        m_startTime = new DateTime(p, SWT.TIME | SWT.SHORT | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = false;
        gd.widthHint = 130;
        m_startTime.setLayoutData(gd);
        m_startTime.setEnabled(false);
        m_startTime.addSelectionListener(this);

        // #####
        // end day and time
        // #####
        m_withEnd = new Button(p, SWT.CHECK);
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

        m_endTime = new DateTime(p, SWT.TIME | SWT.SHORT | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = false;
        gd.widthHint = 130;
        m_endTime.setLayoutData(gd);
        m_endTime.setEnabled(false);
        m_endTime.addSelectionListener(this);

        // Enables the end widgets and its label from the end checkbox alone, then recomputes the
        // next execution.
        m_withEnd.addSelectionListener(new SelectionListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_endDay.setEnabled(m_withEnd.getSelection());
                m_endTime.setEnabled(m_withEnd.getSelection());
                m_lastExecutionLabel.setEnabled(m_withEnd.getSelection());
                updateNextScheduleLabel();
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {/* nothing to do */}
        });

        // Enables or disables the start, end, repeat, disable and skip controls together.
        // Unchecking also clears the repeat checkbox, so a later getSchedule cannot return a
        // repeating schedule.
        m_withSchedule.addSelectionListener(new SelectionListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_firstExecutionLabel.setEnabled(m_withSchedule.getSelection());
                m_startDay.setEnabled(m_withSchedule.getSelection());
                m_startTime.setEnabled(m_withSchedule.getSelection());
                m_withEnd.setEnabled(m_withSchedule.getSelection());
                m_lastExecutionLabel.setEnabled(m_withSchedule.getSelection());
                m_repeatedExecution.setEnabled(m_withSchedule.getSelection());
                if (!m_withSchedule.getSelection()) {
                    m_repeatedExecution.setSelection(false);
                }
                m_scheduleDisabled.setEnabled(m_withSchedule.getSelection());
                m_skipIfPreviousRunning.setEnabled(m_withSchedule.getSelection());
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {/* nothing to do */}
        });

        // Without advanced scheduling, the end controls start out disabled.
        if (!m_advancedScheduling) {
            m_withEnd.setEnabled(false);
            m_lastExecutionLabel.setEnabled(false);
            m_endDay.setEnabled(false);
            m_endTime.setEnabled(false);
        }

        return p;
    }

    /**
     * DayOfWeek.of runs from 1 (Monday) to 7 (Sunday), which gives the list order used by
     * getFilter and loadSchedule. Every box starts selected, so a new repeating schedule runs on
     * every weekday.
     */
    private void createDayOfWeekComposite(final CTabFolder parent) {
        CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Days of week");

        Composite days = new Composite(parent, SWT.NONE);
        days.setLayout(new GridLayout(3, true));
        // Clearing first keeps the list at exactly seven entries, so indices still match DayOfWeek
        // values.
        m_daysOfWeek.clear();
        for (int i = 1; i <= 7; i++) {
            Button b = new Button(days, SWT.CHECK);
            b.setText(DayOfWeek.of(i).getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()));
            b.setSelection(true);
            b.addSelectionListener(this);
            m_daysOfWeek.add(b);
        }

        tab.setControl(days);
    }

    /**
     * Days 1 to 31 start selected and "Last" starts unselected. "Toggle all" inverts each box
     * separately, so the default state becomes days 1 to 31 off and only "Last" on.
     */
    private void createDayOfMonthComposite(final CTabFolder parent) {
        CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Days of month");

        Composite days = new Composite(parent, SWT.NONE);
        days.setLayout(new GridLayout(7, true));
        m_daysOfMonth.clear();
        for (int i = 1; i <= 31; i++) {
            Button b = new Button(days, SWT.CHECK);
            b.setText(Integer.toString(i));
            b.setSelection(true);
            b.addSelectionListener(this);
            m_daysOfMonth.add(b);
        }

        // Sits at index 31, so getFilter reports it as day 32 and loadSchedule maps 32 back to
        // this box.
        Button b = new Button(days, SWT.CHECK);
        b.setText("Last");
        b.addSelectionListener(this);
        m_daysOfMonth.add(b);

        // With 32 checkboxes in seven columns, row five holds four boxes; this empty cell and the
        // two-column button fill it to seven.
        new Label(days, SWT.NONE);
        
        m_toggleDaysOfMonth = new Button(days, SWT.NONE);
        m_toggleDaysOfMonth.setText("Toggle all");
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        gd.grabExcessHorizontalSpace = true;
        m_toggleDaysOfMonth.setLayoutData(gd);
        // Inverts each day box, including "Last", then refreshes the label directly without the
        // filter checks in widgetSelected.
        m_toggleDaysOfMonth.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                for (Button btn : m_daysOfMonth) {
                    btn.setSelection(!btn.getSelection());
                }
                updateNextScheduleLabel();
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {/* nothing to do */}
        });

        tab.setControl(days);
    }

    /**
     * Twelve boxes in a three-column grid, all selected by default, so a new repeating schedule
     * has no month restriction.
     */
    private void createMonthsComposite(final CTabFolder parent) {
        CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Months");

        Composite months = new Composite(parent, SWT.NONE);
        months.setLayout(new GridLayout(3, true));
        m_months.clear();
        for (int i = 1; i <= 12; i++) {
            Button b = new Button(months, SWT.CHECK);
            b.setSelection(true);
            b.setText(Month.of(i).getDisplayName(TextStyle.FULL, Locale.getDefault()));
            b.addSelectionListener(this);
            m_months.add(b);
        }

        tab.setControl(months);
    }

    /**
     * @return schedule
     */
    public Optional<JobSchedule> getSchedule() {
        // A disabled schedule still counts as set here, because only the master checkbox decides
        // whether a schedule is returned.
        if (!m_withSchedule.getSelection()) {
            // no schedule set (if a schedule is disabled, it is still set)
            return Optional.empty();
        }
        // SWT months are zero-based, so picker month 2 becomes month 3. Seconds and nanoseconds
        // are zeroed, and the system default zone is used.
        ZonedDateTime start = ZonedDateTime.of(m_startDay.getYear(), m_startDay.getMonth() + 1, m_startDay.getDay(),
            m_startTime.getHours(), m_startTime.getMinutes(), 0, 0, ZoneId.systemDefault());

        JobSchedule ret;
        if (!m_repeatedExecution.getSelection()) {
            ret = new JobSchedule(start);
        } else {
            // A null end is passed when the end checkbox is unchecked, even if end dates were
            // picked before.
            ZonedDateTime end = m_withEnd.getSelection()
                    ? ZonedDateTime.of(m_endDay.getYear(), m_endDay.getMonth() + 1, m_endDay.getDay(),
                        m_endTime.getHours(), m_endTime.getMinutes(), 0, 0, ZoneId.systemDefault())
                    : null;
            boolean skip = m_skipIfPreviousRunning.getSelection();
            int delay = m_repeatInterval.getSelection();
            // The unit text chooses the schedule class and the spinner value becomes its delay;
            // for example, 5 with "hours" gives a RepeatByHourJobSchedule with delay 5.
            if ("days".equals(m_repeatUnit.getText())) {
                ret = new RepeatByDayJobSchedule(start, end, getFilter(), skip, delay);
            } else if ("hours".equals(m_repeatUnit.getText())) {
                ret = new RepeatByHourJobSchedule(start, end, getFilter(), skip, delay);
            } else if ("minutes".equals(m_repeatUnit.getText())) {
                ret = new RepeatByMinuteJobSchedule(start, end, getFilter(), skip, delay);
            } else {
                throw new IllegalStateException("Unhandled repeat interval: " + m_repeatUnit.getText());
            }
        }
        // Applied to both single and repeating schedules, after the concrete type is chosen.
        ret.setDisabled(m_scheduleDisabled.getSelection());
        return Optional.of(ret);
    }

    /**
     * Each list is scanned by position, and a checked box at index i becomes value i + 1. For
     * example, checked Monday and Friday boxes at indices 0 and 4 give MONDAY and FRIDAY. A
     * checked "Last" day box gives 32.
     */
    private ScheduleFilter getFilter() {
        Collection<DayOfWeek> daysOfWeek = new ArrayList<>();
        for (int i = 0; i < m_daysOfWeek.size(); i++) {
            if (m_daysOfWeek.get(i).getSelection()) {
                daysOfWeek.add(DayOfWeek.of(i + 1));
            }
        }
        Collection<Integer> daysOfMonth = new ArrayList<>();
        for (int i = 0; i < m_daysOfMonth.size(); i++) {
            if (m_daysOfMonth.get(i).getSelection()) {
                daysOfMonth.add(i + 1);
            }
        }
        Collection<Month> months = new ArrayList<>();
        for (int i = 0; i < m_months.size(); i++) {
            if (m_months.get(i).getSelection()) {
                months.add(Month.of(i + 1));
            }
        }
        return ScheduleFilter.of(daysOfWeek, daysOfMonth, months);
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        m_messages.setText("");
        m_nextExecution.setText("");
        boolean dayOfWeekSelected = m_daysOfWeek.stream().filter(b -> b.getSelection()).findFirst().isPresent();
        boolean dayOfMonthSelected = m_daysOfMonth.stream().filter(b -> b.getSelection()).findFirst().isPresent();
        boolean monthSelected = m_months.stream().filter(b -> b.getSelection()).findFirst().isPresent();
        if (!dayOfWeekSelected) {
            m_messages.setText("At least one day of week must be selected!");
        } else if (!dayOfMonthSelected) {
            m_messages.setText("At least one day of month must be selected!");
        } else if (!monthSelected) {
            m_messages.setText("At least one month must be selected!");
        } else {
            updateNextScheduleLabel();
        }
        getShell().layout(true, true);
    }

    @Override
    public void widgetDefaultSelected(final SelectionEvent e) {/* nothing to do */}

    /**
     * Load a schedule into the dialog
     * @param schedule the schedule to load
     */
    public void loadSchedule(final JobSchedule schedule) {
        ZonedDateTime start = schedule.getStart().withZoneSameInstant(ZoneId.systemDefault());
        m_withSchedule.setSelection(true);
        m_firstExecutionLabel.setEnabled(true);
        // Converts the one-based month back to SWT's zero-based index, the reverse of getSchedule.
        m_startDay.setDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        m_startDay.setEnabled(true);
        m_startTime.setHours(start.getHour());
        m_startTime.setMinutes(start.getMinute());
        m_startTime.setEnabled(true);
        m_withEnd.setEnabled(true);
        m_lastExecutionLabel.setEnabled(true);
        m_repeatedExecution.setEnabled(true);
        if (schedule instanceof RepeatingJobSchedule) {
            m_repeatedExecution.setSelection(true);
            RepeatingJobSchedule rs = (RepeatingJobSchedule)schedule;
            if (rs.getEnd().isPresent()) {
                ZonedDateTime end = rs.getEnd().get().withZoneSameInstant(ZoneId.systemDefault());
                m_endDay.setDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
                m_endTime.setHours(end.getHour());
                m_endTime.setMinutes(end.getMinute());
                m_withEnd.setSelection(true);
                m_endDay.setEnabled(true);
                m_endTime.setEnabled(true);
            } else {
                m_withEnd.setSelection(false);
                m_endDay.setEnabled(false);
                m_endTime.setEnabled(false);
            }
            if (rs instanceof RepeatByDayJobSchedule) {
                m_repeatUnit.setText("days");
                // The stored delay is turned back into a count for the current unit; for example,
                // a three-hour delay gives toHours() 3 and a spinner value of 3.
                m_repeatInterval.setSelection(((RepeatByDayJobSchedule)rs).getDelay().getDays());
            } else if (rs instanceof RepeatByHourJobSchedule) {
                m_repeatUnit.setText("hours");
                m_repeatInterval.setSelection((int)((RepeatByHourJobSchedule)rs).getDelay().toHours());
            } else if (rs instanceof RepeatByMinuteJobSchedule) {
                m_repeatUnit.setText("minutes");
                m_repeatInterval.setSelection((int)((RepeatByMinuteJobSchedule)rs).getDelay().toMinutes());
            } else {
                // A repeating schedule of any other class cannot be shown in the unit combo, so
                // loading stops here.
                throw new IllegalStateException("Unhandeled schedule type: " + rs.getClass());
            }
            ScheduleFilter f = rs.getFilter();
            // Each group is cleared first, so only the values present in the filter end up
            // checked, at index value - 1.
            m_daysOfWeek.stream().forEach(b -> b.setSelection(false));
            f.getDaysOfWeek().stream().map(dow -> dow.getValue())
                .forEach(i -> m_daysOfWeek.get(i-1).setSelection(true));
            m_daysOfMonth.stream().forEach(b -> b.setSelection(false));
            // Day 32 lands on index 31, the "Last" box.
            f.getDaysOfMonth().stream().forEach(i -> m_daysOfMonth.get(i - 1).setSelection(true));
            m_months.stream().forEach(b -> b.setSelection(false));
            f.getMonths().stream().map(m -> m.getValue())
                .forEach(i -> m_months.get(i-1).setSelection(true));
            m_skipIfPreviousRunning.setSelection(rs.skipIfPreviousJobStillRunning());
        } else {
            m_repeatedExecution.setSelection(false);
        }
        m_scheduleDisabled.setEnabled(true);
        // Enabled even without a repeat, since the disabled flag belongs to every schedule type.
        m_scheduleDisabled.setSelection(schedule.isDisabled());
        toggleRepeatedExecution();
        toggleScheduleDisabled();
        updateNextScheduleLabel();
    }

    /**
     * The label is blank when the schedule is disabled or scheduling is off. Otherwise it builds
     * the current schedule through getSchedule and shows its getNext time, or "No next execution"
     * when there is none. An unknown unit text raises IllegalStateException from getSchedule here.
     */
    private void updateNextScheduleLabel() {
        if (m_scheduleDisabled.getSelection() || !m_withSchedule.getSelection()) {
            m_nextExecution.setText("");
        } else {
            Optional<JobSchedule> schedule = getSchedule();
            if (schedule.isPresent()) {
                Optional<ZonedDateTime> next = schedule.get().getNext();
                if (next.isPresent()) {
                    String s = next.get().format(DATE_FORMATTER);
                    m_nextExecution.setText("Next execution at " + s);
                } else {
                    m_nextExecution.setText("No next execution");
                }
            } else {
                m_nextExecution.setText("");
            }
        }
        getShell().layout(true, true);
    }
    
}
