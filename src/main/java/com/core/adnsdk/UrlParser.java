/*
 * A plain string split on the first "?" and then on "&" and "=", with no percent decoding or
 * encoding. A "#" fragment is not treated specially.
 */
package com.core.adnsdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits a url into its base and its query parameters, kept as written and in order, and joins
 * them again.
 */
class UrlParser {
    /**
     * The url up to "?", or the whole url when it has no query; null for null.
     */
    static String getBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * An ordered, changeable map of the query's parameters; a parameter without "=" maps to "".
     */
    static Map<String, String> getQueryParams(String url) {
        if (url == null) {
            return null;
        }
        // A LinkedHashMap keeps the first position of each key, while a later duplicate overwrites
        // its value. For example, "?x=1&y&&x=2" gives x=2 then y="", and the empty pair between
        // the two "&" is skipped.
        Map<String, String> params = new LinkedHashMap<>();
        int query = url.indexOf('?');
        if (query >= 0) {
            for (String pair : url.substring(query + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // Only the first "=" splits, so "a=1=2" maps a to "1=2".
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    /**
     * Rebuilding does not always return the original text: a parameter that had no "=" comes back
     * as "y=", and a null value as "x=". An empty map returns the base url alone.
     */
    static String buildUrl(String baseUrl, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator).append(param.getKey()).append('=').append(param.getValue() == null ? "" : param.getValue());
            separator = '&';
        }
        return url.toString();
    }
}
