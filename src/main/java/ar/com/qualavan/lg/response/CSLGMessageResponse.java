/*
 * Reads a CSLG reply's balance from payload bytes 0 to 3, least significant first, in cents:
 * 0xE8,0x03,0x00,0x00 gives "000003E8", 1000, 10.0; parseUnsignedInt wraps a last byte of 0x80 or
 * more to a negative value.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class CSLGMessageResponse extends LGMessageResponse {

	private double saldoLg;
	
	public CSLGMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		if (!isCarOk()) {
			return;
		}
		
		String tmp = "";
		for (int i = 0; i < 4; i++) {
			tmp = String.format("%02X", getResponseData().get(i)) + tmp;
		}
		saldoLg = Integer.parseUnsignedInt(tmp, 16) / 100.0;
	}

	public double getSaldoLg() {
		return saldoLg;
	}

}
