/*
 * Decodes strings stored as a four-byte big-endian length followed by that many bytes of modified
 * UTF-8, the format LongUTFDataOutputStream writes. The int prefix lets a string be longer than
 * the 64 KiB that DataInputStream.readUTF allows.
 */
package com.talbetia.enterprise.utility;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

/** Reads strings written by {@link LongUTFDataOutputStream}. */
public final class LongUTFDataInputStream extends FilterInputStream {

    private final DataInputStream m_in;

    /** @param in the stream to read from; closing this stream closes it */
    public LongUTFDataInputStream(final DataInputStream in) {
        super(in);
        m_in = in;
    }

    /**
     * @return the next string
     * @throws IOException if reading fails or the bytes are no modified UTF-8
     */
    public String readUTF() throws IOException {
        final int length = m_in.readInt();
        // A negative length can only come from corrupt or foreign data; it is reported as a format
        // error here rather than failing later when the array is allocated.
        if (length < 0) {
            throw new UTFDataFormatException("Negative length: " + length);
        }
        final byte[] bytes = new byte[length];
        m_in.readFully(bytes);
        final StringBuilder b = new StringBuilder(length);
        int pos = 0;
        while (pos < length) {
            final int c = bytes[pos] & 0xFF;
            if (c < 0x80) {
                b.append((char)c);
                pos++;
            } else if ((c & 0xE0) == 0xC0) {
                // A two-byte sequence needs a second byte that lies within the length and has the
                // form 10xxxxxx. For example, C3 A9 decodes to (0x03 << 6) | 0x29 = 0xE9. The pair
                // C0 80 decodes to char 0, which modified UTF-8 never writes as a single zero
                // byte.
                if (pos + 1 >= length || (bytes[pos + 1] & 0xC0) != 0x80) {
                    throw new UTFDataFormatException("Malformed input around byte " + pos);
                }
                b.append((char)(((c & 0x1F) << 6) | (bytes[pos + 1] & 0x3F)));
                pos += 2;
            } else if ((c & 0xF0) == 0xE0) {
                if (pos + 2 >= length || (bytes[pos + 1] & 0xC0) != 0x80 || (bytes[pos + 2] & 0xC0) != 0x80) {
                    throw new UTFDataFormatException("Malformed input around byte " + pos);
                }
                b.append((char)(((c & 0x0F) << 12) | ((bytes[pos + 1] & 0x3F) << 6) | (bytes[pos + 2] & 0x3F)));
                pos += 3;
            } else {
                // Lead bytes of the form 10xxxxxx or 1111xxxx never start a sequence in modified
                // UTF-8, which writes supplementary characters as two three-byte surrogates.
                throw new UTFDataFormatException("Malformed input around byte " + pos);
            }
        }
        return b.toString();
    }
}
