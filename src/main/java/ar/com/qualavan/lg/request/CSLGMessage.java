/*
 * Builds the request for command code 0x32 from a point of sale id and an emisorId, and pairs it
 * with CSLGMessageResponse.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.CSLGMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class CSLGMessage extends LGMessage {

	static final int CSLG = 0x32;
	
	public static final int CMD = CSLG;
	
	private int posId = 0;
	
	/**
	 * -1 means unset; 0 is a valid value and is sent.
	 */
	private int emisorId = -1;
	
	@Override
	public Integer getCommandCode() {
		return CSLG;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new CSLGMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}		
		}
		
		if(this.emisorId > -1) {
			// This uses the single-argument asHexArray, so no width is given, and the values are
			// appended as returned, without the reversal used for fixed-width numbers elsewhere.
			for(int d : asHexArray(this.emisorId)) {
				message.add(d);
			}
		}
		
		return message;
	}	
	
	public void setPosId(int posId) {
		this.posId = posId;
	}
	
	public void setEmisorId(int emisorId) {
		this.emisorId = emisorId;
	}
}
