/*
 * Decodes a CSTU reply and re-packs part of its raw payload for a further request. build always
 * reads lgId big-endian from bytes 0 to 7. It reads card and purse fields only when the request,
 * cast to CSTUMessage, reports isConsultaSaldos(); otherwise those fields stay null or zero.
 * getDataLg and verificarNovedades read fixed offsets of getResponseData() directly and do not use
 * the decoded fields.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.request.CSTUMessage;

public class CSTUMessageResponse extends LGMessageResponse {

	private long lgId;
	private String tarjetaId;
	private String numeroSecuenciaTarjeta;
	private int emisorTarjeta;
	private int idMonedero;
	private int contadorTransaccionesMonedero;
	private double saldoMonedero;

	public CSTUMessageResponse(LGMessage message) {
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

		// The cast throws ClassCastException if this response was built for a message of another
		// type.
		CSTUMessage cstuMessage = (CSTUMessage) getMessage();
		if (cstuMessage.isConsultaSaldos()) {
			tarjetaId = "";
			for (i = 0; i < 7; i++) {
				tarjetaId += String.format("%02X", getResponseData().get(iResponse++));
			}
			
			tmp = "";
			for (i = 0; i < 4; i++) {
				tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
			}
			numeroSecuenciaTarjeta = Integer.toString(Integer.parseInt(tmp, 16));

			tmp = "";
			// Issuer and purse id here become single little-endian ints: 0x34,0x12 gives 0x1234,
			// which is 4660.
			for (i = 0; i < 2; i++) {
				tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
			}
			emisorTarjeta = Integer.parseInt(tmp, 16);
			
			tmp = "";
			for (i = 0; i < 2; i++) {
				tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
			}
			idMonedero = Integer.parseInt(tmp, 16);
			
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
		}
	}

	/**
	 * Builds a 71-entry array: redId and posId as four entries each, taken from asHexArray in
	 * reverse, then payload bytes 8 to 20 and 32 to 71, skipping bytes 21 to 31, then rfu in
	 * reverse. That fills 61 entries, so an rfu of 10 fills the rest exactly, a shorter one leaves
	 * trailing zeros and a longer one throws ArrayIndexOutOfBoundsException.
	 */
	public int[] getDataLg(int redId, int posId, int[] rfu) {
		int[] dataLg = new int[71];
		
		int iData = 0;
		int[] tmp = LGMessage.asHexArray(redId, 4);
		for (int i = tmp.length; i > 0; i--) {
			dataLg[iData++] = tmp[i-1]; 
		}
		tmp = LGMessage.asHexArray(posId, 4);
		for (int i = tmp.length; i > 0; i--) {
			dataLg[iData++] = tmp[i-1]; 
		}
		for (int i = 8; i < 15; i++) {
			dataLg[iData++] = getResponseData().get(i);
		}
		for (int i = 15; i < 19; i++) {
			dataLg[iData++] = getResponseData().get(i);
		}
		for (int i = 19; i < 21; i++) {
			dataLg[iData++] = getResponseData().get(i);
		}
		for (int i = 32; i < 72; i++) {
			dataLg[iData++] = getResponseData().get(i);
		}
		for (int i = rfu.length; i > 0; i--) {
			dataLg[iData++] = rfu[i-1]; 
		}
		return dataLg;
	}
	
	/**
	 * Reads byte 72, just past the region getDataLg copies, and treats only the value 1 as true.
	 */
	public boolean verificarNovedades() {
		return getResponseData().get(72) == 1;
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

	public int getEmisorTarjeta() {
		return emisorTarjeta;
	}

	public int getIdMonedero() {
		return idMonedero;
	}

	public int getContadorTransaccionesMonedero() {
		return contadorTransaccionesMonedero;
	}

	public double getSaldoMonedero() {
		return saldoMonedero;
	}

}
