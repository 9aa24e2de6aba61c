/*
 * TATC reply that keeps the raw datalg of SubeSimpleResponse and adds a check on its message text.
 */
package ar.com.qualavan.api.responses;

import ar.com.qualavan.api.ApiReturnCode;

public class SubeTATCResponse extends SubeSimpleResponse {
    public SubeTATCResponse(ApiReturnCode code, String message, String token) {
        super(code, message, token);
    }

    public SubeTATCResponse(String token) {
        super(token);
    }

    /**
     * Plain substring search: a message containing any of the nine codes, even inside a longer
     * number such as "1400", gives false. The message must be non-null.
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
