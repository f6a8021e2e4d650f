package com.talbetia.explorer.server.rest;

/**
 * The HTML pages the OAuth redirect listener answers the browser with after a login.
 */
final class LoginRedirectPageUtil {

    private LoginRedirectPageUtil() {
        // utility class
    }

    /**
     * @param isWorkflowHub whether the login was to a hub (or to a server)
     * @return the page shown after a successful login
     */
    static String getSuccessPage(final boolean isWorkflowHub) {
        // The redirect handler also sends this page to later redirects once the first one has
        // succeeded.
        return page("Login successful", "You are now logged in to the " + target(isWorkflowHub)
            + ". You can close this tab and return to the workbench.");
    }

    /**
     * @param isWorkflowHub whether the login was to a hub (or to a server)
     * @return the page shown after a failed login
     */
    static String getErrorPage(final boolean isWorkflowHub) {
        return page("Login failed", "The login to the " + target(isWorkflowHub)
            + " failed. Please close this tab, return to the workbench and try again.");
    }

    private static String target(final boolean isWorkflowHub) {
        return isWorkflowHub ? "hub" : "server";
    }

    /**
     * Title and message are inserted as they are, without HTML escaping, so they must be plain
     * text. The callers here pass only fixed texts.
     */
    private static String page(final String title, final String message) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
            + "<body style=\"font-family: sans-serif; text-align: center; margin-top: 10%;\">\n<h1>" + title
            + "</h1>\n<p>" + message + "</p>\n</body></html>\n";
    }
}
