// Stand-in for the licence store; not the licence store's code.
package com.talbetia.licenses;

/**
 * The licence store. This stand-in holds no licences and cannot be given any, so every check refuses.
 */
public final class LicenseStore {

    private static final LicenseStore DEFAULT = new LicenseStore();

    private LicenseStore() {
    }

    /** @return the store */
    public static LicenseStore getDefaultStore() {
        return DEFAULT;
    }

    /**
     * @param feature the feature to check
     * @return null if the feature is licensed, else why not; here never null
     */
    public String checkLicense(final LicenseFeatures feature) {
        return "No licence for " + feature + " is installed.";
    }

    /**
     * The licences here never change, so the listener is never called.
     *
     * @param listener the listener
     */
    public void addListener(final LicenseStoreListener listener) {
        // nothing to tell it, ever
    }
}
