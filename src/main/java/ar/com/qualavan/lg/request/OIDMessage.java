/*
 * Request with command code OID and no data; each buildResponse call wraps this request in a new
 * OIDMessageResponse.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.OIDMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class OIDMessage extends LGMessage {

    static final int OID = 0x83;
    public static final int CMD = OID;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new OIDMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        // A new empty list on each call, so the data section is always empty.
        return new ArrayList<Integer>();
    }

}
