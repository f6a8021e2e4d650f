package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Something the server does when a job ends: send a mail, call another workflow, save the report. The kind is
 * written as the property <code>type</code>.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = SendMailAction.class, name = "sendMail"),
    @JsonSubTypes.Type(value = CallWorkflowAction.class, name = "callWorkflow"),
    @JsonSubTypes.Type(value = SaveReportAction.class, name = "saveReport")})
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Action implements Cloneable {

    /**
     * @param <T> the concrete type
     * @return a shallow copy, for the builders
     */
    @SuppressWarnings("unchecked")
    protected <T extends Action> T copy() {
        try {
            // Action implements Cloneable, so Object.clone does not throw here and the catch only
            // satisfies the checked exception. The copy is shallow: lists are shared with the
            // source, which is why callers replace them afterwards.
            return (T)super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
