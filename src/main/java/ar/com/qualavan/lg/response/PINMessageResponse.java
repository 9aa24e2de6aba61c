/*
 * `build` reads no response data; only the state inherited from `LGMessageResponse` is available.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class PINMessageResponse extends LGMessageResponse {

    public PINMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {

    }
}
