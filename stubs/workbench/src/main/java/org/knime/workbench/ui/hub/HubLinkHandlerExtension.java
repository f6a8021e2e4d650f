// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.ui.hub;

/**
 * Lets an installed handler open hub links inside the workbench. This workbench has no such handler.
 */
public final class HubLinkHandlerExtension {

    private HubLinkHandlerExtension() {
    }

    /**
     * @param url the hub link
     * @return whether a handler opened it; always false here, so callers open it in the browser
     */
    public static boolean handleLink(final String url) {
        return false;
    }
}
