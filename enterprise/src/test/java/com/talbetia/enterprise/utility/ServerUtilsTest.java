/*
 * Writes strings through the null-aware ServerUtils helpers and reads them back in the same order.
 */
package com.talbetia.enterprise.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Null-aware string fields of the beans sent to and from the server.
 */
class ServerUtilsTest {

    @Test
    void overlongTextIsCutAndNullKeepsItsPlace() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // 70000 characters exceed the limit, so what comes back is the first 65500 characters
            // followed by the truncation marker.
            ServerUtils.writeStringCheckNull(out, "a".repeat(70000));
            // The null must read back as null and leave the next string aligned in the stream.
            ServerUtils.writeStringCheckNull(out, null);
            ServerUtils.writeStringCheckNull(out, "tail");
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals("a".repeat(65500) + " <truncated>", ServerUtils.readStringCheckNull(in));
            assertNull(ServerUtils.readStringCheckNull(in));
            assertEquals("tail", ServerUtils.readStringCheckNull(in));
        }
    }
}
