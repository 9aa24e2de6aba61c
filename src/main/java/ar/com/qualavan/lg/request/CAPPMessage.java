/*
 * Builds the request for command code 0x40 from a point of sale id, a card id string and a
 * cryptogram string, and pairs it with CAPPMessageResponse. Each part is appended in that order,
 * only when set, with no length or separator added between the parts.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.CAPPMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class CAPPMessage extends LGMessage {

	static final int CAPP = 0x40;
	
	public static final int CMD = CAPP;
	
	private int posId = 0;
	
	private String tarjetaId = null;
	
	private String criptograma = null;
	
	@Override
	public Integer getCommandCode() {
		return CAPP;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new CAPPMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}
		}
		
		// Both strings go through asHexArray and are appended as returned, with no reversal,
		// unlike the numeric fields in the other requests.
		if(this.tarjetaId != null) {
			for(int d : asHexArray(this.tarjetaId)) {
				message.add(d);
			}
		}
		
		if(this.criptograma != null) {
			for(int d : (asHexArray(this.criptograma))) {
				message.add(d);
			}
		}
		
		return message;
	}
	
	public void setPosId(int posId) {
		this.posId = posId;
	}	
	
	public void setTarjetaId(String tarjetaId) {
		this.tarjetaId = tarjetaId;
	}
	
	public void setCriptograma(String criptograma) {
		this.criptograma = criptograma;
	}
	
}
