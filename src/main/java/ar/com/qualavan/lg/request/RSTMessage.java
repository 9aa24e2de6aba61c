/*
 * Request that sends only the RST command code with empty data and builds an RSTMessageResponse
 * around itself.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.RSTMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class RSTMessage extends LGMessage {

    static final int RST = 0x82;
    public static final int CMD = RST;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new RSTMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        // A new empty list per call; there are no setters, so the data never varies.
        return new ArrayList<>();
    }

}
