/*
 * Builds the request for command code 0x2C, whose only data is the point of sale id, and pairs it
 * with CLMessageResponse.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.CLMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class CLMessage extends LGMessage {

	static final int CL = 0x2C;
	
	public static final int CMD = CL;
	
	private int posId = 0;
	
	@Override
	public Integer getCommandCode() {
		return CL;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new CLMessageResponse(this);
	}	

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		// A zero or negative id leaves the data list empty.
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}
		}
		
		return message;
	}
	
	public void setPosId(int posId) {
		this.posId = posId;
	}
	
}
