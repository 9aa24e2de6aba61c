/*
 * Builds the request for command code 0x33, whose data is the point of sale id followed by a
 * one-value bitmap of requested items, and pairs it with CSTUMessageResponse. The add methods and
 * verificarNovedades set bits, plus matching flags that callers read back through the is methods.
 * If none of them was called before the data is built, bit 1 and consultaSaldos are chosen.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.CSTUMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class CSTUMessage extends LGMessage {

	static final int CSTU = 0x33;
	
	public static final int CMD = CSTU;
	
	private int posId = 0;
	
	/**
	 * The bits in use are 1 for addConsultaSaldos, 2 for addUsosHistoricos, 4 for addUltimoUso, 8
	 * for addUltimaCarga and 16 for addUltimaRecargaDiferida; verificarNovedades sets 33.
	 */
	private int bitmap = 0;
	
	private boolean consultaSaldos = false;
	
	private boolean usosHistoricos = false;
	
	private boolean ultimoUso = false;
	
	private boolean ultimaCarga = false;
	
	private boolean ultimaRecargaDiferida = false;
	
	private boolean verificarNovedades = false;
	
	@Override
	public Integer getCommandCode() {
		return CSTU;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new CSTUMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		
		if(this.posId > 0) {
			for(int d : formattedPosId(this.posId)) {
				message.add(d);
			}
		}
		
		// This fallback changes the object's state, so getBitmap and isConsultaSaldos return 1 and
		// true after the data is built, even if neither was set before.
		if(this.bitmap == 0) {
			this.consultaSaldos = true;
			this.bitmap = 1;
		}
		
		// The bitmap is written as a single value, so the reverse loop runs only one step.
		if(this.bitmap > 0) {
			int[] tmp = asHexArray(this.bitmap, 1);
			for(int i = tmp.length; i > 0; i--) {
				message.add(tmp[i - 1]);
			}			
		}
		
		return message;
	}	

	public void setPosId(int posId) {
		this.posId = posId;
	}	
	
	/**
	 * Each add method ORs its bit into the bitmap, so calling one twice changes nothing.
	 */
	public void addConsultaSaldos() {
		this.bitmap |= 1;
		this.consultaSaldos = true;
	}
	
	public void addUsosHistoricos() {
		this.bitmap |= 2;
		this.usosHistoricos = true;
	}
	
	public void addUltimoUso() {
		this.bitmap |= 4;
		this.ultimoUso = true;
	}
	
	public void addUltimaCarga() {
		this.bitmap |= 8;
		this.ultimaCarga = true;
	}
	
	public void addUltimaRecargaDiferida() {
		this.bitmap |= 16;
		this.ultimaRecargaDiferida = true;
	}
	
	/**
	 * This assigns the bitmap instead of ORing into it, replacing bits set earlier. For example,
	 * after addUsosHistoricos the result is 33, not 35, while the flags set earlier keep their
	 * values.
	 */
	public void verificarNovedades() {
		this.bitmap = 33;
		this.verificarNovedades = true;
		this.consultaSaldos = true;
	}

	public int getBitmap() {
		return this.bitmap;
	}	
	
	public boolean isConsultaSaldos() {
		return this.consultaSaldos;
	}	
	
	public boolean isUsosHistoricos() {
		return this.usosHistoricos;
	}
	
	public boolean isUltimoUso() {
		return this.ultimoUso;
	}
	
	public boolean isUltimaCarga() {
		return this.ultimaCarga;
	}
	
	public boolean isUltimaRecargaDiferida() {
		return this.ultimaRecargaDiferida;
	}
	
	public boolean isVerificarNovedades() {
		return this.verificarNovedades;
	}
}
