/*
 * Splits a 32-byte reply into two 16-byte arrays: bytes 0 to 15 go to `initialWklp` and bytes 16
 * to 31 go to `initialXi`. No `isCarOk()` check is made before reading.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class IWKMessageResponse extends LGMessageResponse {

    private int[] initialWklp = null;

    private int[] initialXi = null;

    public IWKMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {

        int iResponse = 0;

        initialWklp = new int[16];
        initialXi = new int[16];

        for (int j = 0; j < 16; j++) {
            initialWklp[j] = getResponseData().get(iResponse++);
        }
        for (int m = 0; m < 16; m++) {
            initialXi[m] = getResponseData().get(iResponse++);
        }
    }

    public int[] getInitialWklp() {
        return initialWklp;
    }

    public int[] getInitialXi() {
        return initialXi;
    }

    public String getInitialWklpAsString() {
        String wklp = "";
        for (int j = 0; j < 16; j++) {
            // Each byte becomes "0x", two hex digits and a space; 0A gives "0x0A ". Sixteen bytes
            // make 80 characters with a trailing space. Before `build` runs, the array is null.
            wklp += String.format("0x%02X ", initialWklp[j]);
        }
        return wklp;
    }

    public String getInitialXiAsString() {
        String xi = "";
        for (int m = 0; m < 16; m++) {
            xi += String.format("0x%02X ", initialXi[m]);
        }
        return xi;
    }
}
