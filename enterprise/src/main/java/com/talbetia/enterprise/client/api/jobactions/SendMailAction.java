package com.talbetia.enterprise.client.api.jobactions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/** Mails the outcome of a job, optionally with its report. */
public final class SendMailAction extends Action {

    private static final long serialVersionUID = 1L;

    private final List<InternetAddress> m_recipients;

    private final EnumSet<RptOutputFormat> m_reportFormats;

    private final boolean m_onSuccess;

    private final boolean m_onFailure;

    private final boolean m_onInactivityDiscard;

    private final boolean m_appendNodeMessages;

    /**
     * Copies the builder's collections, so later builder calls don't change an action that was
     * already built.
     */
    private SendMailAction(final MailActionBuilder builder) {
        m_recipients = new ArrayList<>(builder.m_recipients);
        // The source is an EnumSet, so an empty format set copies fine. copyOf of an empty plain
        // collection would throw, since it can't tell the enum type.
        m_reportFormats = EnumSet.copyOf(builder.m_reportFormats);
        m_onSuccess = builder.m_onSuccess;
        m_onFailure = builder.m_onFailure;
        m_onInactivityDiscard = builder.m_onInactivityDiscard;
        m_appendNodeMessages = builder.m_appendNodeMessages;
    }

    /** @return a new builder */
    public static MailActionBuilder builder() {
        return new MailActionBuilder();
    }

    /** @return the addresses to mail */
    public Collection<InternetAddress> getRecipients() {
        // Returns a copy, so the recipients can't be changed from outside.
        return new ArrayList<>(m_recipients);
    }

    /** @return the formats of the attached report */
    public Collection<RptOutputFormat> getReportFormats() {
        return EnumSet.copyOf(m_reportFormats);
    }

    /** @return whether to mail when the job succeeded */
    public boolean isOnSuccess() {
        return m_onSuccess;
    }

    /** @return whether to mail when the job failed */
    public boolean isOnFailure() {
        return m_onFailure;
    }

    /** @return whether to mail when the job is discarded for inactivity */
    public boolean isOnInactivityDiscard() {
        return m_onInactivityDiscard;
    }

    /** @return whether the node messages are added to the mail */
    public boolean isAppendNodeMessages() {
        return m_appendNodeMessages;
    }

    /** Builds {@link SendMailAction}s; each built action takes a copy of the builder's state. */
    public static final class MailActionBuilder {

        private final List<InternetAddress> m_recipients = new ArrayList<>();

        private final EnumSet<RptOutputFormat> m_reportFormats = EnumSet.noneOf(RptOutputFormat.class);

        /**
         * All flags start false and stay so until their setter is called.
         */
        private boolean m_onSuccess;

        private boolean m_onFailure;

        private boolean m_onInactivityDiscard;

        private boolean m_appendNodeMessages;

        /**
         * Private; instances come from SendMailAction.builder().
         */
        private MailActionBuilder() {
        }

        /**
         * @param recipient an address to mail
         * @return this builder
         */
        public MailActionBuilder addRecipient(final InternetAddress recipient) {
            // Duplicates are kept, so the same address may be listed twice.
            m_recipients.add(recipient);
            return this;
        }

        /**
         * @param format a format of the attached report
         * @return this builder
         */
        public MailActionBuilder addReportFormats(final RptOutputFormat format) {
            // Backed by an EnumSet, so adding a format twice keeps it once.
            m_reportFormats.add(format);
            return this;
        }

        /**
         * @param append whether the node messages are added to the mail
         * @return this builder
         */
        public MailActionBuilder appendNodeMessages(final boolean append) {
            m_appendNodeMessages = append;
            return this;
        }

        /**
         * @param notify whether to mail when the job is discarded for inactivity
         * @return this builder
         */
        public MailActionBuilder onInactivityDiscard(final boolean notify) {
            m_onInactivityDiscard = notify;
            return this;
        }

        /**
         * @param notify whether to mail when the job succeeded
         * @return this builder
         */
        public MailActionBuilder onSuccess(final boolean notify) {
            m_onSuccess = notify;
            return this;
        }

        /**
         * @param notify whether to mail when the job failed
         * @return this builder
         */
        public MailActionBuilder onFailure(final boolean notify) {
            m_onFailure = notify;
            return this;
        }

        /** @return a new action with the current state */
        public SendMailAction build() {
            return new SendMailAction(this);
        }
    }
}
