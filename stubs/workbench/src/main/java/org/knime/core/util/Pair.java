// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import java.util.Objects;

/**
 * Two values.
 *
 * @param <T> type of the first
 * @param <M> type of the second
 */
public final class Pair<T, M> {

    private final T m_first;

    private final M m_second;

    /**
     * @param first the first value
     * @param second the second value
     */
    public Pair(final T first, final M second) {
        m_first = first;
        m_second = second;
    }

    /** @return the first value */
    public T getFirst() {
        return m_first;
    }

    /** @return the second value */
    public M getSecond() {
        return m_second;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Pair && Objects.equals(m_first, ((Pair<?, ?>)o).m_first)
            && Objects.equals(m_second, ((Pair<?, ?>)o).m_second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_first, m_second);
    }

    @Override
    public String toString() {
        return "(" + m_first + ", " + m_second + ")";
    }
}
