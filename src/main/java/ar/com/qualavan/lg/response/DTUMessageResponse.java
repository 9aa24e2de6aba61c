/*
 * Decodes a DTU reply into card and purse fields, using the same 37-byte layout as the ACTU reply
 * except that the card id becomes a 14-character hex string instead of raw ints. One running index
 * walks getResponseData(). lgId is big-endian and all other numbers little-endian, with amounts in
 * cents divided by 100.0. When isCarOk() is false every field stays null or zero.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class DTUMessageResponse extends LGMessageResponse {

	private long lgId;
	private String tarjetaId;
	private String numeroSecuenciaTarjeta;
	private int[] emisorTarjeta;
	private int[] idMonedero;
	private int contadorTransaccionesMonedero;
	private double saldoMonedero;
	private double importeDebitado;
	private double saldoAnterior;
	
	public DTUMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		int iResponse = 0;
		if (!isCarOk()) {
			return;
		}
		
		String tmp = "";
		int i;
		
		for (i = 0; i < 8; i++) {
			tmp += String.format("%02X", getResponseData().get(iResponse++));
		}
		lgId = Long.parseUnsignedLong(tmp, 16);

		tarjetaId = "";
		for (i = 0; i < 7; i++) {
			tarjetaId += String.format("%02X", getResponseData().get(iResponse++));  
		}
		
		tmp = "";
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		numeroSecuenciaTarjeta = Integer.toString(Integer.parseInt(tmp, 16));

		// Issuer bytes 19 to 20 and purse id bytes 21 to 22 are copied raw, one int per byte.
		emisorTarjeta = new int[2];
		for (i = 0; i < 2; i++) {
			emisorTarjeta[i] = getResponseData().get(iResponse++);  
		}
		
		idMonedero = new int[2];
		for (i = 0; i < 2; i++) {
			idMonedero[i] = getResponseData().get(iResponse++);  
		}
		
		tmp = "";
		for (i = 0; i < 2; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		contadorTransaccionesMonedero = Integer.parseInt(tmp, 16);

		tmp = "";
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		// The balances are two's complement, so a top byte of 0x80 or more is negative.
		saldoMonedero = Integer.parseUnsignedInt(tmp, 16) / 100.0;

		tmp = "";
		// Bytes 29 to 32 use parseInt rather than parseUnsignedInt, so a last byte of 0x80 or more
		// throws NumberFormatException; 0x64,0x00,0x00,0x00 gives 100 cents, which is 1.0.
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		importeDebitado = Integer.parseInt(tmp, 16) / 100.0;

		tmp = "";
		for (i = 0; i < 4; i++) {
			// Bytes 33 to 36, so the payload must hold at least 37 bytes.
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		saldoAnterior = Integer.parseUnsignedInt(tmp, 16) / 100.0;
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

	public double getImporteDebitado() {
		return importeDebitado;
	}

	public double getSaldoAnterior() {
		return saldoAnterior;
	}

}
