package com.talbetia.explorer.server.dialogs;

import org.knime.workbench.explorer.view.DeletionConfirmationResult;

/**
 * Return confirmation of deletion of server items.
 *
 *
 */
public class ServerDeletionConfirmation extends DeletionConfirmationResult {

    private final boolean m_confirmed;

    /**
     * This stays false unless set, so a plain confirmation means a normal deletion, not a
     * permanent one.
     */
    private boolean m_delPerm = false;

    /**
     * @param confirmed Whether the deletion should take place
     */
    public ServerDeletionConfirmation(final boolean confirmed) {
        // This is fixed at construction, while the permanent flag can still change after the
        // result is created.
        m_confirmed = confirmed;
    }

    /** @param delPermanently the permanent deletion flag. */
    public void setDeletePermanently(final boolean delPermanently) {
        m_delPerm = delPermanently;
    }

    /** @return the permanent deletion flag. */
    public boolean getDeletePermanently() {
        return m_delPerm;
    }

    /**
     * @return confirmation about whether or not to delete.
     */
    public boolean confirmed() {
        return m_confirmed;
    }


}
