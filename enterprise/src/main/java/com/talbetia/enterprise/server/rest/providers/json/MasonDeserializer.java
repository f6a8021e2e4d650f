package com.talbetia.enterprise.server.rest.providers.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads Mason (and plain JSON) bodies into the REST entities with the shared mapper.
 */
@Provider
@Consumes({"application/vnd.mason+json", MediaType.APPLICATION_JSON, "application/*+json"})
public class MasonDeserializer implements MessageBodyReader<Object> {

    @Override
    public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        // Declines raw types so that strings, streams, files and Response are read by other
        // providers instead of being parsed as JSON.
        return isJson(mediaType) && !isRaw(type);
    }

    @Override
    public Object readFrom(final Class<Object> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType, final MultivaluedMap<String, String> httpHeaders, final InputStream entityStream)
        throws IOException {
        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        // the parser is not closed, the stream belongs to the client
        final JsonParser parser = mapper.getFactory().createParser(entityStream);
        // Same type rule as the writer: the generic type when present, otherwise the class.
        return mapper.readValue(parser, mapper.constructType(genericType != null ? genericType : type));
    }

    /**
     * @param mediaType a media type, may be <code>null</code>
     * @return whether it is JSON, a JSON dialect (<code>+json</code>) or unspecified
     */
    static boolean isJson(final MediaType mediaType) {
        return mediaType == null || mediaType.isWildcardSubtype() || "json".equals(mediaType.getSubtype())
            || mediaType.getSubtype().endsWith("+json");
    }

    /**
     * @param type an entity class
     * @return whether the class is read or written as raw content by the client's own providers
     */
    static boolean isRaw(final Class<?> type) {
        // Subclasses count too, so StringBuilder or FileInputStream are raw; the arrays need an
        // exact match.
        return CharSequence.class.isAssignableFrom(type) || type == byte[].class || type == char[].class
            || InputStream.class.isAssignableFrom(type) || Reader.class.isAssignableFrom(type)
            || File.class.isAssignableFrom(type) || Response.class.isAssignableFrom(type);
    }
}
