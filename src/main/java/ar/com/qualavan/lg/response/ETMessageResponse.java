/*
 * Decodes a 29-byte reply into card and purse fields. `build` walks `getResponseData()` with one
 * running index, so each field's offset depends on the width of every field before it, and moving
 * any loop shifts all the fields after it. Multi-byte numbers use two byte orders: the LG ID is
 * big-endian, while the sequence number, counter and balance are little-endian. If `isCarOk()` is
 * false, `build` returns at once and the getters give Java defaults (0 or null).
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class ETMessageResponse extends LGMessageResponse {

    private long lgId;

    private String tarjetaId;

    private String numeroSecuenciaTarjeta;

    private int[] emisorTarjeta;

    private int[] idMonedero;

    private int contadorTransaccionesMonedero;

    private double saldoMonedero;

    public ETMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {
        if (!isCarOk()) {
            return;
        }

        int iResponse = 0;

        String tmp = "";
        int i;

        // LG ID
        for (i = 0; i < 8; i++) {
            tmp += String.format("%02X", getResponseData().get(iResponse++));
        }
        // Bytes 0 to 7 are appended in order. `parseUnsignedLong` keeps all 64 bits, so an ID
        // whose top bit is set comes back as a negative long.
        lgId = Long.parseUnsignedLong(tmp, 16);

        // TARJETA ID
        tarjetaId = "";
        for (i = 0; i < 7; i++) {
            // Bytes 8 to 14 are kept as 14 uppercase hex characters in byte order and are not
            // parsed as a number.
            tarjetaId += String.format("%02X", getResponseData().get(iResponse++));
        }

        // NUMERO SECUENCIA TARJETA
        tmp = "";
        for (i = 0; i < 4; i++) {
            // Prepending each byte reverses the order: bytes 01 00 00 00 become "00000001", stored
            // as the decimal string "1".
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        numeroSecuenciaTarjeta = Integer.toString(Integer.parseInt(tmp, 16));

        // EMISOR TARJETA
        emisorTarjeta = new int[2];
        for (i = 0; i < 2; i++) {
            emisorTarjeta[i] = getResponseData().get(iResponse++);
        }

        // ID MONEDERO
        idMonedero = new int[2];
        for (i = 0; i < 2; i++) {
            idMonedero[i] = getResponseData().get(iResponse++);
        }

        // CONTADOR DE TRANSACCIONES DE MONEDERO
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        contadorTransaccionesMonedero = Integer.parseInt(tmp, 16);

        // SALDO DE MONEDERO
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 25 to 28 hold little-endian cents. `parseUnsignedInt` returns the raw 32-bit
        // pattern as an int, so 10 27 00 00 gives 10000, i.e. 100.0.
        saldoMonedero = (Integer.parseUnsignedInt(tmp, 16)) / 100.0;
    }

    public long getLgId() {
        return lgId;
    }

    public String getTarjetaId() {
        return tarjetaId;
    }

    public String getNumeroSecuenciaTarjeta() {
        return numeroSecuenciaTarjeta;
    }

    public int[] getEmisorTarjeta() {
        return emisorTarjeta;
    }

    public int[] getIdMonedero() {
        return idMonedero;
    }

    public int getContadorTransaccionesMonedero() {
        return contadorTransaccionesMonedero;
    }

    public double getSaldoMonedero() {
        return saldoMonedero;
    }
}
