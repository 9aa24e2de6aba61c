/*
 * Reads no response data. `build` only sets a flag, so `wasResetted()` is false until `build` has
 * run and true afterwards.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class RSTMessageResponse extends LGMessageResponse {

    private boolean resetted = false;

    public RSTMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {
        resetted = true;
    }

    public boolean wasResetted() {
        return resetted;
    }
}
