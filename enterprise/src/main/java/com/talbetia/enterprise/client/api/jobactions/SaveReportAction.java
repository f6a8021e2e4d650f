package com.talbetia.enterprise.client.api.jobactions;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/** Saves the report of a job on the server. */
public final class SaveReportAction extends Action {

    private static final long serialVersionUID = 1L;

    /** Id of an action stored on the server, <code>null</code> for a new one. */
    private final UUID m_id;

    private final String m_location;

    private final EnumSet<RptOutputFormat> m_reportFormats;

    private final boolean m_appendTimeStamp;

    /**
     * @param id id of an action stored on the server, <code>null</code> for a new one
     * @param location full path of the report
     * @param formats formats to save the report in
     * @param appendTimeStamp whether a time stamp is added to the file name
     */
    public SaveReportAction(final UUID id, final String location, final List<RptOutputFormat> formats,
        final boolean appendTimeStamp) {
        m_id = id;
        m_location = location;
        // Formats are held in an EnumSet, so duplicates collapse and iteration follows enum
        // declaration order. A null list leaves the set empty rather than failing.
        m_reportFormats = EnumSet.noneOf(RptOutputFormat.class);
        if (formats != null) {
            m_reportFormats.addAll(formats);
        }
        m_appendTimeStamp = appendTimeStamp;
    }

    /** @return full path of the report */
    public String getLocation() {
        return m_location;
    }

    /** @return whether a time stamp is added to the file name */
    public boolean isAppendTimeStamp() {
        return m_appendTimeStamp;
    }

    /** @return the formats to save the report in */
    public Collection<RptOutputFormat> getReportFormats() {
        // Returns a copy, so callers can't change the action. Copying an EnumSet works even when
        // it is empty.
        return EnumSet.copyOf(m_reportFormats);
    }
}
