/*
 * Reply that adds one raw datalg string to ClientApiResponse, stored and returned unparsed; the
 * TATC and TCTC replies extend it.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

public class SubeSimpleResponse extends ClientApiResponse {
    private String datalg;

    public SubeSimpleResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public SubeSimpleResponse(String token) {
        super(token);
    }

    public String getDatalg() {
        return datalg;
    }

    public void setDatalg(String datalg) {
        this.datalg = datalg;
    }

}
