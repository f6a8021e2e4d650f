// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;

/**
 * A tree node that shows a message (e.g. "not logged in") in place of content. It has no children and no content.
 */
public class MessageFileStore extends AbstractExplorerFileStore {

    private final String m_message;

    private final Image m_image;

    private final AbstractExplorerFileStore m_parent;

    /**
     * @param mountID the mount ID of the provider that shows the message
     * @param message the message
     */
    public MessageFileStore(final String mountID, final String message) {
        this(mountID, message, null, null);
    }

    /**
     * @param mountID the mount ID of the provider that shows the message
     * @param message the message
     * @param image the icon shown with the message
     */
    public MessageFileStore(final String mountID, final String message, final Image image) {
        this(mountID, message, image, null);
    }

    /**
     * @param mountID the mount ID of the provider that shows the message
     * @param message the message
     * @param parent the item the message is shown under
     */
    public MessageFileStore(final String mountID, final String message, final AbstractExplorerFileStore parent) {
        this(mountID, message, null, parent);
    }

    private MessageFileStore(final String mountID, final String message, final Image image,
            final AbstractExplorerFileStore parent) {
        super(mountID, ((parent == null) ? "" : parent.getFullName()) + "/" + message.replace('/', '_'));
        m_message = message;
        m_image = image;
        m_parent = parent;
    }

    /** @return the icon shown with the message, may be null */
    public Image getImage() {
        return m_image;
    }

    /** {@inheritDoc} The message. */
    @Override
    public String getName() {
        return m_message;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileInfo fetchInfo() {
        return new AbstractExplorerFileInfo(m_message) {
            @Override
            public boolean isWorkflow() {
                return false;
            }

            @Override
            public boolean isWorkflowGroup() {
                return false;
            }

            @Override
            public boolean isWorkflowTemplate() {
                return false;
            }

            @Override
            public boolean isMetaNode() {
                return false;
            }

            @Override
            public boolean isFile() {
                return false;
            }

            @Override
            public boolean isModifiable() {
                return false;
            }

            @Override
            public boolean isReservedSystemItem() {
                return false;
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) {
        return new String[0];
    }

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore getChild(final String name) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore getParent() {
        return m_parent;
    }

    /** {@inheritDoc} */
    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        throw new CoreException(new Status(IStatus.ERROR, "org.knime.workbench.explorer",
            "A message has no content: " + m_message));
    }

    /** {@inheritDoc} The message. */
    @Override
    public String toString() {
        return m_message;
    }
}
