/*
 * Builds the two catalogue URLs from API_ENDPOINT, which comes from the metadb.endpoint system
 * property when set, and URL-encodes the user's value as a query parameter.
 */
package community.peers.license.network;

import java.net.URLEncoder;

public class MetaDB {
    public static final String API_ENDPOINT = System.getProperty("metadb.endpoint", "https://api.metadb.example/");

    public static String buildLicensesUrl(String filter) {
        String url = API_ENDPOINT + "json-ld/spdx/licenses";

        try {
            // URLEncoder turns spaces into '+', so a filter of "GNU GPL" yields ?name=GNU+GPL.
            url += "?name=" + URLEncoder.encode(filter, "UTF-8");
        }
        catch (Exception e) {
        }

        return url;
    }

    public static String buildLicenseUrl(String licenseId) {
        String url = API_ENDPOINT + "json-ld/spdx/license";

        try {
            url += "?id=" + URLEncoder.encode(licenseId, "UTF-8");
        } catch (Exception e) {
        }

        return url;
    }
}
