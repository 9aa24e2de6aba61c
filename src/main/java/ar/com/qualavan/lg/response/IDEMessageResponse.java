/*
 * Decodes a 42-byte reply into three uppercase hex strings, read in order with one running index:
 * 32 bytes of data, an 8-byte SAM ID and a 2-byte emisor. When `isCarOk()` is false, all three
 * stay null.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class IDEMessageResponse extends LGMessageResponse {

    private String dataSw = null;

    private String samId = null;

    private String emisorSam = null;


    public IDEMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {
        int iResponse = 0;

        if (!isCarOk()) {
            return;
        }

        // Data Hardware (SW) de SAM

        dataSw = "";
        // `Long.SIZE/Byte.SIZE` is 8, so the loop reads 8*4 = 32 bytes, giving 64 hex characters.
        for (int i = 0; i < (Long.SIZE/Byte.SIZE)*4; i++) {
            dataSw += String.format("%02X", getResponseData().get(iResponse++));
        }

        // ID del SAM

        samId = "";
        for (int i = 0; i < 8; i++) {
            samId += String.format("%02X", getResponseData().get(iResponse++));
        }

        // Emisor de SAM

        emisorSam = "";
        for (int i = 0; i < 2; i++) {
            emisorSam += String.format("%02X", getResponseData().get(iResponse++));
        }

    }

    public String getFullDataSw() {
        // String concatenation turns a null field into the text "null".
        return dataSw + samId + emisorSam;
    }

    public String getDataSw() {
        return dataSw;
    }

    public String getSamId() {
        return samId;
    }

    public String getEmisorSam() {
        return emisorSam;
    }

}
