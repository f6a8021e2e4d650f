/*
 * Fixes the naming rules of KnimeRemoteFileSystem: which file names and absolute paths it accepts,
 * and how lastSegment picks the final name of a path.
 */
package com.talbetia.enterprise.client.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.enterprise.utility.KnimeServerConstants;

import org.junit.jupiter.api.Test;

/** The names and paths the remote file system accepts, and the name of a path. */
class KnimeRemoteFileSystemNamesTest {

    @Test
    void namesWithoutIllegalCharactersAreValid() {
        assertTrue(KnimeRemoteFileSystem.isValidFilename("My flow (v2).knwf"));
        // Null, empty and blank names, the two dot names and names containing a slash are all
        // rejected. Each name is passed as the assertion message, so a failure shows which one
        // caused it.
        for (String name : new String[]{null, "", " ", ".", "..", "a/b"}) {
            assertFalse(KnimeRemoteFileSystem.isValidFilename(name), name);
        }
        // Each character in ILLEGAL_FILENAME_CHARS must be rejected both inside a single name and
        // inside one segment of a path.
        for (char c : KnimeServerConstants.ILLEGAL_FILENAME_CHARS.toCharArray()) {
            assertFalse(KnimeRemoteFileSystem.isValidFilename("a" + c + "b"), "a" + c + "b");
            assertFalse(KnimeRemoteFileSystem.isValidPath("/group/a" + c + "b"), "/group/a" + c + "b");
        }
    }

    @Test
    void pathsAreValidWhenEachNameIs() {
        assertTrue(KnimeRemoteFileSystem.isValidPath("/group/sub group/flow"));
        assertTrue(KnimeRemoteFileSystem.isValidPath("/"));
        assertFalse(KnimeRemoteFileSystem.isValidPath(""));
        assertFalse(KnimeRemoteFileSystem.isValidPath(null));
        // A ".." segment makes the path invalid even though every other segment is a legal name.
        assertFalse(KnimeRemoteFileSystem.isValidPath("/group/../other"));
    }

    @Test
    void lastSegmentIsTheNameAfterTheLastSlash() {
        assertEquals("flow", KnimeRemoteFileSystem.lastSegment("/group/flow"));
        // A trailing slash is ignored, a name without any slash comes back whole, the root gives
        // an empty string and null stays null.
        assertEquals("flow", KnimeRemoteFileSystem.lastSegment("/group/flow/"));
        assertEquals("flow", KnimeRemoteFileSystem.lastSegment("flow"));
        assertEquals("", KnimeRemoteFileSystem.lastSegment("/"));
        assertNull(KnimeRemoteFileSystem.lastSegment(null));
    }
}
