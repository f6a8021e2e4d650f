/*
 * Serializes two credentials into one stream and checks that both read back equal, the password
 * included.
 */
package com.talbetia.enterprise.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Credentials sent with an execution over the remote beans.
 */
class WorkflowCredentialsTest {

    @Test
    void serializationKeepsAllThreeFields() throws Exception {
        final WorkflowCredentials cred = new WorkflowCredentials("db", "alice", "secret");
        // A null password must survive serialization as well.
        final WorkflowCredentials noPassword = new WorkflowCredentials("web", "bob", null);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(cred);
            out.writeObject(noPassword);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            final WorkflowCredentials read = (WorkflowCredentials)in.readObject();
            assertEquals(cred, read);
            // The password is checked on its own, in addition to the equality check.
            assertEquals("secret", read.getPassword());
            // The second object comes back second, in the order it was written.
            assertEquals(noPassword, in.readObject());
        }
    }
}
