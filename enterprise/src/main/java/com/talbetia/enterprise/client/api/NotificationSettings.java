package com.talbetia.enterprise.client.api;

import java.io.Serializable;
import java.net.URL;
import java.util.stream.Stream;

import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/** Whom to mail after a job and where to save its report (the settings used before job actions). */
public final class NotificationSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] m_emails;

    /** Names of the formats, as in {@link RptOutputFormat#name()}. */
    private final String[] m_reportFormats;

    private final URL m_reportLocation;

    /**
     * @param emails addresses to mail after the job, may be <code>null</code>
     * @param reportFormats formats of the report, may be <code>null</code>
     * @param reportLocation where to save the report, may be <code>null</code>
     */
    public NotificationSettings(final String[] emails, final RptOutputFormat[] reportFormats,
        final URL reportLocation) {
        // Null becomes an empty array, so hasEmails and getEmails need no null check. The clone
        // keeps later changes to the caller's array out.
        m_emails = emails == null ? new String[0] : emails.clone();
        // Formats are stored by enum name, so the serialized form holds plain strings, not
        // RptOutputFormat constants.
        m_reportFormats = reportFormats == null ? new String[0]
            : Stream.of(reportFormats).map(RptOutputFormat::name).toArray(String[]::new);
        m_reportLocation = reportLocation;
    }

    /** @return the addresses to mail, never <code>null</code> */
    public String[] getEmails() {
        // Returns a clone so callers cannot change the stored addresses.
        return m_emails.clone();
    }

    /** @return <code>true</code> if there is at least one address */
    public boolean hasEmails() {
        return m_emails.length > 0;
    }

    /** @return <code>true</code> if a report is to be saved: a location and at least one format are given */
    public boolean hasReportFileSettings() {
        // Both conditions are needed: formats without a location, or a location without formats,
        // give false.
        return m_reportLocation != null && m_reportFormats.length > 0;
    }

    /** @return names of the report formats, never <code>null</code> */
    public String[] getReportFormats() {
        return m_reportFormats.clone();
    }

    /** @return where to save the report, may be <code>null</code> */
    public URL getReportLocation() {
        return m_reportLocation;
    }
}
