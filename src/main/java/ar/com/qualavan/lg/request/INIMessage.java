/*
 * Request whose command code is INI and whose data is the formatted position id when one was set,
 * otherwise nothing. buildResponse pairs it with a new INIMessageResponse that receives this
 * request.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.INIMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class INIMessage extends LGMessage {

    static final int INI = 0x22;
    public static final int CMD = INI;

    private int posId = 0;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new INIMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        ArrayList<Integer> message = new ArrayList<Integer>();
        // A posId of zero, the default, or below leaves the data list empty.
        if (posId > 0) {
            for (int d : formattedPosId(this.posId)) {
                message.add(d);
            }
        }
        return message;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }

}
