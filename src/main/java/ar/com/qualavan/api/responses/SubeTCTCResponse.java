/*
 * TCTC reply that keeps the raw datalg of SubeSimpleResponse and adds a check on its message text.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

public class SubeTCTCResponse extends SubeSimpleResponse {
    public SubeTCTCResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public SubeTCTCResponse(String token) {
        super(token);
    }

    /**
     * Each code is searched as a substring, so "4099" counts as containing "099" and gives false.
     * A null message, as left by the token-only constructor, must be set first.
     */
    public boolean isReversible(){
        return !getMessage().contains("096") &&
                !getMessage().contains("099") &&
                !getMessage().contains("400") &&
                !getMessage().contains("402") &&
                !getMessage().contains("403") &&
                !getMessage().contains("409") &&
                !getMessage().contains("410") &&
                !getMessage().contains("707") &&
                !getMessage().contains("999");
    }
}
