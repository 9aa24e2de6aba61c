/*
 * Request with command code RCTO whose data is the formatted position id, if positive, followed by
 * the entries asHexArray yields for dataLg, if set. Unlike the RCR request, no length prefix
 * precedes dataLg.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.RCTOMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class RCTOMessage extends LGMessage {

    static final int RCTO = 0x2B;
    public static final int CMD = RCTO;

    private int posId = 0;
    private String dataLg = null;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new RCTOMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        ArrayList<Integer> message = new ArrayList<Integer>();
        // With neither field set the data list is empty.
        if (posId > 0) {
            for (int d : formattedPosId(posId)) {
                message.add(d);
            }
        }
        // A null dataLg, the default, adds nothing; passing null to the setter clears it again.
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
