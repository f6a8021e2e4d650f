// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.io.InputStream;
import java.util.List;

/**
 * A stream that delivers a remote item. The server may need time to prepare it: readers wait for
 * {@link #readyForDownload()} before they read.
 */
public abstract class RemoteDownloadStream extends InputStream {

    /** @return true once the server has prepared the item and reading may start */
    public abstract boolean readyForDownload();

    /** @return the number of bytes to expect, or -1 if not known */
    public abstract long length();

    /** @return messages the server left about the download (e.g. skipped items), never null */
    public abstract List<String> getMessages();
}
