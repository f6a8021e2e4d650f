package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Saves the job's report into the repository when the job ends.
 */
public final class SaveReportAction extends Action {

    @JsonProperty("id")
    private UUID m_id;

    @JsonProperty("location")
    private String m_location;

    /**
     * Never null: the initializer covers a missing property, and AS_EMPTY covers an explicit JSON
     * null.
     */
    @JsonProperty("reportFormats")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<RptOutputFormat> m_reportFormats = new ArrayList<>();

    @JsonProperty("appendTimeStamp")
    private boolean m_appendTimeStamp;

    @JsonProperty("reportName")
    private String m_reportName;

    /**
     * Used only by Jackson; code uses the public constructors.
     */
    private SaveReportAction() {
    }

    /**
     * Creates an action whose location is the full report path (server).
     *
     * @param id the action's id, <code>null</code> for a new action
     * @param location the repository path of the report
     * @param formats the report formats to save
     * @param appendTimeStamp whether the creation time is appended to the name
     */
    public SaveReportAction(final UUID id, final String location, final List<RptOutputFormat> formats,
        final boolean appendTimeStamp) {
        // Server form: the location is the full path, so the report name stays null and
        // getReportName() is empty.
        this(id, location, formats, appendTimeStamp, null);
    }

    /**
     * Creates an action with separate folder and name (hub).
     *
     * @param id the action's id, <code>null</code> for a new action
     * @param location the folder of the report, or an item id starting with "*"
     * @param formats the report formats to save
     * @param appendTimeStamp whether the creation time is appended to the name
     * @param reportName the report's name, <code>null</code> for the workflow's name
     */
    public SaveReportAction(final UUID id, final String location, final List<RptOutputFormat> formats,
        final boolean appendTimeStamp, final String reportName) {
        m_id = id;
        m_location = location;
        // The formats are copied, so they must not be null, and later changes to the caller's list
        // do not reach the action.
        m_reportFormats = new ArrayList<>(formats);
        m_appendTimeStamp = appendTimeStamp;
        m_reportName = reportName;
    }

    /** @return the report path (server) or folder (hub) */
    public String getLocation() {
        return m_location;
    }

    /** @return the report's name if given separately (hub) */
    public Optional<String> getReportName() {
        return Optional.ofNullable(m_reportName);
    }

    /** @return whether the creation time is appended to the name */
    public boolean isAppendTimeStamp() {
        return m_appendTimeStamp;
    }

    /** @return the report formats to save */
    public Collection<RptOutputFormat> getReportFormats() {
        return m_reportFormats;
    }
}
