/*
 * Round-trips node messages through Java serialization and through the shared JSON mapper, and
 * checks that each read result equals the original.
 */
package com.talbetia.enterprise.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.utility.NodeMsg.MsgType;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Node messages of a job, as they arrive over the remote beans and over REST.
 */
class NodeMsgTest {

    @Test
    void messagesSurviveSerializationAndJson() throws Exception {
        final NodeMsg msg = new NodeMsg("Reader #1", MsgType.ERROR, "file missing");
        // A message whose first and last constructor arguments are null must survive serialization
        // as well.
        final NodeMsg bare = new NodeMsg(null, MsgType.WARNING, null);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both messages share one stream, so they are read back in the order they were written.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(msg);
            out.writeObject(bare);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(msg, in.readObject());
            assertEquals(bare, in.readObject());
        }
        // Only the fully filled message goes through JSON, using the single shared mapper
        // instance.
        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        assertEquals(msg, mapper.readValue(mapper.writeValueAsString(msg), NodeMsg.class));
    }
}
