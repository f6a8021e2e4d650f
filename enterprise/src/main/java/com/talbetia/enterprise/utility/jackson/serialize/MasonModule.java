/*
 * Registers Jackson handlers for the Mason entities. A Relation used as a map key is written and
 * read by its name, an InternetAddress is written as its Unicode string, and a Version is written
 * as an object with numeric major, minor and revision fields and an optional qualifier. Adding the
 * module to a mapper calls setupModule, which registers these handlers and then installs
 * MasonDeserializerProblemHandler, so that unknown repository item kinds can still be read.
 */
package com.talbetia.enterprise.utility.jackson.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializerProblemHandler;

import java.io.IOException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.knime.core.util.Version;

/**
 * Jackson module for the Mason REST entities: relations as the keys of <code>@controls</code>, mail addresses as
 * strings, versions as objects (read back by {@link VersionDeserializer}), and unknown repository item kinds.
 */
public final class MasonModule extends SimpleModule {

    private static final long serialVersionUID = 2290186337384372871L;

    /**
     * Default constructor
     */
    public MasonModule() {
        super("Mason");
        // Any Map keyed by Relation, such as an item's controls, is written with getName() as the
        // JSON field name.
        addKeySerializer(Relation.class, new StdSerializer<Relation>(Relation.class) {
            private static final long serialVersionUID = 1L;

            @Override
            public void serialize(final Relation value, final JsonGenerator gen, final SerializerProvider provider)
                throws IOException {
                gen.writeFieldName(value.getName());
            }
        });
        // Reading creates a new Relation from each field name. A lookup with a shared constant
        // such as Relation.SELF in a map that was read therefore depends on how Relation compares
        // instances.
        addKeyDeserializer(Relation.class, new KeyDeserializer() {
            @Override
            public Object deserializeKey(final String key, final DeserializationContext ctxt) {
                return new Relation(key);
            }
        });
        // toUnicodeString keeps a non-ASCII personal name readable in the JSON instead of
        // MIME-encoding it.
        addSerializer(InternetAddress.class, new StdSerializer<InternetAddress>(InternetAddress.class) {
            private static final long serialVersionUID = 1L;

            @Override
            public void serialize(final InternetAddress value, final JsonGenerator gen,
                final SerializerProvider provider) throws IOException {
                gen.writeString(value.toUnicodeString());
            }
        });
        addDeserializer(InternetAddress.class, new StdScalarDeserializer<InternetAddress>(InternetAddress.class) {
            private static final long serialVersionUID = 1L;

            @Override
            public InternetAddress deserialize(final JsonParser p, final DeserializationContext ctxt)
                throws IOException {
                final String text = p.getValueAsString();
                try {
                    return new InternetAddress(text);
                } catch (AddressException ex) {
                    // An address that cannot be parsed goes to the mapper's problem handlers, and
                    // Jackson reports an error unless one of them supplies a value.
                    // MasonDeserializerProblemHandler answers NOT_HANDLED for every type but
                    // RepositoryItem.Type, so it does not supply one here.
                    return (InternetAddress)ctxt.handleWeirdStringValue(InternetAddress.class, text, ex.getMessage());
                }
            }
        });
        addSerializer(Version.class, new StdSerializer<Version>(Version.class) {
            private static final long serialVersionUID = 1L;

            @Override
            public void serialize(final Version value, final JsonGenerator gen, final SerializerProvider provider)
                throws IOException {
                gen.writeStartObject();
                gen.writeNumberField("major", value.getMajor());
                gen.writeNumberField("minor", value.getMinor());
                gen.writeNumberField("revision", value.getRevision());
                // The qualifier member is left out when it is null or empty. For example, version
                // 4.7.1 is written as {"major":4,"minor":7,"revision":1}.
                if (value.getQualifier() != null && !value.getQualifier().isEmpty()) {
                    gen.writeStringField("qualifier", value.getQualifier());
                }
                gen.writeEndObject();
            }
        });
    }

    @Override
    public void setupModule(final SetupContext context) {
        super.setupModule(context);
        // SimpleModule's own setup registers only serializers and deserializers, so the problem
        // handler has to be added through the setup context.
        context.addDeserializationProblemHandler(new MasonDeserializerProblemHandler());
    }
}
