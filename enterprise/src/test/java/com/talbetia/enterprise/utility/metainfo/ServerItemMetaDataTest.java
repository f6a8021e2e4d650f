/*
 * Round-trips server item meta data through Java serialization. Dates must survive without their
 * nanoseconds, and null dates must come back as empty optionals. readExternal must still accept
 * the older layout, which carries only a day of creation.
 */
package com.talbetia.enterprise.utility.metainfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.enterprise.utility.ServerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

/**
 * Meta information of a server item as the repository bean sends it.
 */
class ServerItemMetaDataTest {

    /**
     * Writes one object to a fresh stream and reads it back, so each call is an independent round
     * trip.
     */
    private static Object roundTrip(final Object o) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    void serializationKeepsAllDates() throws Exception {
        // The creation time carries 900 nanoseconds to show that sub-second parts are dropped.
        final ZonedDateTime created = ZonedDateTime.of(2023, 4, 5, 6, 7, 8, 900, ZoneId.of("Europe/Berlin"));
        final ServerItemMetaData meta =
            new ServerItemMetaData("alice", "first", created, created.plusDays(1), created.plusDays(2));
        final ServerItemMetaData read = (ServerItemMetaData)roundTrip(meta);
        assertEquals(meta, read);
        // The last edited time comes back as the same instant with its nanoseconds cut to zero.
        assertEquals(created.plusDays(2).withNano(0).toInstant(), read.getLastEdited().get().toInstant());

        // The comment and two of the dates are null here; those dates read back as empty
        // optionals.
        final ServerItemMetaData bare = (ServerItemMetaData)roundTrip(new ServerItemMetaData("bob", null, null,
            created, null));
        assertTrue(bare.getCreated().isEmpty());
        assertTrue(bare.getLastEdited().isEmpty());
    }

    @Test
    void olderStreamsGiveTheCreationDayOnly() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // An int is written ahead of the fields, followed by the author, the creation day as
            // day/month/year text and the comment, in the layout older streams carry.
            out.writeInt(20120329);
            ServerUtils.writeStringCheckNull(out, "carol");
            ServerUtils.writeStringCheckNull(out, "17/3/2011");
            ServerUtils.writeStringCheckNull(out, "old");
        }
        final ServerItemMetaData meta = new ServerItemMetaData();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            meta.readExternal(in);
        }
        assertEquals("carol", meta.getAuthor());
        assertEquals("old", meta.getComment());
        // The text is read day first, then month, then year.
        assertEquals(LocalDate.of(2011, 3, 17), meta.getCreated().get().toLocalDate());
        // The older layout has no upload time, so the last upload falls back to a time in 1970.
        assertEquals(1970, meta.getLastUploaded().getYear());
    }
}
