// Stand-in for the host workbench; not the host's code.
package org.knime.core.node.workflow;

/**
 * A named workflow variable holding a string, double or int.
 */
public class FlowVariable {

    /** The variable types. */
    public enum Type {
        /** a string */
        STRING,
        /** a double */
        DOUBLE,
        /** an int */
        INTEGER
    }

    private final String m_name;

    private final Type m_type;

    private final Object m_value;

    /**
     * @param name the name
     * @param value the string value
     */
    public FlowVariable(final String name, final String value) {
        this(name, Type.STRING, value);
    }

    /**
     * @param name the name
     * @param value the double value
     */
    public FlowVariable(final String name, final double value) {
        this(name, Type.DOUBLE, value);
    }

    /**
     * @param name the name
     * @param value the int value
     */
    public FlowVariable(final String name, final int value) {
        this(name, Type.INTEGER, value);
    }

    private FlowVariable(final String name, final Type type, final Object value) {
        m_name = name;
        m_type = type;
        m_value = value;
    }

    /** @return the name */
    public String getName() {
        return m_name;
    }

    /** @return the type */
    public Type getType() {
        return m_type;
    }

    /** @return the value as string */
    public String getStringValue() {
        return String.valueOf(m_value);
    }

    /** @return the double value (an int is widened) */
    public double getDoubleValue() {
        return ((Number)m_value).doubleValue();
    }

    /** @return the int value */
    public int getIntValue() {
        return ((Number)m_value).intValue();
    }

    /** @return false: variables made through these constructors are never global constants */
    public boolean isGlobalConstant() {
        return false;
    }
}
