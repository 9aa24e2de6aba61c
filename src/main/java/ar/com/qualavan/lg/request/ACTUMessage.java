/*
 * Builds the request for command code 0x35 from a point of sale id, a card id, an amount and a
 * transaction counter, and pairs it with ACTUMessageResponse. Each part is appended only when it
 * has been moved off its default, always in that fixed order, so unset parts are simply absent
 * from the data list.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.ACTUMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class ACTUMessage extends LGMessage {

	static final int ACTU = 0x35;
	
	public static final int CMD = ACTU;
	
	private int posId = 0;
	
	private String tarjetaId = null;
	
	/**
	 * Zero or a negative amount is never sent.
	 */
	private int importeAnular = 0;
	
	/**
	 * -1 marks the counter as unset; zero is a valid value and is sent.
	 */
	private int contadorTransaccionesMonedero = -1;
	
	@Override
	public Integer getCommandCode() {
		return ACTU;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new ACTUMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}
		}
		
		if(this.tarjetaId != null) {
			for(int d : asHexArray(this.tarjetaId)) {
				message.add(d);
			}
		}
		
		// The multiplication is stored back into the field, so a stored 7 becomes 700 before it is
		// converted into four values.
		if(this.importeAnular > 0) {
			this.importeAnular *= 100;
			int[] importeAnularArray = asHexArray(this.importeAnular, 4);
			// The four values are appended from last to first, reversing the order asHexArray
			// returns them in.
			for(int i = importeAnularArray.length; i > 0; i--) {
				message.add(importeAnularArray[i - 1]);
			}
		}
		
		// The counter is encoded as two values, also appended from last to first.
		if(this.contadorTransaccionesMonedero > -1) {
			int[] contadorTransaccionesArray = asHexArray(this.contadorTransaccionesMonedero, 2);
			for(int i = contadorTransaccionesArray.length; i > 0; i--) {
				message.add(contadorTransaccionesArray[i - 1]);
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
	
	public void setImporteAnular(int importeAnular) {
		this.importeAnular = importeAnular;
	}	
	
	public void setContadorTransaccionesMonedero(int contadorTransaccionesMonedero) {
		this.contadorTransaccionesMonedero = contadorTransaccionesMonedero;
	}
}
