/*
 * Checks that MetaDB URL builders form-encode query values: a space becomes "+" and "+" becomes
 * "%2B" after API_ENDPOINT.
 */
package community.peers.license.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MetaDBTest {

    @Test
    public void urlsAreEncodedAsUtf8() {
        assertEquals(MetaDB.API_ENDPOINT + "json-ld/spdx/licenses?name=GNU+GPL", MetaDB.buildLicensesUrl("GNU GPL"));
        assertEquals(MetaDB.API_ENDPOINT + "json-ld/spdx/license?id=GPL-2.0%2B", MetaDB.buildLicenseUrl("GPL-2.0+"));
    }
}
