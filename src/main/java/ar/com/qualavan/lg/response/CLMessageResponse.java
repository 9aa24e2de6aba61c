/*
 * Decodes a CL reply into a POS id, an lgId and three batch numbers, read in sequence from
 * getResponseData(). When isCarOk() is false the fields keep their starting values, so the lotes
 * read -1 and posId and lgId read 0.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class CLMessageResponse extends LGMessageResponse {

	private int posId = 0;
	private long lgId = 0;
	private int lote1 = -1;
	private int lote2 = -1;
	private int lote3 = -1;

	public CLMessageResponse(LGMessage message) {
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
		
		// Bytes 0 to 3 form posId least significant byte first, while bytes 4 to 11 form lgId in
		// wire order.
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		posId = Integer.parseInt(tmp, 16);

		tmp = "";
		for (i = 0; i < 8; i++) {
			tmp += String.format("%02X", getResponseData().get(iResponse++));
		}
		lgId = Long.parseUnsignedLong(tmp, 16);
		
		tmp = "";
		// The lotes come from bytes 12 to 15, 16 to 19 and 20 to 23, each little-endian; parseInt
		// throws NumberFormatException if a last byte is 0x80 or above.
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		lote1 = Integer.parseInt(tmp, 16);
		
		tmp = "";
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		lote2 = Integer.parseInt(tmp, 16);
		
		tmp = "";
		for (i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(iResponse++)) + tmp;
		}
		lote3 = Integer.parseInt(tmp, 16);
	}

	public int getPosId() {
		return posId;
	}

	public long getLgId() {
		return lgId;
	}

	public int getLote1() {
		return lote1;
	}

	public int getLote2() {
		return lote2;
	}

	public int getLote3() {
		return lote3;
	}

}
