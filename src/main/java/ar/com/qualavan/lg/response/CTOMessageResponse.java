package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

/**
 * Keeps the first 128 payload bytes as a 256-character hex string.
 */
public class CTOMessageResponse extends LGMessageResponse {

	private String dataSw = null;
	
	public CTOMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		if (!isCarOk()) {
			return;
		}
		
		dataSw = "";
		for (int i = 0; i < 128; i++) {
			dataSw += String.format("%02X", getResponseData().get(i));
		}
	}

	public String getDataSw() {
		return dataSw;
	}

}
