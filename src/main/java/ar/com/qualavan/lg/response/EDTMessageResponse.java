/*
 * Decodes an EDT reply into a batch number, a remaining-sequence count, an end flag and 280 bytes
 * of raw data as hex. secuenciasRemanentes starts at -1 and keeps that value when isCarOk() is
 * false.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class EDTMessageResponse extends LGMessageResponse {

	private int numeroLote;
	private int secuenciasRemanentes = -1;
	private boolean eof;
	private String dataSw = null;

	public EDTMessageResponse(LGMessage message) {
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
		
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		numeroLote = Integer.parseInt(tmp, 16);

		tmp = "";
		for (i = 0; i < 2; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		secuenciasRemanentes = Integer.parseInt(tmp, 16);
		
		// Byte 6 sets eof only when it equals exactly 1; bytes 7 to 286 then become 560 hex
		// characters.
		eof = getResponseData().get(iResponse++) == 1;

		dataSw = "";
		for (i = 0; i < 280; i++) {
			dataSw += String.format("%02X", getResponseData().get(iResponse++));
		}
	}

	public int getNumeroLote() {
		return numeroLote;
	}

	public int getSecuenciasRemanentes() {
		return secuenciasRemanentes;
	}

	public boolean isEOF() {
		return eof;
	}

	public String getDataSw() {
		return dataSw;
	}

}
