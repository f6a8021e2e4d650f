package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Mason error: the message the server attached to an object (e.g. why a job failed).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Error {

    private final String m_message;

    /**
     * Creates an error.
     *
     * @param message the message shown to the user
     */
    @JsonCreator
    public Error(@JsonProperty("@message") final String message) {
        // The JSON name keeps the "@" prefix. Any other property of the error object is ignored
        // when reading.
        m_message = message;
    }

    /**
     * @return the message shown to the user
     */
    @JsonProperty("@message")
    public String getMessage() {
        return m_message;
    }
}
