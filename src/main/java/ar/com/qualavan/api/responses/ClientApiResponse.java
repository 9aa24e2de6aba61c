/*
 * Base reply of the client API: a return code, an optional message and a token fixed at
 * construction. The token-only constructor marks the reply OK and leaves the message null; the
 * subclasses add their own payload fields and reuse both constructors.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

public class ClientApiResponse {
    private ApiReturnCode code;
    private String message;
    private final String token;


    public ClientApiResponse(ApiReturnCode code, String message, String token) {
        this.code = code;
        this.message = message;
        this.token = token;
    }

    public ClientApiResponse(String token) {
        this.code = ApiReturnCode.OK;
        this.token = token;
    }

    public ApiReturnCode getCode() {
        return code;
    }

    public void setCode(ApiReturnCode code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isOk() {
        // Compares through getCode, so code must be non-null here; a reply built or set with a
        // null code throws instead of returning false.
        return this.getCode().equals(ApiReturnCode.OK);
    }

    public String getToken() { return token; }

    @Override
    public String toString() {
        return "ClientApiResponse{" +
                "code=" + code +
                ", message=" + message +
                ", token=" + token +
                '}';
    }
}
