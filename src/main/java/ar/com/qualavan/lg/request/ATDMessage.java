/*
 * Builds the request for command code 0x25 from a point of sale id, a sequence number and a data
 * string, and pairs it with ATDMessageResponse. Parts left at their defaults are omitted, and the
 * data string is preceded by its own length.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.ATDMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class ATDMessage extends LGMessage {

	static final int ATD = 0x25;
	
	public static final int CMD = ATD;
	
	private int posId = 0;
	
	/**
	 * -1 means unset, so sequence number 0 is still sent.
	 */
	private int numeroSecuencia = -1;
	
	private String dataLg = null;
	
	@Override
	public Integer getCommandCode() {
		return ATD;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new ATDMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}			
		}
				
		if(this.numeroSecuencia > -1) {
			int[] secuenciaArray = asHexArray(this.numeroSecuencia, 2);
			// Appended from the last value to the first.
			for(int i = secuenciaArray.length - 1; i >= 0; i--) {
				message.add(secuenciaArray[i]);
			}
		}
		
		if(this.dataLg != null) {
			int[] dataLgArray = asHexArray(this.dataLg);
			// The length counts the values produced from dataLg, not the characters of the string.
			// For example, 10 values give a length of 10, sent as two values in reverse order,
			// followed by the data values in their own order.
			int[] dataLgLengthArray = asHexArray(dataLgArray.length, 2);
			for(int i = dataLgLengthArray.length - 1; i >= 0; i--) {
				message.add(dataLgLengthArray[i]);
			}
			for(int d : dataLgArray) {
				message.add(d);
			}
		}
		
		return message;
	}
	
	public void setPosId(int posId) {
		this.posId = posId;
	}
	
	public void setNumeroSecuencia(int numeroSecuencia) {
		this.numeroSecuencia = numeroSecuencia;
	}
	
	public void setDataLg(String dataLg) {
		this.dataLg = dataLg;
	}
	
}
