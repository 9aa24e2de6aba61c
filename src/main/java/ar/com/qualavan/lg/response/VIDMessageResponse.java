/*
 * Response type whose build step reads nothing from the response data, so it adds no fields to its
 * base.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class VIDMessageResponse extends LGMessageResponse {

	public VIDMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
	}

}
