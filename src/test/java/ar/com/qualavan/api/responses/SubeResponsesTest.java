/*
 * Builds SubeNewsResponse from JSON with Gson and checks how its hex datalg block splits into a
 * CAR, a more-news flag, an item count and, for each item, an id, a cryptogram and a status. It
 * also checks which refusal texts make a SubeTATCResponse non-reversible.
 */
package ar.com.qualavan.api.responses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import ar.com.qualavan.api.ApiReturnCode;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

/**
 * The news block the API sends for a card (decoded when datalg is read, as LG.checkNews does),
 * and which turn-opening refusals may be reversed.
 */
class SubeResponsesTest {

    private static SubeNewsResponse news(String datalg) {
        // datalg goes into the JSON without escaping, so it must contain hex characters only.
        return new Gson().fromJson("{\"code\":\"OK\",\"datalg\":\"" + datalg + "\"}", SubeNewsResponse.class);
    }

    @Test
    void newsBlockGivesCarMoreFlagAndEachItemsIdCryptogramAndStatus() {
        String crypto1 = "11".repeat(17);
        String crypto2 = "22".repeat(17);
        // "0090" read low byte first gives CAR 0x9000, and each item is a 4-byte id, a 17-byte
        // cryptogram and a 1-byte status, for example 0000000A, 34 hex digits of 11, then 00.
        SubeNewsResponse response = news("0090" + "5A" + "01" + "02" + "0000000A" + crypto1 + "00" + "0000000B" + crypto2 + "01");
        // The result is discarded: the call is made because reading datalg does the decoding, and
        // the getters below depend on it.
        response.getDatalg();
        assertEquals(0x9000, response.getCar());
        assertTrue(response.hasMore());
        assertEquals(2, response.getNewsQuantity());
        assertEquals(List.of(List.of("0000000A", crypto1, "00"), List.of("0000000B", crypto2, "01")), response.getCryptos());

        // CAR 0x931C followed by a single zero byte gives no further news and no items.
        SubeNewsResponse none = news("1C93" + "00");
        none.getDatalg();
        assertEquals(0x931C, none.getCar());
        assertFalse(none.hasMore());
        assertEquals(0, none.getNewsQuantity());
    }

    @Test
    void turnOpeningIsReversibleUnlessTheSwitchNamesAFinalCode() {
        for (String code : List.of("096", "099", "400", "402", "403", "409", "410", "707", "999")) {
            // The code is passed as the assertion message, so a failure names the refusal code
            // that was wrongly treated as reversible.
            assertFalse(new SubeTATCResponse(ApiReturnCode.E_900, "Rechazo " + code, null).isReversible(), code);
        }
        // 500 is absent from the final list above, so that refusal stays reversible.
        assertTrue(new SubeTATCResponse(ApiReturnCode.E_900, "Rechazo 500", null).isReversible());
    }
}
