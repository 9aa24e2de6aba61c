/*
 * Request with command code VID whose data is the formatted position id followed by the entries of
 * dataLg, each part only when set; unlike RCR, no length precedes dataLg.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.VIDMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class VIDMessage extends LGMessage {

	/**
	 * Zero and null are the not-set values checked in getListOfData, so a fresh request sends
	 * empty data.
	 */
	private int posId = 0;
	private String dataLg = null;

	static final int VID = 0x21;
	public static final int CMD = VID;

	@Override
	public Integer getCommandCode() {
		return CMD;
	}

	@Override
	public LGMessageResponse buildResponse() {
		return new VIDMessageResponse(this);
	}

	@Override
	protected List<Integer> getListOfData() {
		ArrayList<Integer> message = new ArrayList<Integer>();
		if (posId > 0) {
			for (int d : formattedPosId(posId)) {
				message.add(d);
			}
		}
		// A null dataLg adds nothing, leaving only the position id if one was set.
		if (dataLg != null) {
			/* add data lg */
			for (int d : asHexArray(dataLg)) {
				message.add(d);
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
}
