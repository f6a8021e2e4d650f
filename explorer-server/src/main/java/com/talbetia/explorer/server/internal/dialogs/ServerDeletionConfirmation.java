package com.talbetia.explorer.server.internal.dialogs;

import org.knime.workbench.explorer.view.DeletionConfirmationResult;

/**
 * Confirmation result that can be passed back to the delete handler, additionally carrying
 * whether the items should be deleted permanently.
 *
 */
public class ServerDeletionConfirmation extends DeletionConfirmationResult {

    /**
     * Fixed at construction; only the permanent-deletion option can change later.
     */
    private final boolean m_confirmed;
    /**
     * Permanent deletion is off unless setDeletePermanently is called.
     */
    private boolean m_delPerm = false;

    /**
     * @param confirmed whether the deletion was confirmed
     */
    public ServerDeletionConfirmation(final boolean confirmed) {
        m_confirmed = confirmed;
    }

    public void setDeletePermanently(final boolean delPermanently) {
        m_delPerm = delPermanently;
    }

    public boolean getDeletePermanently() {
        return m_delPerm;
    }

    public boolean confirmed() {
        return m_confirmed;
    }
}
