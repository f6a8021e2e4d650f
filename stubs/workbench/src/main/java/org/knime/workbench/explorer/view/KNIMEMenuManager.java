// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;

/**
 * The context menu of the explorer. A content provider can close it for further entries once it has filled it.
 */
public class KNIMEMenuManager extends MenuManager {

    private boolean m_allowAddingActions = true;

    /** Creates the menu. */
    public KNIMEMenuManager() {
        super();
    }

    /** @param allow false to ignore further entries */
    public void setAllowAddingActions(final boolean allow) {
        m_allowAddingActions = allow;
    }

    @Override
    public void add(final IAction action) {
        if (m_allowAddingActions) {
            super.add(action);
        }
    }

    @Override
    public void add(final IContributionItem item) {
        if (m_allowAddingActions) {
            super.add(item);
        }
    }

    @Override
    public void insertAfter(final String id, final IAction action) {
        if (m_allowAddingActions) {
            super.insertAfter(id, action);
        }
    }

    @Override
    public void insertAfter(final String id, final IContributionItem item) {
        if (m_allowAddingActions) {
            super.insertAfter(id, item);
        }
    }

    @Override
    public void insertBefore(final String id, final IAction action) {
        if (m_allowAddingActions) {
            super.insertBefore(id, action);
        }
    }

    @Override
    public void insertBefore(final String id, final IContributionItem item) {
        if (m_allowAddingActions) {
            super.insertBefore(id, item);
        }
    }
}
