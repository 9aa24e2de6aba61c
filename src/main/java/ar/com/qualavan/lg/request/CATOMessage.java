/*
 * Builds the request for command code 0x27 from a point of sale id and an optional data string,
 * and pairs it with CATOMessageResponse.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.CATOMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class CATOMessage extends LGMessage {

	static final int CATO = 0x27;
	
	public static final int CMD = CATO;
	
	private int posId = 0;
	
	private String dataLg = null;
	
	@Override
	public Integer getCommandCode() {
		return CATO;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new CATOMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}
		}
		
		// Unlike ATDMessage, no length prefix is written; the data values follow the point of sale
		// id directly.
		if(this.dataLg != null) {
			for(int d : asHexArray(this.dataLg))
				message.add(d);
		}
		
		return message;
	}
	
	public void setPosId(int posId) {
		this.posId = posId;
	}	
	
	public void setDataLg(String dataLg) {
		this.dataLg = dataLg;
	}
	
}
