/*
 * Checks that the shared ObjectMapper from ObjectMapperUtil writes repository items with the Mason
 * "@controls" and "@error" members and reads them back as the matching RepositoryItem subclass.
 * One test round-trips a group holding a workflow, one reads a document shaped like a server
 * answer and rewrites its error, and one reads an item whose type names no known kind.
 */
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Error;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializerProblemHandler;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import org.junit.jupiter.api.Test;

/**
 * Round trip of a repository tree through the shared mapper.
 */
class RepositoryItemJsonTest {

    /**
     * The control addresses only have to be well-formed strings, because no test sends a request.
     */
    private static final String BASE = "http://127.0.0.1:8080/rest/v4/repository";

    @Test
    void groupWithWorkflowChildRoundTrips() throws Exception {
        final Workflow flow = Workflow.builder("/group/flow").owner("alice").report(true, null).build();
        flow.addControl(Relation.SELF, new Control(BASE + "/group/flow"));
        flow.addControl(KnimeRelations.EXECUTION, new Control(BASE + "/group/flow:execution", "POST"));
        final WorkflowGroup group = WorkflowGroup.builder("/group").owner("alice").addChild(flow).build();
        group.addControl(KnimeRelations.UPLOAD, new Control(BASE + "/group", "PUT"));

        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        final String json = mapper.writeValueAsString(group);
        assertTrue(json.contains("\"@controls\""), json);

        // Reading through the base class checks that the "type" member selects WorkflowGroup and
        // that the child is read as its own subclass.
        final RepositoryItem read = mapper.readValue(json, RepositoryItem.class);
        final WorkflowGroup readGroup = assertInstanceOf(WorkflowGroup.class, read);
        assertEquals(RepositoryItem.Type.WorkflowGroup, readGroup.getType());
        assertEquals("/group", readGroup.getPath());
        assertEquals("PUT", readGroup.getControls().get(KnimeRelations.UPLOAD).getMethod());
        assertEquals(1, readGroup.getChildren().size());

        final Workflow readFlow = assertInstanceOf(Workflow.class, readGroup.getChildren().get(0));
        assertEquals(RepositoryItem.Type.Workflow, readFlow.getType());
        assertEquals("alice", readFlow.getOwner());
        assertTrue(readFlow.hasReport());
        assertEquals(BASE + "/group/flow", readFlow.getControls().get(Relation.SELF).getHref());
        assertTrue(readFlow.getControls().containsKey(KnimeRelations.EXECUTION));
        // Writing the tree that was read must reproduce the first JSON exactly, so member order
        // and every written property have to survive the round trip.
        assertEquals(json, mapper.writeValueAsString(read));
    }

    @Test
    void serverControlsAndErrorAreReadAndWritten() throws Exception {
        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        // The controls arrive keyed by the names "self" and "execution", and the test expects them
        // to match the Relation constants that are used to look them up.
        final RepositoryItem read = mapper.readValue("{\"type\":\"Workflow\",\"path\":\"/f\",\"@controls\":{"
            + "\"self\":{\"href\":\"" + BASE + "/f\"},\"execution\":{\"href\":\"" + BASE
            + "/f:execution\",\"method\":\"POST\"}},\"@error\":{\"@message\":\"Load failed\"}}", RepositoryItem.class);
        assertEquals("Load failed", read.getError().getMessage());
        assertEquals(BASE + "/f", read.getControls().get(Relation.SELF).getHref());
        // A control without a "method" member reads as null rather than as a default method.
        assertNull(read.getControls().get(Relation.SELF).getMethod());
        assertEquals("POST", read.getControls().get(KnimeRelations.EXECUTION).getMethod());

        read.setError(new Error("Changed"));
        final String json = mapper.writeValueAsString(read);
        // The output is checked as a tree, so these assertions do not depend on the order of
        // members.
        final JsonNode tree = mapper.readTree(json);
        assertEquals("Changed", tree.path("@error").path("@message").asText(), json);
        assertEquals("POST", tree.path("@controls").path("execution").path("method").asText(), json);
        assertEquals("Changed", mapper.readValue(json, RepositoryItem.class).getError().getMessage());
    }

    @Test
    void unknownKindIsKept() throws Exception {
        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        // "Future" names no known kind. MasonDeserializerProblemHandler maps the unknown type id
        // to UnkownRepositoryItem and the unreadable Type value to null, while "path" is still
        // read.
        final RepositoryItem read =
            mapper.readValue("{\"type\":\"Future\",\"path\":\"/x\",\"@controls\":{}}", RepositoryItem.class);
        assertInstanceOf(MasonDeserializerProblemHandler.UnkownRepositoryItem.class, read);
        assertNull(read.getType());
        assertEquals("/x", read.getPath());
    }
}
