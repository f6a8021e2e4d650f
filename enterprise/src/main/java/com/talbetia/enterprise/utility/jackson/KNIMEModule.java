/*
 * Bundles two Jackson customizations so that one registration adds both to a mapper: a custom
 * deserializer for Version, and a ZonedDateTime serializer that writes the zone ID with the
 * date-time.
 */
package com.talbetia.enterprise.utility.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeWithZoneIdSerializer;
import com.talbetia.enterprise.utility.jackson.serialize.VersionDeserializer;

import java.time.ZonedDateTime;

import org.knime.core.util.Version;

/**
 * Jackson module for the KNIME Server related additions
 * 
 */
public final class KNIMEModule extends SimpleModule {

	private static final long serialVersionUID = -4788661602032818018L;

	/**
	 * Default constructor
	 */
	public KNIMEModule() {
		super("KNIME Server");
		addDeserializer(Version.class, new VersionDeserializer());
		addSerializer(ZonedDateTime.class, ZonedDateTimeWithZoneIdSerializer.INSTANCE);
	}
}
