/*
 * Reply carrying a raw datalg string together with an idContext on top of the code, message and
 * token of ClientApiResponse. Both are plain strings, set after construction and null until then.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

public class SubeTILGResponse extends ClientApiResponse {
    private String datalg;
    private String idContext;

    public SubeTILGResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public SubeTILGResponse(String token) {
        super(token);
    }

    public String getDatalg() {
        return datalg;
    }

    public void setDatalg(String datalg) {
        this.datalg = datalg;
    }

    public String getIdContext() {
        return idContext;
    }

    public void setIdContext(String idContext) {
        this.idContext = idContext;
    }

}
