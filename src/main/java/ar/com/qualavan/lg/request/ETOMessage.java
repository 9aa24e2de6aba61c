/*
 * Builds the request for command code 0x30, whose only data is the point of sale id, and pairs it
 * with ETOMessageResponse.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.ETOMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class ETOMessage extends LGMessage {

	static final int ETO = 0x30;
	
	public static final int CMD = ETO;
	
	private int posId = 0;
	
	@Override
	public Integer getCommandCode() {
		return ETO;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new ETOMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		// Leaving posId at 0 returns an empty list.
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
