/*
 * Writes JAX-RS message bodies as JSON through the shared ObjectMapper. isWriteable accepts a
 * JSON, a +json or an unspecified media type, using the same checks as MasonDeserializer, so the
 * two providers cover the same entity classes. writeTo then serializes the entity.
 */
package com.talbetia.enterprise.server.rest.providers.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes the REST entities (and any other object) as JSON with the shared mapper.
 */
@Provider
@Produces({MediaType.APPLICATION_JSON, "application/vnd.mason+json", "application/*+json"})
public class GenericJSONSerializer implements MessageBodyWriter<Object> {

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        // Raw classes such as String, byte and char arrays, streams, readers, files and Response
        // are left to other providers, so a String body is sent as it is instead of being quoted
        // as a JSON string.
        return MasonDeserializer.isJson(mediaType) && !MasonDeserializer.isRaw(type);
    }

    @Override
    public void writeTo(final Object t, final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream)
        throws IOException {
        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        // the generator is flushed but not closed, the stream belongs to the caller
        final JsonGenerator generator = mapper.getFactory().createGenerator(entityStream);
        // The generic type is preferred so that the element types of a List or Map entity are
        // kept; the raw class is used only when no generic type is given.
        mapper.writerFor(mapper.constructType(genericType != null ? genericType : type)).writeValue(generator, t);
        generator.flush();
    }
}
