/*
 * Turns the first 164 payload bytes of an ATO reply into a 328-character uppercase hex string, two
 * characters per byte; dataSw stays null when isCarOk() is false.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class ATOMessageResponse extends LGMessageResponse {

	private String dataSw = null;
	
	public ATOMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		if (!isCarOk()) {
			return;
		}
		
		dataSw = "";
		for (int i = 0; i < 164; i++) {
			dataSw += String.format("%02X", getResponseData().get(i));
		}
	}

	public String getDataSw() {
		return dataSw;
	}

}
