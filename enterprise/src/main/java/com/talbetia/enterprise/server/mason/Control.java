package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Mason control: the absolute address of a related resource and the HTTP method to use on it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Control {

    private final String m_href;

    /**
     * Left out of the JSON when null (NON_NULL), so a GET control is written with its href only.
     * Readers must treat a missing method as GET.
     */
    private final String m_method;

    /**
     * Creates a control that is followed with GET.
     *
     * @param href the absolute address
     */
    public Control(final String href) {
        // A null method is what marks a GET control.
        this(href, null);
    }

    /**
     * Creates a control.
     *
     * @param href the absolute address
     * @param method the HTTP method, <code>null</code> for GET
     */
    @JsonCreator
    public Control(@JsonProperty("href") final String href, @JsonProperty("method") final String method) {
        m_href = href;
        m_method = method;
    }

    /**
     * @return the absolute address
     */
    @JsonProperty("href")
    public String getHref() {
        return m_href;
    }

    /**
     * @return the HTTP method, <code>null</code> means GET
     */
    @JsonProperty("method")
    public String getMethod() {
        return m_method;
    }
}
