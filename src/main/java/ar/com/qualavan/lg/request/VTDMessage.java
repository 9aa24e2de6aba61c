/*
 * Request with command code VTD whose data is the formatted position id when setPosId was given a
 * positive value and empty otherwise; buildResponse returns a VTDMessageResponse wrapping this
 * request.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.VTDMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class VTDMessage extends LGMessage {

    static final int VTD = 0x24;
    public static final int CMD = VTD;

    private int posId = 0;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new VTDMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        ArrayList<Integer> message = new ArrayList<Integer>();
        // The default of zero skips the id, so an unset request sends no data.
        if (posId > 0) {
            for (int d : formattedPosId(posId)) {
                message.add(d);
            }
        }
        return message;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }
}
