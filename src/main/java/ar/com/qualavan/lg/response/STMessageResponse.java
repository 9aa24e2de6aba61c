/*
 * Decodes a reader's status response into fixed fields by reading the response data in order:
 * eight ID values, two ATQ values, one SAK value, a UID length and seven UID values. The getters
 * return the arrays and value filled by build, so they stay null until build has run.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class STMessageResponse extends LGMessageResponse {

	private int[]	idLg;
	private int[]	atq;
	private int[]	sak;
	
	private int		largoUId;
	
	private int[]	uId;
	
	public STMessageResponse(LGMessage message) {
		super(message);
	}

	@Override
	protected void build() {
		// Shared cursor over the response data, moved on by each read, so the order of the reads
		// below sets which index each field takes: 0-7, 8-9, 10, 11, then 12-18.
		int iResponse = 0;
		
		this.idLg = new int[8];
		for (int i=0; i< 8; i++)
			this.idLg[i] = this.getResponseData().get(iResponse++);
		this.atq = new int[2];
		for (int i=0; i< 2; i++)
			this.atq[i] = this.getResponseData().get(iResponse++);
		this.sak = new int[] { this.getResponseData().get(iResponse++) };

		this.largoUId = this.getResponseData().get(iResponse++);
		
		// Seven UID entries are always read, whatever value largoUId holds.
		this.uId = new int[7];
		for (int i = 0; i< 7; i++)
			this.uId[i] = this.getResponseData().get(iResponse++);
	}

	public int[] getIdLg() {
		return idLg;
	}

	public int[] getAtq() {
		return atq;
	}

	public int[] getSak() {
		return sak;
	}

	public int getLargoUId() {
		return largoUId;
	}

	public int[] getUId() {
		return uId;
	}
	
	
}
