// Stand-in for the host workbench; not the host's code.
package org.knime.core.node.workflow;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-thread stack of workflow contexts, plus suppliers that turn a context into other objects.
 */
public final class NodeContext {

    /**
     * Turns a context object into an object of a requested class.
     */
    public interface ContextObjectSupplier {

        /**
         * @param <C> the requested class
         * @param contextObjClass the requested class
         * @param srcObj the context object
         * @return the object, or empty if this supplier cannot give one
         */
        <C> Optional<C> getObjOfClass(Class<C> contextObjClass, Object srcObj);
    }

    private static final ThreadLocal<Deque<Object>> CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

    private static final List<ContextObjectSupplier> SUPPLIERS = new CopyOnWriteArrayList<>();

    private NodeContext() {
    }

    /** @param context the context to push for the current thread */
    public static void pushContext(final Object context) {
        CONTEXTS.get().push(context);
    }

    /** Pops the last context pushed by the current thread. */
    public static void removeLastContext() {
        CONTEXTS.get().poll();
    }

    /** @param supplier the supplier to add */
    public static void addContextObjectSupplier(final ContextObjectSupplier supplier) {
        SUPPLIERS.add(supplier);
    }

    /** @param supplier the supplier to remove */
    public static void removeContextObjectSupplier(final ContextObjectSupplier supplier) {
        SUPPLIERS.remove(supplier);
    }
}
