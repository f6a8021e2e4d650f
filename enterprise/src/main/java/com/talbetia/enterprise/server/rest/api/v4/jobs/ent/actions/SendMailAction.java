package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Sends a mail when a job ends (on success, on failure, or when it is discarded for inactivity).
 */
public final class SendMailAction extends Action {

    /**
     * Never null: the initializer covers a missing property, and AS_EMPTY covers an explicit JSON
     * null. addRecipient relies on this.
     */
    @JsonProperty("recipients")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<InternetAddress> m_recipients = new ArrayList<>();

    @JsonProperty("reportFormats")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<RptOutputFormat> m_reportFormats = new ArrayList<>();

    @JsonProperty("appendNodeMessages")
    private boolean m_appendNodeMessages;

    /**
     * All three triggers default to false. An action built without calling onSuccess, onFailure or
     * onInactivityDiscard has none of them set.
     */
    @JsonProperty("onInactivityDiscard")
    private boolean m_onInactivityDiscard;

    @JsonProperty("onSuccess")
    private boolean m_onSuccess;

    @JsonProperty("onFailure")
    private boolean m_onFailure;

    private SendMailAction() {
    }

    /**
     * @return a builder for a new action
     */
    public static MailActionBuilder builder() {
        return new MailActionBuilder(new SendMailAction());
    }

    /**
     * @param copy the action to start from (it is not changed)
     * @return a builder starting with the values of the given action
     */
    public static MailActionBuilder builder(final SendMailAction copy) {
        // Starts from a snapshot, so recipients or formats added in the builder leave the given
        // action's lists unchanged.
        return new MailActionBuilder(copy.snapshot());
    }

    /**
     * copy() shares the lists with this action, so both are replaced to let the copy and the
     * original grow independently. The boolean flags are copied by value.
     */
    private SendMailAction snapshot() {
        final SendMailAction copy = copy();
        copy.m_recipients = new ArrayList<>(m_recipients);
        copy.m_reportFormats = new ArrayList<>(m_reportFormats);
        return copy;
    }

    /** @return the recipients */
    public Collection<InternetAddress> getRecipients() {
        return m_recipients;
    }

    /** @return the formats of the reports attached to the mail */
    public Collection<RptOutputFormat> getReportFormats() {
        return m_reportFormats;
    }

    /** @return whether node messages are appended to the mail */
    public boolean isAppendNodeMessages() {
        return m_appendNodeMessages;
    }

    /** @return whether the mail is sent when the job is discarded for inactivity */
    public boolean isOnInactivityDiscard() {
        return m_onInactivityDiscard;
    }

    /** @return whether the mail is sent on success */
    public boolean isOnSuccess() {
        return m_onSuccess;
    }

    /** @return whether the mail is sent on failure */
    public boolean isOnFailure() {
        return m_onFailure;
    }

    /**
     * Builds mail actions. {@link #build()} does not reset the builder: recipients and formats keep adding up over
     * successive builds.
     */
    public static final class MailActionBuilder {

        private final SendMailAction m_action;

        private MailActionBuilder(final SendMailAction action) {
            m_action = action;
        }

        /**
         * @param recipient a recipient
         * @return this
         */
        public MailActionBuilder addRecipient(final InternetAddress recipient) {
            // Recipients form a list, so adding the same address twice keeps it twice.
            m_action.m_recipients.add(recipient);
            return this;
        }

        /**
         * @param format a report format to attach
         * @return this
         */
        public MailActionBuilder addReportFormats(final RptOutputFormat format) {
            m_action.m_reportFormats.add(format);
            return this;
        }

        /**
         * @param append whether node messages are appended
         * @return this
         */
        public MailActionBuilder appendNodeMessages(final boolean append) {
            m_action.m_appendNodeMessages = append;
            return this;
        }

        /**
         * @param onInactivityDiscard whether to mail when the job is discarded for inactivity
         * @return this
         */
        public MailActionBuilder onInactivityDiscard(final boolean onInactivityDiscard) {
            m_action.m_onInactivityDiscard = onInactivityDiscard;
            return this;
        }

        /**
         * @param onSuccess whether to mail on success
         * @return this
         */
        public MailActionBuilder onSuccess(final boolean onSuccess) {
            m_action.m_onSuccess = onSuccess;
            return this;
        }

        /**
         * @param onFailure whether to mail on failure
         * @return this
         */
        public MailActionBuilder onFailure(final boolean onFailure) {
            m_action.m_onFailure = onFailure;
            return this;
        }

        /**
         * @return an action with the values set so far; later changes to the builder do not reach it
         */
        public SendMailAction build() {
            // Example: addRecipient(a) then build() gives [a]; a further addRecipient(b) then
            // build() gives [a, b], while the first action still has [a].
            return m_action.snapshot();
        }
    }
}
