package com.talbetia.enterprise.utility.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr353.JSR353Module;
import com.talbetia.enterprise.utility.jackson.serialize.MasonModule;

import java.util.List;

import javax.ws.rs.core.HttpHeaders;

/**
 * Util class for creating the object mapper with the configuration for KNIME Server
 */
public final class ObjectMapperUtil {

    /**
     * Built eagerly, so every caller shares one configured mapper.
     */
    private static final ObjectMapperUtil INSTANCE = new ObjectMapperUtil();

    private final ObjectMapper m_mapper = new ObjectMapper();

    /**
     * Returns the instance of this class.
     * 
     * @return The instance.
     */
    public static ObjectMapperUtil getInstance() {
        return INSTANCE;
    }

    private ObjectMapperUtil() {
        m_mapper.registerModule(new JSR353Module());
        m_mapper.registerModule(new Jdk8Module());
        m_mapper.registerModule(new JavaTimeModule());
        m_mapper.registerModule(new MasonModule());
        m_mapper.registerModule(new KNIMEModule());

        m_mapper.enable(SerializationFeature.INDENT_OUTPUT);

        m_mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // do not serialize date object as timestamps

        m_mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

        // Parsed dates keep the zone given in the input and are not moved to the context zone.
        m_mapper.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);

        // Unknown enum names map to the enum's declared default. Enums without a default become
        // null instead of failing.
        m_mapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);

    }

    /**
     * Returns the default object mapper without customizations.
     * 
     * @return the object mapper.
     */
    public ObjectMapper getObjectMapper() {
        return m_mapper;
    }

    /**
     * Returns an object mapper that pretty prints only if the "Prefer" request header asks for it.
     * 
     * @param requestHeaders the headers of the request
     * @return the object mapper.
     */
    public ObjectMapper getCustomizedObjectMapper(final HttpHeaders requestHeaders) {

        // The shared mapper is returned only when pretty output is asked for. It must not be
        // reconfigured here, since that would affect all callers.
        ObjectMapper mapper = getObjectMapper();

        final List<String> preferHeader = requestHeaders.getRequestHeader("Prefer");
        // Any Prefer header value containing "pretty" keeps indentation. copy() builds a separate
        // mapper on each call, so disabling indentation leaves the shared one unchanged.
        if (preferHeader == null || preferHeader.stream().noneMatch(h -> h.contains("pretty"))) {
            mapper = mapper.copy().disable(SerializationFeature.INDENT_OUTPUT);
        }

        return mapper;
    }
}
