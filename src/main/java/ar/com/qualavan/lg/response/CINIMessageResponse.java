/*
 * Carries a CINI reply without decoding any payload, since build is empty and adds no fields.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class CINIMessageResponse extends LGMessageResponse {

	public CINIMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		
	}

}
