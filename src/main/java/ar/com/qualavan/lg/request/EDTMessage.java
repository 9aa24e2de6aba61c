/*
 * Builds the request for command code 0x2D from a point of sale id, numeroLote and
 * numeroSecuencia, and pairs it with EDTMessageResponse. Unlike most requests here, it declares no
 * public CMD constant.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.EDTMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class EDTMessage extends LGMessage {

	static final int EDT = 0x2D;
	
	private int posId = 0;
	
	/**
	 * -1 means unset for both numbers, so a value of 0 is still sent.
	 */
	private int numeroSecuencia = -1;
	
	private int numeroLote = -1;
	  
	@Override
	public Integer getCommandCode() {
		return EDT;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new EDTMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}
		}
						
		// numeroLote is written before numeroSecuencia, the reverse of their field order. It takes
		// four values and the sequence takes two, and each is appended from last to first.
		if(this.numeroLote > -1) {
			int[] numeroLoteArray = asHexArray(this.numeroLote, 4);
			for(int i = numeroLoteArray.length; i > 0; i--) {
				message.add(numeroLoteArray[i - 1]);
			}
		}
				
		if(this.numeroSecuencia > -1) {
			int[] secuenciaArray = asHexArray(this.numeroSecuencia, 2);
			for(int i = secuenciaArray.length; i > 0; i--) {
				message.add(secuenciaArray[i - 1]);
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
	
	public void setNumeroLote(int numeroLote) {
		this.numeroLote = numeroLote;
	}
	
}
