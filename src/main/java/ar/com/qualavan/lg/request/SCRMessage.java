/*
 * Request with command code SCR whose only data is the formatted position id. Unless setPosId was
 * given a positive value, the data list is empty, and buildResponse returns an SCRMessageResponse
 * wrapping this request.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.SCRMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class SCRMessage extends LGMessage {

    static final int SCR = 0x28;
    public static final int CMD = SCR;

    private int posId = 0;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new SCRMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        ArrayList<Integer> message = new ArrayList<Integer>();
        // Zero, the default, and negative ids both mean no position id is sent.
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
