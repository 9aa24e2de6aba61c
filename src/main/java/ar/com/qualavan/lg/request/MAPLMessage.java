/*
 * Request with no data: getCommandCode supplies MAPL and buildResponse hands this request to a new
 * MAPLMessageResponse.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.MAPLMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class MAPLMessage extends LGMessage {

    static final int MAPL = 0x80;
    public static final int CMD = MAPL;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        // Each call builds a new response object around this same request.
        return new MAPLMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        /* no extra data to add */
        return new ArrayList<Integer>();
    }

}
