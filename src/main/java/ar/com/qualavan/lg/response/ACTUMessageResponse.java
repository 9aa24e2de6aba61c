/*
 * Decodes an ACTU reply into card and purse fields, reading getResponseData() with one running
 * index, so each offset follows from the widths before it. The 8-byte lgId keeps wire order, most
 * significant byte first. Every other number is read least significant byte first by prepending
 * hex digits. If isCarOk() is false, build returns at once and all fields stay null or zero.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class ACTUMessageResponse extends LGMessageResponse {

	private long lgId;
	private int[] idTarjeta;
	private String numeroSecuenciaTarjeta;
	private int[] emisorTarjeta;
	private int[] idMonedero;
	private int contadorTransaccionesMonedero;
	private double saldoMonedero;
	private double importeAnulado;
	private double saldoAnterior;
	
	public ACTUMessageResponse(LGMessage message) {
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
		
		for (i = 0; i < 8; i++) {
			tmp += String.format("%02X", getResponseData().get(iResponse++));
		}
		lgId = Long.parseUnsignedLong(tmp, 16);

		// Card id bytes 8 to 14, issuer bytes 19 to 20 and purse id bytes 21 to 22 are kept raw,
		// one int per byte, in wire order.
		idTarjeta = new int[7];
		for (i = 0; i < 7; i++) {
			idTarjeta[i] = getResponseData().get(iResponse++);  
		}
		
		tmp = "";
		// Bytes 15 to 18, low byte first: 0x2A,0x00,0x00,0x00 yields "0000002A", stored as "42"; a
		// last byte of 0x80 or more makes parseInt throw NumberFormatException.
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		numeroSecuenciaTarjeta = Integer.toString(Integer.parseInt(tmp, 16));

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
		// Amounts are in cents; 10000 becomes 100.0. The balance is two's complement, so a top
		// byte of 0x80 or above is negative.
		saldoMonedero = Integer.parseUnsignedInt(tmp, 16) / 100.0;

		tmp = "";
		// Bytes 29 to 32 use parseInt, so unlike the balances a last byte of 0x80 or more throws
		// NumberFormatException rather than giving a negative value.
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		importeAnulado = Integer.parseInt(tmp, 16) / 100.0;

		tmp = "";
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		saldoAnterior = Integer.parseUnsignedInt(tmp, 16) / 100.0;
		
	}
	
	public long getLgId() {
		return lgId;
	}

	public int[] getIdTarjeta() {
		return idTarjeta;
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

	public double getImporteAnulado() {
		return importeAnulado;
	}

	public double getSaldoAnterior() {
		return saldoAnterior;
	}

}
