/*
 * Extends the execution options dialog with a scheduling panel placed below the inherited options.
 * A checkbox shows or hides a group holding a calendar, a time picker and a repeat interval made
 * of a digits-only count and a unit. The chosen date, time and interval are read from the widgets
 * only when that group is disposed, so getScheduledDate and getRepeatInterval return the picked
 * values after the dialog closes, while isScheduled and isRepeated follow their checkboxes at
 * once.
 */
package com.talbetia.explorer.server.dialogs.execution;

import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Additional dialog to set scheduling options.
 */
public class RemoteExecuteScheduledDialog extends RemoteExecuteDialog {
    
    private Button m_scheduleUI;
    /**
     * Follows the schedule checkbox and controls whether the options group is shown.
     */
    private boolean m_schedule = false;
    private DateTime m_calendar;
    private DateTime m_time;
    /**
     * Holds the current time from the constructor until the group is disposed, when the picked
     * date and time overwrite it.
     */
    private final Calendar m_cal;
    private Text m_repeatValueUI;
    private boolean m_repeat = false;
    /**
     * Interval in milliseconds; stays 0 unless a count was entered when the group is disposed, and
     * is computed even when repeat is unchecked.
     */
    private long m_interval = 0;
    private Button m_repeatCheckUI;
    private Combo  m_intervalComboUI;
    
    /**
     * Order must match FACTORS, since the combo's selection index picks the factor.
     */
    private static final String[] UNITS = new String[]{
        "day(s)",
        "hour(s)",
        "minute(s)",
    };

    /**
     * 86,400,000 ms per day still fits an int.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;
    private static final int HOUR = 1000 * 60 * 60;
    private static final int MINUTE = 1000 * 60;
    
    /**
     * Indexed by the unit combo selection: 0 day, 1 hour, 2 minute.
     */
    private static final int[] FACTORS = new int[]{DAY, HOUR, MINUTE};


    /**
     * @param parentShell the parent shell, or <code>null</code> to create a
     *            top-level shell
     */
    public RemoteExecuteScheduledDialog(final Shell parentShell, final ServerExplorerFileStore workflow) {
        super(parentShell, workflow);
        m_cal = Calendar.getInstance();
    }

    /**
     * Called by createOptions after the inherited panels. The group stays hidden and disabled
     * until scheduling is checked, and the repeat count and unit combo are enabled only while
     * repeat is checked.
     */
    protected void createSchedulePanel(final Composite parent) {
        Composite optionPanel = new Composite(parent, SWT.BORDER | SWT.FILL);
        optionPanel.setLayout(new RowLayout(SWT.VERTICAL));
        
        m_scheduleUI = new Button(optionPanel, SWT.CHECK);
        m_scheduleUI.setText("Schedule execution");
        m_scheduleUI.setToolTipText("If this option is check, the workflow can be scheduled for later execution.");
        final Group group = new Group(optionPanel, SWT.SHADOW_IN);
        m_scheduleUI.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_schedule = m_scheduleUI.getSelection();
                group.setEnabled(m_schedule);
                group.setVisible(m_schedule);
                
            }
        });
        group.setEnabled(m_schedule);
        group.setVisible(m_schedule);

        group.setText("Scheduling options");
        group.setLayout(new GridLayout(2, false));
        
        // Disposal is the last point at which the widgets can be read, so the picked values are
        // copied into fields here; this runs whether or not the group was ever shown.
        group.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(final DisposeEvent e) {
                // DateTime months run 0 to 11 like Calendar's, so they pass through unchanged.
                m_cal.set(m_calendar.getYear(), m_calendar.getMonth(), m_calendar.getDay(),
                    m_time.getHours(), m_time.getMinutes(), m_time.getSeconds());
                if (!m_repeatValueUI.getText().isEmpty()) {
                    // Count times the unit's millisecond factor in long arithmetic: "3" with
                    // "hour(s)" gives 3 × 3,600,000 = 10,800,000. Empty text leaves m_interval at
                    // its previous value.
                    m_interval = Long.valueOf(m_repeatValueUI.getText()) * FACTORS[m_intervalComboUI.getSelectionIndex()];
                }
            }
        });
        
        m_calendar = new DateTime(group, SWT.CALENDAR | SWT.BORDER);

        Composite timePanel = new Composite(group, SWT.NONE);
        timePanel.setLayout(new GridLayout(2, false));
        Label timeLabel = new Label(timePanel, SWT.NONE);
        timeLabel.setText("Time");
        m_time = new DateTime(timePanel, SWT.TIME | SWT.SHORT);
        
        Composite repeatPanel = new Composite(group, SWT.FILL);
        repeatPanel.setLayout(new GridLayout(3, false));
        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        repeatPanel.setLayoutData(gridData);
        m_repeatCheckUI = new Button(repeatPanel, SWT.CHECK);
        m_repeatCheckUI.setText("Repeat every");
        m_repeatCheckUI.setToolTipText("Repeat the scheduled execution every...");
        m_repeatValueUI = new Text(repeatPanel, SWT.BORDER);
        GridData textData = new GridData();
        textData.widthHint = 100;
        m_repeatValueUI.setLayoutData(textData);
        m_repeatValueUI.addVerifyListener(new VerifyListener() {
            
            @Override
            public void verifyText(final VerifyEvent e) {
                // Inserted text, including pasted text, is accepted only if every character is a
                // digit.
                e.doit = e.text.matches("[0-9]*");
            }
        });
        m_repeatValueUI.setToolTipText("Repeat");
        m_repeatValueUI.setEnabled(m_repeat);
        
        m_intervalComboUI = new Combo(repeatPanel, SWT.READ_ONLY);
        m_intervalComboUI.setItems(UNITS);
        // Days are preselected.
        m_intervalComboUI.select(0);
        m_intervalComboUI.setEnabled(m_repeat);
        
        m_repeatCheckUI.addSelectionListener(new SelectionAdapter() {
           
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_repeat = m_repeatCheckUI.getSelection();
                m_repeatValueUI.setEnabled(m_repeat);
                m_intervalComboUI.setEnabled(m_repeat);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    protected void createOptions(final Composite parent) {
        // The schedule panel goes under the inherited options, in the same parent.
        super.createOptions(parent);
        createSchedulePanel(parent);
    }
    
    /**
     * @return if the workflow should be scheduled.
     */
    public boolean isScheduled() {
        return m_schedule;
    }

    /**
     * @return the date of scheduled execution.
     */
    public Date getScheduledDate() {
        // A new Date on each call, built from the captured calendar.
        return new Date(m_cal.getTimeInMillis());
    }
    
    
    /**
     * @return if the scheduling is recurring.
     */
    public boolean isRepeated() {
        return m_repeat;
    }
    
    /**
     * @return the period of recurrence.
     */
    public long getRepeatInterval() {
        // Milliseconds; check isRepeated first, since the value is set from the text even when
        // repeat is off.
        return m_interval;
    }
    
}
