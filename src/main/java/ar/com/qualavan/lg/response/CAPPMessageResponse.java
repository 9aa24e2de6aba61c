/*
 * Turns the whole CAPP reply payload into an uppercase hex string, two characters per byte; an
 * empty payload gives "", and dataSw stays null when isCarOk() is false.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class CAPPMessageResponse extends LGMessageResponse {

	private String dataSw = null;
	
	public CAPPMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		if (!isCarOk()) {
			return;
		}
		
		dataSw = "";
		for (int d : getResponseData()) {
			dataSw += String.format("%02X", d);
		}
	}

	public String getDataSw() {
		return dataSw;
	}

}
