/*
 * Builds the request for command code 0x23 from a point of sale id, a data string and a context
 * id, appended in that order when set, and pairs it with CINIMessageResponse.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.CINIMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class CINIMessage extends LGMessage {

	static final int CINI = 0x23;
	
	public static final int CMD = CINI;
	
	private int posId = 0;
	
	private String dataLg = null;
	
	private String contextoId = null;
	
	@Override
	public Integer getCommandCode() {
		return CINI;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new CINIMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}
		}
		
		if(this.dataLg != null) {
			for(int d : asHexArray(this.dataLg))
				message.add(d);
		}
		
		// Only the last four values of the converted context id are kept; shorter results are sent
		// whole.
		if(this.contextoId != null) {
			
			int[] tmp = asHexArray(this.contextoId); 
			
			int i = 0;
			
			// For example, six values give a start index of 2, so values 2 to 5 are appended; with
			// three values the loop starts at 0.
			if(tmp.length > 4) {
				i = tmp.length - 4;
			}
					
			for(; i < tmp.length; i++) {
				message.add(tmp[i]);
			}		
		}			 
		
		return message;
	}
	
	public void setPosId(int posId) {
		this.posId = posId;
	}	
	
	public void setDataLg(String dataLg) {
		this.dataLg = dataLg;
	}
		
	public void setContextoId(String contextoId) {
		this.contextoId = contextoId;
	}
	
}
