package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

/**
 * Only CAR 0xF00A carries SW data; for any other CAR dataSw stays null.
 */
public class SCRMessageResponse extends LGMessageResponse {

    private String dataSw = null;


    public SCRMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {
        if(getCar() == 0xF00A){//Si el CAR es 0xF00A se deberian leer los bytes respectivos a al DataSW
            dataSw = "";
            // Integer.SIZE/Byte.SIZE is 4, so 96 bytes are read by absolute index into 192 hex
            // characters.
            for (int i = 0; i < (Integer.SIZE/ Byte.SIZE)*24; i++) {
                dataSw += String.format("%02X", getResponseData().get(i));
            }
        }
    }

    public String getDataSw() {
        return dataSw;
    }
}
