// Stand-in for the licence store; not the licence store's code.
package com.talbetia.licenses;

/**
 * Told when the installed licences change.
 */
public interface LicenseStoreListener {

    /** @param store the store whose licences changed */
    void licensesChanged(LicenseStore store);
}
