package com.talbetia.enterprise.utility;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Classes and functions for handling of URL queries.
 */
public final class QueryUtils {

    private QueryUtils() {
        // no instances.
    }

    /** The query parameter for execution. */
    public static final String QUERY_EXEC = "exec";

    /** The query parameter for scheduling. */
    public static final String QUERY_SCHEDULED = "scheduled";

    /**
     * The query separator character {@value}; everything after it is the query part of a URI.
     */
    public static final char QUERY_SEPARATOR = '?';

    /**
     * Extracts an "exec" query parameters from a uri and returns the value, if found.
     *
     * @param uri The URI.
     * @return The value of the first query parameter <tt>exec=value</tt>, or null.
     */
    public static String getExecIDFromURI(final URI uri) {
        // The raw query keeps encoded characters, which lets the comma split happen before
        // decoding.
        Map<String, String[]> query = parseQueryParams(uri.getRawQuery());
        if (query.isEmpty()) {
            return null;
        }
        String[] id = query.get(QUERY_EXEC);
        if (id == null || id.length == 0) {
            return null;
        } else {
            // For "exec=a,b" only "a" is returned.
            return id[0];
        }
    }

    /**
     * Extracts a "scheduled" query identifier from a given URI.
     *
     * @param uri The URI
     * @return null if there is no scheduled query present in the URI or the ID is empty, the ID otherwise.
     */
    public static String getScheduledIDFromURI(final URI uri) {
        Map<String, String[]> query = parseQueryParams(uri.getRawQuery());
        if (query.isEmpty()) {
            return null;
        }
        String[] id = query.get(QUERY_SCHEDULED);
        if (id == null || id.length == 0) {
            return null;
        } else {
            return id[0];
        }
    }

    /**
     * Transforms a given ID into a query string to be included in a URI to denote a scheduled job.
     *
     * @param id The scheduled job ID.
     * @return The query string associated with <tt>id</tt>
     */
    public static String getScheduledQueryFromID(final Object id) {
        // The id is not encoded, and a null id throws a NullPointerException.
        return QUERY_SCHEDULED + "=" + id.toString();
    }

    /**
     * Transforms a given ID into an execution query string to be included in a URI.
     *
     * @param id The execution ID.
     * @return The query string associated with the given id.
     */
    public static String getExecQueryFromID(final Object id) {
        return QUERY_EXEC + "=" + id.toString();
    }

    /**
     * Parses the query parameters.
     *
     * @param query The query.
     * @return A map containing all parsed query parameters.
     */
    public static Map<String, String[]> parseQueryParams(final String query) {
        Map<String, String[]> result = new HashMap<>();

        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String oneParam : query.split("&")) {
            // Only the first '=' splits name from value, so "a=b=c" gives the value "b=c".
            int equals = oneParam.indexOf('=');

            if (equals >= 0) {
                String valString = oneParam.substring(equals + 1);

                // Values are split on commas before decoding, so an encoded comma "%2C" stays
                // within one value.
                String[] vals = valString.split(",");

                for (int i = 0; i < vals.length; i++) {
                    vals[i] = decode(vals[i]);
                }

                // Unlike values, the name is not decoded here. A repeated name replaces the
                // earlier entry, so only the last occurrence is kept.
                result.put(oneParam.substring(0, equals), vals);
            } else {
                // A parameter without '=' maps to an empty array, so the getters return null for
                // it.
                result.put(decode(oneParam), new String[0]);
            }
        }

        return result;
    }

    private static String decode(final String s) {
        String result = s;

        try {
            // Decoding also turns '+' into a space.
            result = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignored
        }
        return result;
    }
}
