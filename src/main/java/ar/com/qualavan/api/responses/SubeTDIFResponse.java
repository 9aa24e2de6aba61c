/*
 * Reply carrying a list of raw datalg strings instead of the single one of SubeSimpleResponse; the
 * list stays null until setDatalgs is called.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

import java.util.List;

public class SubeTDIFResponse extends ClientApiResponse {
    private List<String> datalgs;

    public SubeTDIFResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public SubeTDIFResponse(String token) {
        super(token);
    }

    public List<String> getDatalgs() {
        return datalgs;
    }

    public void setDatalgs(List<String> datalgs) {
        this.datalgs = datalgs;
    }

}
