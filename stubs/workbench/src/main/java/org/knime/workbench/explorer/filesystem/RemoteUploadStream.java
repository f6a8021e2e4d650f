// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream that stores an item on a server. Closing it completes the upload; {@link #cancel()} abandons it.
 */
public abstract class RemoteUploadStream extends OutputStream {

    /**
     * Abandons the upload; the server keeps nothing of it.
     *
     * @throws IOException if the server cannot be told
     */
    public abstract void cancel() throws IOException;
}
