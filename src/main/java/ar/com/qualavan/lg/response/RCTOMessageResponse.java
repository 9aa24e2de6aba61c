/*
 * Decodes a totals reply made of the LG balance, seven pairs of a 2-byte count and a 4-byte amount
 * in cents, and a single byte read at offset 56. One running index walks `getResponseData()`, so
 * each field's offset depends on all widths before it. The pairs come in the same order as in
 * `ETOMessageResponse` but start at byte 4, since there is no POS ID or serial. Numbers are
 * little-endian, built by prepending each byte's hex digits. If `isCarOk()` is false, `build`
 * returns early and every getter gives its Java default.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class RCTOMessageResponse extends LGMessageResponse {

    private double saldoLg;

    private int cantidadRecargas;

    private double importeRecargas;

    private int cantidadVentas;

    private double importeVentas;

    private int cantidadAnulacionesRecargas;

    private double importeAnulacionesRecargas;

    private int cantidadAnulacionesVentas;

    private double importeAnulacionesVentas;

    private int cantidadRecargasNoAplicadas;

    private double importeRecargasNoAplicadas;

    private int cantidadMigracion;

    private double importeMigracion;

    private int cantidadMigracionNoAplicadas;

    private double importeMigracionNoAplicadas;

    /**
     * Holds one reply byte as an int, so its range is that of a single byte.
     */
    private int numeroLote;

    public RCTOMessageResponse(LGMessage message) {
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

        // saldo lg
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 0 to 3. `parseUnsignedInt` keeps the raw 32-bit pattern, so the balance can be
        // negative: 9C FF FF FF gives -1.0.
        saldoLg = (Integer.parseUnsignedInt(tmp, 16)) / 100.0;

        // cantidad recargas
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 4 and 5. Counts are two little-endian bytes, 0 to 65535: 03 00 gives 3.
        cantidadRecargas = Integer.parseInt(tmp, 16);

        // importe recargas
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Bytes 6 to 9. Amounts use `parseInt`, which accepts only up to 7FFFFFFF and throws
        // `NumberFormatException` if the last byte is 80 or more. For example, 10 27 00 00 gives
        // 100.0.
        importeRecargas = (Integer.parseInt(tmp, 16)) / 100.0;

        // cantidad anulaciones recargas
        tmp = "";
        for (i = 0; i < 2; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        // Each later pair is 6 bytes wide: this count is at byte 10 and its amount at 12.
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
        // Sales count at byte 16, amount at byte 18.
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
        // Count at byte 22, amount at byte 24.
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
        // Count at byte 28, amount at byte 30.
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
        // Count at byte 34, amount at byte 36.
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
        // The last pair: count at byte 40, amount at bytes 42 to 45, leaving the index at 46.
        cantidadMigracionNoAplicadas = Integer.parseInt(tmp, 16);

        // importe migracion no aplicadas
        tmp = "";
        for (i = 0; i < 4; i++) {
            tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
        }
        importeMigracionNoAplicadas = (Integer.parseInt(tmp, 16)) / 100.0;

        // numero de lote
        iResponse += 10;
        // The index is raised from 46 to 56, so bytes 46 to 55 are never read. Only byte 56 is
        // taken, as a plain value rather than a multi-byte number.
        numeroLote = getResponseData().get(iResponse);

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

    public int getCantidadVentas() {
        return cantidadVentas;
    }

    public double getImporteVentas() {
        return importeVentas;
    }

    public int getCantidadAnulacionesRecargas() {
        return cantidadAnulacionesRecargas;
    }

    public double getImporteAnulacionesRecargas() {
        return importeAnulacionesRecargas;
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

    public int getNumeroLote() {
        return numeroLote;
    }
}
