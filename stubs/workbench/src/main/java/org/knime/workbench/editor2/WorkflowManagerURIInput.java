// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.editor2;

import java.net.URI;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.knime.core.ui.node.workflow.WorkflowManagerUI;

/**
 * Editor input for a workflow that is already loaded, identified by its URI.
 */
public class WorkflowManagerURIInput implements IEditorInput {

    private final WorkflowManagerUI m_wfm;

    private final URI m_uri;

    /**
     * @param wfm the loaded workflow
     * @param uri its URI
     */
    public WorkflowManagerURIInput(final WorkflowManagerUI wfm, final URI uri) {
        m_wfm = wfm;
        m_uri = uri;
    }

    @Override
    public <T> T getAdapter(final Class<T> adapter) {
        return adapter.isInstance(m_wfm) ? adapter.cast(m_wfm) : null;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return ImageDescriptor.getMissingImageDescriptor();
    }

    @Override
    public String getName() {
        final String path = m_uri.getPath();
        return path == null ? m_uri.toString() : path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return m_uri.toString();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof WorkflowManagerURIInput && m_uri.equals(((WorkflowManagerURIInput)o).m_uri);
    }

    @Override
    public int hashCode() {
        return m_uri.hashCode();
    }
}
