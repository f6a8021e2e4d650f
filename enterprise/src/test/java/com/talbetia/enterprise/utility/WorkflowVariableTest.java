/*
 * Serializes flow variables holding a string, a double and an int, plus one with a null name, and
 * checks that each reads back equal in the order written.
 */
package com.talbetia.enterprise.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Flow variables sent with an execution over the remote beans.
 */
class WorkflowVariableTest {

    @Test
    void variablesOfEachTypeSurviveSerialization() throws Exception {
        // The last variable has a null name, which covers the null path of serialization.
        final List<WorkflowVariable> vars = List.of(new WorkflowVariable("s", "text"),
            new WorkflowVariable("d", 2.5d), new WorkflowVariable("i", 7), new WorkflowVariable(null, "v"));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // All variables share one stream, so the read loop must follow the same list order.
            for (WorkflowVariable v : vars) {
                out.writeObject(v);
            }
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (WorkflowVariable v : vars) {
                assertEquals(v, in.readObject());
            }
        }
    }
}
