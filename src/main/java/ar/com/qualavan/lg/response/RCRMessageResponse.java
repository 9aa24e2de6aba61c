/*
 * Decodes a 98-byte reply with one running index and no `isCarOk()` check. It yields a 2-byte
 * emisor ID, the balance before and after, and 88 bytes kept as hex. Numbers are little-endian,
 * built by prepending each byte's hex digits before parsing.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class RCRMessageResponse extends LGMessageResponse {

    private int emisorId;

    private double saldoAnterior;

    private double saldoActual;

    private String dataSw = null;

    public RCRMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {
        int iResponse = 0;

        String tmp = "";
        int i;

        // emisor id
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 0 and 1: 2A 00 gives "002A", which is 42.
        emisorId = (Integer.parseInt(tmp, 16));

        // saldo anterior
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Two's complement in cents: 64 00 00 00 gives 100, i.e. 1.0; 9C FF FF FF gives -1.0.
        saldoAnterior = (Integer.parseUnsignedInt(tmp, 16)) / 100.0;

        // saldo actual
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 6 to 9 follow the same signed-cents rule as the previous balance.
        saldoActual = (Integer.parseUnsignedInt(tmp, 16)) / 100.0;

        // Data Hardware (SW) de SAM
        dataSw = "";
        // Bytes 10 to 97, giving 176 uppercase hex characters in byte order.
        for (i = 0; i < 88; i++) {
            dataSw += String.format("%02X", getResponseData().get(iResponse++));
        }
    }

    public int getEmisorId() {
        return emisorId;
    }

    public double getSaldoAnterior() {
        return saldoAnterior;
    }

    public double getSaldoActual() {
        return saldoActual;
    }

    public String getDataSw() {
        return dataSw;
    }
}
