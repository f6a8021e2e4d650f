// Stand-in for the licence store; not the licence store's code.
package com.talbetia.licenses;

/**
 * Features that need a licence.
 */
public enum LicenseFeatures {
    /** the team space */
    TeamSpace
}
