package com.talbetia.enterprise.utility;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Writes strings in modified UTF-8 like {@link DataOutputStream#writeUTF(String)}, but with an int length prefix, so
 * that there is no 64 KiB limit. Read them with {@link LongUTFDataInputStream}.
 */
public final class LongUTFDataOutputStream extends FilterOutputStream {

    private final DataOutputStream m_out;

    /** @param out the stream to write to; closing this stream closes it */
    public LongUTFDataOutputStream(final DataOutputStream out) {
        super(out);
        m_out = out;
    }

    /**
     * Writes the number of encoded bytes as int, then the bytes.
     *
     * @param str the string to write, not <code>null</code>
     * @throws IOException if writing fails
     */
    public void writeUTF(final String str) throws IOException {
        // The first pass sizes the buffer exactly, so the length prefix matches the bytes written.
        int length = 0;
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            // U+0000 takes two bytes (0xC0 0x80), so the encoded text contains no zero byte. Each
            // surrogate takes three bytes, so a supplementary character takes six.
            length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
        }
        final byte[] bytes = new byte[length];
        int pos = 0;
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                bytes[pos++] = (byte)c;
            } else if (c <= 0x07FF) {
                // For example "é" (U+00E9) becomes 0xC3 0xA9.
                bytes[pos++] = (byte)(0xC0 | (c >> 6));
                bytes[pos++] = (byte)(0x80 | (c & 0x3F));
            } else {
                bytes[pos++] = (byte)(0xE0 | (c >> 12));
                bytes[pos++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                bytes[pos++] = (byte)(0x80 | (c & 0x3F));
            }
        }
        // The length comes first so the reader can allocate before reading the bytes.
        m_out.writeInt(length);
        m_out.write(bytes);
    }
}
