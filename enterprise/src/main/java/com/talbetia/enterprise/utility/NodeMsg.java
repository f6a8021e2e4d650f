package com.talbetia.enterprise.utility;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

/**
 * Holds information about a message emitted by a node.
 */
public class NodeMsg implements Externalizable, Comparable<NodeMsg> {

    /**
     * Only used by standard serialization; Externalizable streams carry their own version number.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The types of messages which may be displayed.
     */
    public enum MsgType {
        /**
         * A message that tells the client to reset/clear the message bar
         */
        RESET,
        /**
         * A warning message.
         */
        WARNING,
        /**
         * An error message.
         */
        ERROR;
    }

    private String m_nodeName;

    private String m_message;

    private MsgType m_type;

    /**
     * Externalizable constructor.
     */
    public NodeMsg() {
        // nothing is done.
    }

    @JsonCreator
    public NodeMsg(@JsonProperty("node") final String nodeName, @JsonProperty("messageType") final MsgType type,
        @JsonProperty("message") final String message) {
        m_nodeName = nodeName;
        m_message = message;
        m_type = type;
    }

    /**
     * Gets the name of the node.
     *
     * @return The node name.
     */
    @JsonProperty("node")
    public String getNode() {
        return m_nodeName;
    }

    /**
     * Gets the message.
     *
     * @return The message.
     */
    @JsonProperty("message")
    public String getMessage() {
        return m_message;
    }

    /**
     * Gets the type of the message.
     *
     * @return The message type.
     */
    @JsonProperty("messageType")
    public MsgType getMessageType() {
        return m_type;
    }

    @Override
    public String toString() {
        // Throws a NullPointerException when the type is null, which only the no-argument
        // constructor or the JSON constructor can leave.
        return m_nodeName + " - " + m_type.name() + ": " + m_message;
    }

    @Override
    public int compareTo(final NodeMsg o) {
        // Messages are ordered by type first, so RESET sorts before WARNING and WARNING before
        // ERROR; reordering the enum constants changes this order. The node name is never
        // compared, so two messages from different nodes can compare as 0 while equals returns
        // false.
        int diff = m_type.ordinal() - o.m_type.ordinal();
        if (diff != 0) {
            return diff;
        }
        if (m_message == null) {
            // A null message sorts after any non-null message of the same type.
            return o.m_message == null ? 0 : 1;
        } else {
            return o.m_message == null ? -1 : m_message.compareTo(o.m_message);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three fields that equals compares, so equal messages get equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + (m_message == null ? 0 : m_message.hashCode());
        result = prime * result + (m_nodeName == null ? 0 : m_nodeName.hashCode());
        result = prime * result + (m_type == null ? 0 : m_type.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NodeMsg other = (NodeMsg)obj;
        if (m_type != other.m_type)
            return false;
        if (!Objects.equals(m_message, other.m_message)) {
            return false;
        }
        if (!Objects.equals(m_nodeName, other.m_nodeName)) {
            return false;
        }
        return true;
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // The version must be read first because writeExternal writes it before any field.
        int version = in.readInt();

        // if the version we read is smaller than the one we expect someone
        // didn't send the correct version or doesn't know how to make himself
        // heard.
        if (version < 20120329) {
            throw new IOException("Unsupported version: " + version);
        }

        // Fields are read in exactly the order writeExternal writes them: node name, message,
        // type.
        m_nodeName = ServerUtils.readStringCheckNull(in);
        m_message = ServerUtils.readStringCheckNull(in);
        m_type = (MsgType)in.readObject();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Raising this number does not make older readers fail, since they only reject smaller
        // values.
        int serVersion = 20120329;
        // the version is written at the beginning of the stream
        out.writeInt(serVersion);
        ServerUtils.writeStringCheckNull(out, m_nodeName);
        ServerUtils.writeStringCheckNull(out, m_message);
        out.writeObject(m_type);
    }
}
