/*
 * Builds the request for command code 0x36 from a point of sale id, a card id and an amount to
 * debit, appended in that order when set, and pairs it with DTUMessageResponse.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.DTUMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class DTUMessage extends LGMessage {

	static final int DTU = 0x36;
	
	public static final int CMD = DTU;
	
	private int posId = 0;
	
	private String tarjetaId = null;
	
	/**
	 * Zero or a negative value leaves the amount out.
	 */
	private int importeDebitar = 0;
	
	@Override
	public Integer getCommandCode() {
		return DTU;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new DTUMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}
		}
		
		// The card id values are appended without reversal.
		if(this.tarjetaId != null) {
			for(int d : asHexArray(this.tarjetaId)) {
				message.add(d);
			}
		}
		
		if(this.importeDebitar > 0) {
			// The amount is sent in hundredths as four bytes, low byte first. For example, 3 is
			// sent as 300.
			int[] importeDebitarArray = asHexArray(this.importeDebitar * 100, 4);
			// Only the temporary product is encoded, leaving importeDebitar unchanged, and its
			// four values are appended from last to first.
			for(int i = importeDebitarArray.length; i > 0; i--) {
				message.add(importeDebitarArray[i - 1]);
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
	
	public void setImporteDebitar(int importeDebitar) {
		this.importeDebitar = importeDebitar;
	}

}
