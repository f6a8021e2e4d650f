package com.talbetia.enterprise.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Class for generic util methods related to the KNIME Server
 */
public final class ServerUtils {

    /**
     * Date format in the KNIME Server the created date of a job is generate from if no name is provided at creation
     * time of the job. In order to guarantee a unique naming during creation time a lenient version of the date has to
     * be used.
     */
    private static final DateTimeFormatter JOB_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss");

    /**
     * Not meant to be instantiated outside this class.
     */
    private ServerUtils() {
    }

    /**
     * Saves the given string within the given stream such that it can be read with LongUTFDataInputStream regardless of
     * its length. Note: Modified UTF format is not compatible with standard java DataInputStreams.
     *
     * @param out stream to write to
     * @param str string to write
     * @throws IOException if something goes wrong
     */
    public static void writeLongStringCheckNull(final ObjectOutput out, final String str) throws IOException {
        // The layout is a boolean presence flag, then, for non-null strings, an int byte count and
        // that many bytes. readLongStringCheckNull must read the same layout.
        out.writeBoolean(str != null);
        if (str != null) {
            ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
            // Closing the stream before toByteArray makes sure all encoded bytes have reached
            // tempOut.
            try (LongUTFDataOutputStream longUTF = new LongUTFDataOutputStream(new DataOutputStream(tempOut));) {
                longUTF.writeUTF(str);
            }
            final byte[] byteArray = tempOut.toByteArray();
            // The length prefix lets the reader take exactly this string's bytes, so decoding
            // cannot run into fields written after it.
            out.writeInt(byteArray.length);
            out.write(byteArray);
        }
    }

    /**
     * Reads a string written with writeLongStringCheckNull, rather than with standard java DataOutputStream. Uses
     * LongUTFDataInputStream to cope with larger strings. Note: Modified UTF format is not compatible with standard
     * java DataInputStreams.
     *
     * @param in to read from
     * @return the string or null; for the format see {@link #writeLongStringCheckNull(ObjectOutput, String)}
     * @throws IOException if something goes wrong
     */
    public static String readLongStringCheckNull(final ObjectInput in) throws IOException {
        final boolean notNull = in.readBoolean();
        if (notNull) {
            //The number of bytes to read is not needed for the actual read, we only use it to read the right number.
            final int i = in.readInt();
            // The array size comes straight from the stream, so the int read here must be the one
            // written by writeLongStringCheckNull.
            final byte[] buf = new byte[i];
            in.readFully(buf);
            try (ByteArrayInputStream byteIn = new ByteArrayInputStream(buf);
                    LongUTFDataInputStream longUTF = new LongUTFDataInputStream(new DataInputStream(byteIn));) {
                return longUTF.readUTF();
            }
        } else {
            return null;
        }
    }

    /**
     * Truncates Strings > 65500 characters, or longer than 64k bytes encoded, to work with the 64k limit of
     * {@link DataOutputStream#writeUTF(String)}.
     * Note: The format for writing the String is <I>Boolean,[String]</I>, with an optional String if the Boolean is
     * true.
     *
     * @param out The stream to write to.
     * @param str The string to write.
     * @throws IOException if the writing failed.
     */
    public static void writeStringCheckNull(final ObjectOutput out, final String str) throws IOException {
        out.writeBoolean(str != null);
        if (str != null) {
            // For example, a 70000-character string is cut to its first 65500 characters plus "
            // <truncated>", 65512 characters in all. The reader receives only the shortened text.
            if (str.length() > 65500 || utfPrefixLength(str, 65535) < str.length()) {
                out.writeUTF(str.substring(0, utfPrefixLength(str, 65500)) + " <truncated>");
            } else {
                out.writeUTF(str);
            }
        }
    }

    /**
     * Returns the number of leading characters of the string whose modified UTF-8 encoding fits in maxBytes bytes.
     */
    private static int utfPrefixLength(final String s, final int maxBytes) {
        int bytes = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            bytes += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
            if (bytes > maxBytes) {
                return i;
            }
        }
        return s.length();
    }

    /**
     * Writes the given object to the given stream. Note: the format for writing the String is <I>Boolean,[Object]</I>,
     * with an optional Object if the Boolean is true.
     *
     * @param out The stream to write to.
     * @param o The object to write.
     * @throws IOException If writing failed.
     */
    public static void writeObjectCheckNull(final ObjectOutput out, final Serializable o) throws IOException {
        // Must be paired with readObjectCheckNull, since the presence flag precedes the object in
        // the stream.
        out.writeBoolean(o != null);
        if (o != null) {
            out.writeObject(o);
        }
    }

    /**
     * Return the string written by {@link #writeStringCheckNull(ObjectOutput, String)}.
     *
     * @param in The stream to read the string.
     * @return The string or null.
     * @throws IOException If reading failed.
     */
    public static String readStringCheckNull(final ObjectInput in) throws IOException {
        boolean notNull = in.readBoolean();
        if (notNull) {
            return in.readUTF();
        }
        return null;
    }

    /**
     * Return the object written by {@link #writeObjectCheckNull(ObjectOutput, Serializable)}.
     *
     * @param in The stream to read the object.
     * @return The object or null.
     * @throws ClassNotFoundException If the class of the serialized object cannot be found.
     * @throws IOException If reading failed.
     */
    public static Object readObjectCheckNull(final ObjectInput in) throws ClassNotFoundException, IOException {
        boolean notNull = in.readBoolean();
        if (notNull) {
            return in.readObject();
        }
        return null;
    }

    /**
     * Returns the default job name that the Server would assign for the job. The Server uses "&lt;workflow
     * name&gt;&nbsp;&lt;date&gt;" with forbidden or special characters replaced by underscore.
     *
     * @param workflowName name of workflow to generate the job name for, can be <code>null</code>
     * @param createdAt date at which the job was created (not null)
     * @return string suitable for job name, used for the job id and file name
     */
    public static @NonNull String getDefaultJobName(final @Nullable String workflowName,
        final @NonNull ZonedDateTime createdAt) {
        StringBuilder b = new StringBuilder();
        if (workflowName != null) {
            b.append(workflowName);
        }
        // A replacement keeps the length unchanged, so the index loop visits every original
        // character once. For example, "a/b:c" becomes "a_b_c".
        String forbidden = "*?#:\"<>|\\";
        for (int i = 0; i < b.length(); i++) {
            char charAt = b.charAt(i);
            // the name is used for  the job id and for the file name,
            // i.e. some characters are not valid in the file system (e.g Windows, Linux has fewer restrictions)
            if (forbidden.indexOf(charAt) >= 0 || charAt == '/' || charAt == '\\') {
                b.replace(i, i + 1, "_");
            }
        }
        // A null or empty workflow name yields only the date, with no leading space.
        if (b.length() > 0) {
            b.append(' ');
        }
        // The time part uses dots, so the date itself contains none of the forbidden characters.
        b.append(JOB_DATE_FORMAT.format(createdAt));
        return b.toString();
    }
}
