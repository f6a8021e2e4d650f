package com.talbetia.enterprise.server.rest.api.v4.jobs.ent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Who is mailed when a job finishes, which reports are attached, and where the client keeps a local report.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Notifications {

    /**
     * A JSON null becomes an empty list, so getRecipients never returns null.
     */
    @JsonProperty("recipients")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<InternetAddress> m_recipients = new ArrayList<>();

    /**
     * A JSON null becomes an empty list here as well.
     */
    @JsonProperty("reportFormats")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<RptOutputFormat> m_reportFormats = new ArrayList<>();

    /**
     * Null when absent, meaning the client keeps no local report.
     */
    @JsonProperty("localReportLocation")
    private URL m_localReportLocation;

    /**
     * Creates notifications without recipients.
     */
    public Notifications() {
        // nothing to do
    }

    /**
     * @param recipient a mail recipient
     */
    public void addRecipient(final InternetAddress recipient) {
        // Duplicates are kept, and recipients stay in the order they were added.
        m_recipients.add(recipient);
    }

    /**
     * @return the mail recipients, never <code>null</code>
     */
    public Collection<InternetAddress> getRecipients() {
        return m_recipients;
    }

    /**
     * @param formats the report formats attached to the mail
     */
    public void setReportFormats(final List<RptOutputFormat> formats) {
        // Copied, so later changes to the caller's list do not reach this object. A null list
        // throws NullPointerException.
        m_reportFormats = new ArrayList<>(formats);
    }

    /**
     * @return the report formats attached to the mail, never <code>null</code>
     */
    public Collection<RptOutputFormat> getReportFormats() {
        return m_reportFormats;
    }

    /**
     * @param location where the client keeps a local copy of the report
     */
    public void setLocalReportLocation(final URL location) {
        m_localReportLocation = location;
    }

    /**
     * @return where the client keeps a local copy of the report, <code>null</code> if nowhere
     */
    public URL getLocalReportLocation() {
        return m_localReportLocation;
    }
}
