/*
 * Decodes a 58-byte totals reply. The fields are a POS ID, the LG serial and the LG balance, then
 * seven pairs of a 2-byte count and a 4-byte amount in cents. One running index walks
 * `getResponseData()`, so every offset depends on the widths read before it; a change to one loop
 * moves all later fields. Each number except the serial is little-endian, built by prepending each
 * byte's two hex digits before parsing. If `isCarOk()` is false, `build` returns early and each
 * getter gives its Java default, 0 or 0.0.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class ETOMessageResponse extends LGMessageResponse {

    /**
     * `posId` and `lgId` are set to 0 explicitly; the remaining fields get the same zero defaults
     * from Java.
     */
    private int posId = 0;

    private long lgId = 0;

    private double saldoLg;

    private int cantidadRecargas;

    private double importeRecargas;

    private int cantidadAnulacionesRecargas;

    private double importeAnulacionesRecargas;

    private int cantidadVentas;

    private double importeVentas;

    private int cantidadAnulacionesVentas;

    private double importeAnulacionesVentas;

    private int cantidadRecargasNoAplicadas;

    private double importeRecargasNoAplicadas;

    private int cantidadMigracion;

    private double importeMigracion;

    private int cantidadMigracionNoAplicadas;

    private double importeMigracionNoAplicadas;


    public ETOMessageResponse(LGMessage message) {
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

        // POSId
        for (i = 0; i < 4; i++) {
            // Bytes 0 to 3, little-endian: E8 03 00 00 gives "000003E8", which is 1000.
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // `parseInt` accepts only up to 7FFFFFFF, so a last byte of 80 or more throws
        // `NumberFormatException`.
        posId = Integer.parseInt(tmp, 16);

        // LG_Serial
        tmp = "";
        for (i = 0; i < 8; i++) {
            // Bytes 4 to 11 are appended in order, so the serial is read big-endian, unlike every
            // other field here.
            tmp += String.format("%02X", getResponseData().get(iResponse++));
        }
        // `parseUnsignedLong` keeps all 64 bits; a serial with the top bit set becomes a negative
        // long.
        lgId = Long.parseUnsignedLong(tmp, 16);

        // saldo LG
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 12 to 15. `parseUnsignedInt` yields the raw bit pattern, so the balance can come
        // out negative: 9C FF FF FF gives -100, i.e. -1.0.
        saldoLg = (Integer.parseUnsignedInt(tmp, 16)) / 100.0;

        // cantidad de recargas
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 16 and 17. Each count is two little-endian bytes in the range 0 to 65535: 05 00
        // gives 5.
        cantidadRecargas = Integer.parseInt(tmp, 16);

        // importe recargas
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 18 to 21. Each amount is parsed with `parseInt`, so only 0 to 7FFFFFFF is
        // accepted, and a last byte of 80 or more throws. For example, 10 27 00 00 gives 100.0.
        importeRecargas = (Integer.parseInt(tmp, 16)) / 100.0;

        // cantidad anulaciones recargas
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // From here each pair is 6 bytes wide: this count is at byte 22 and its amount at 24.
        cantidadAnulacionesRecargas = Integer.parseInt(tmp, 16);

        // importe anulaciones recargas
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        importeAnulacionesRecargas = (Integer.parseInt(tmp, 16)) / 100.0;

        // cantidad ventas
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Sales count at byte 28, amount at byte 30.
        cantidadVentas = Integer.parseInt(tmp, 16);

        // importe ventas
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        importeVentas = (Integer.parseInt(tmp, 16)) / 100.0;

        // cantidad anulaciones ventas
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Sale cancellations count at byte 34, amount at byte 36.
        cantidadAnulacionesVentas = Integer.parseInt(tmp, 16);

        // importe anulaciones ventas
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        importeAnulacionesVentas = (Integer.parseInt(tmp, 16)) / 100.0;

        // cantidad recargas no aplicadas
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Count at byte 40, amount at byte 42.
        cantidadRecargasNoAplicadas = Integer.parseInt(tmp, 16);

        // importe recargas no aplicadas
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        importeRecargasNoAplicadas = (Integer.parseInt(tmp, 16)) / 100.0;

        // cantidad migracion
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Count at byte 46, amount at byte 48.
        cantidadMigracion = Integer.parseInt(tmp, 16);

        // importe migracion
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        importeMigracion = (Integer.parseInt(tmp, 16)) / 100.0;

        // cantidad migracion no aplicadas
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // The last pair: count at byte 52, amount at bytes 54 to 57, which ends the reply.
        cantidadMigracionNoAplicadas = Integer.parseInt(tmp, 16);

        // importe migracion no aplicadas
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        importeMigracionNoAplicadas = (Integer.parseInt(tmp, 16)) / 100.0;

    }

    public int getPosId() {
        return posId;
    }

    public long getLgId() {
        return lgId;
    }

    public double getSaldoLg() {
        return saldoLg;
    }

    public int getCantidadRecargas() {
        return cantidadRecargas;
    }

    public double getImporteRecargas() {
        return importeRecargas;
    }

    public int getCantidadAnulacionesRecargas() {
        return cantidadAnulacionesRecargas;
    }

    public double getImporteAnulacionesRecargas() {
        return importeAnulacionesRecargas;
    }

    public int getCantidadVentas() {
        return cantidadVentas;
    }

    public double getImporteVentas() {
        return importeVentas;
    }

    public int getCantidadAnulacionesVentas() {
        return cantidadAnulacionesVentas;
    }

    public double getImporteAnulacionesVentas() {
        return importeAnulacionesVentas;
    }

    public int getCantidadRecargasNoAplicadas() {
        return cantidadRecargasNoAplicadas;
    }

    public double getImporteRecargasNoAplicadas() {
        return importeRecargasNoAplicadas;
    }

    public int getCantidadMigracion() {
        return cantidadMigracion;
    }

    public double getImporteMigracion() {
        return importeMigracion;
    }

    public int getCantidadMigracionNoAplicadas() {
        return cantidadMigracionNoAplicadas;
    }

    public double getImporteMigracionNoAplicadas() {
        return importeMigracionNoAplicadas;
    }
}
