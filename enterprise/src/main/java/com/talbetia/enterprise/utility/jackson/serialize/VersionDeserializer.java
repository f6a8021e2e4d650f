/*
 * Builds a Version from a JSON object by reading the whole object as a tree, then taking the
 * integer fields major, minor and revision and an optional qualifier text field.
 */
package com.talbetia.enterprise.utility.jackson.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.IntNode;

import java.io.IOException;

import org.knime.core.util.Version;

/**
 * Jackson {@link com.fasterxml.jackson.databind.JsonDeserializer JsonDeserializer} for {@link Version Version}.
 * 
 */
public class VersionDeserializer extends StdDeserializer<Version> {
    private static final long serialVersionUID = -6044685594476513769L;

    /**
     * Constructor.
     */
    public VersionDeserializer() {
        super(Version.class);
    }

    @Override
    public Version deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        // Reading the full tree first lets the fields be looked up by name in any order.
        var node = jp.getCodec().<JsonNode>readTree(jp);
        // Each of the three numeric fields must be present as a JSON integer, or the cast or the
        // call on null throws.
        var major = ((IntNode)node.get("major")).numberValue().intValue();
        var minor = ((IntNode)node.get("minor")).numberValue().intValue();
        var revision = ((IntNode)node.get("revision")).numberValue().intValue();
        var qualifier = node.get("qualifier");
        // An absent qualifier becomes null, so {"major":4,"minor":7,"revision":1} yields 4.7.1
        // with no qualifier.
        return new Version(major, minor, revision, qualifier != null ? qualifier.asText() : null);
    }
}
