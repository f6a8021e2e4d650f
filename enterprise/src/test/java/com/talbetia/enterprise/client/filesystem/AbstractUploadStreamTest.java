/*
 * Checks that a chunk which fails to send cancels the upload, and that closing afterwards stores
 * nothing; a stub subclass records each callback for the final assertion.
 */
package com.talbetia.enterprise.client.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** An upload whose chunk fails to be sent, closed as usual. */
class AbstractUploadStreamTest {

    @Test
    void failedChunkDropsTheUploadInsteadOfStoringIt() throws Exception {
        List<String> calls = new ArrayList<>();
        // A null file system works here only because close returns early on the closed stream and
        // never reaches contentChanged.
        AbstractUploadStream upload = new AbstractUploadStream(null, "/group/file") {
            @Override
            String startUpload(final String path) {
                return "upload";
            }

            @Override
            void write(final String uploadID, final byte[] data) throws IOException {
                calls.add("write");
                // Failing every chunk makes flush cancel the upload before rethrowing.
                throw new IOException("Connection reset");
            }

            @Override
            void finishUpload(final String uploadID, final WorkflowPermission permissions) {
                calls.add("finish");
            }

            @Override
            void cancelUpload(final String uploadID) {
                calls.add("cancel");
            }
        };
        upload.start();
        assertThrows(IOException.class, () -> {
            try (upload) {
                // Three bytes stay below the chunk size, so nothing is sent until the explicit
                // flush.
                upload.write(new byte[]{1, 2, 3});
                upload.flush();
            }
        });
        // No finish is recorded because cancel already marked the stream closed.
        assertEquals("[write, cancel]", calls.toString());
    }
}
