/*
 * Decodes a CTU reply, which is also parsed when car equals 0xF00F even though isCarOk() is false.
 * Both cases share the layout through saldoMonedero at bytes 25 to 28, and the tail then differs.
 * Fields for the branch not taken stay 0.0.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class CTUMessageResponse extends LGMessageResponse {

	private long lgId;
	private String tarjetaId;
	private String numeroSecuenciaTarjeta;
	private int[] emisorTarjeta;
	private int[] idMonedero;
	private int contadorTransaccionesMonedero;
	private double saldoMonedero;
	private double importeCargado;
	private double saldoAnterior;
	private double importeValidoACargar;
	
	public CTUMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		int iResponse = 0;
		// Any other failing car returns with all fields null or zero.
		if (!isCarOk() && car != 0xF00F) {
			return;
		}
		
		String tmp = "";
		int i;
		
		// lgId is big-endian from bytes 0 to 7, and tarjetaId keeps bytes 8 to 14 as 14 hex
		// characters in wire order.
		for (i = 0; i < 8; i++) {
			tmp += String.format("%02X", getResponseData().get(iResponse++));
		}
		lgId = Long.parseUnsignedLong(tmp, 16);

		tarjetaId = "";
		for (i = 0; i < 7; i++) {
			tarjetaId += String.format("%02X", getResponseData().get(iResponse++));  
		}
		
		tmp = "";
		// Bytes 15 to 18 are little-endian; a last byte of 0x80 or more makes parseInt throw
		// NumberFormatException.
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
		saldoMonedero = Integer.parseUnsignedInt(tmp, 16) / 100.0;

		// On success, bytes 29 to 32 give importeCargado via parseInt, which throws if the last
		// byte is 0x80 or more, and bytes 33 to 36 give saldoAnterior.
		if (isCarOk()) {
			tmp = "";
			for (i = 0; i < 4; i++) {
				tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
			}
			importeCargado = Integer.parseInt(tmp, 16) / 100.0;
			
			tmp = "";
			for (i = 0; i < 4; i++) {
				tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
			}
			saldoAnterior = Integer.parseUnsignedInt(tmp, 16) / 100.0;
		}
		else {
			tmp = "";
			for (i = 0; i < 4; i++) {
				tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
			}
			importeValidoACargar = Integer.parseUnsignedInt(tmp, 16) / 100.0;			
		}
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

	public double getImporteCargado() {
		return importeCargado;
	}

	public double getSaldoAnterior() {
		return saldoAnterior;
	}

	public double getImporteValidoACargar() {
		return importeValidoACargar;
	}

}
