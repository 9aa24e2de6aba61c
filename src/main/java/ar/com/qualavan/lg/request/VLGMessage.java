/*
 * Request carrying only the VLG command code, with empty data, whose response is a
 * VLGMessageResponse built around this request.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.VLGMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class VLGMessage extends LGMessage {

    static final int VLG = 0x81;
    public static final int CMD = VLG;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new VLGMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        // Empty on every call, as the class holds no fields.
        return new ArrayList<Integer>();
    }
}
