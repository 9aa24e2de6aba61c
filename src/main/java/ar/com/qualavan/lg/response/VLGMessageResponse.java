/*
 * Turns the response data into one text value by joining the decimal form of every value, which
 * getDatetime returns after build.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class VLGMessageResponse extends LGMessageResponse {

	private String datetime = null;
	
	public VLGMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		this.datetime = "";
		// No separator is added, so the values 20, 3 and 5 give "2035".
		for (int d : this.getResponseData()) {
			this.datetime += d;
		}
	}

	/**
	 * @return the datetime
	 */
	public String getDatetime() {
		return datetime;
	}

}
