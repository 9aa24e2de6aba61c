/*
 * Copies the first 114 reply bytes, by absolute index, into one uppercase hex string of 228
 * characters. If `isCarOk()` is false, the string stays null.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class INIMessageResponse extends LGMessageResponse {

    private String dataSw = null;


    public INIMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {
        if (!isCarOk()) {
            return;
        }
        dataSw = "";
        for (int i = 0; i < 114; i++) {
            dataSw += String.format("%02X", getResponseData().get(i));
        }
    }

    public String getDataSw() {
        return dataSw;
    }
}
