/*
 * Request that carries only its command code, with an empty data list on every call, and builds an
 * IWKMessageResponse bound to this request.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.IWKMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class IWKMessage extends LGMessage {

    static final int IWK = 0x84;
    public static final int CMD = IWK;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new IWKMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        // A fresh list is returned on each call, so no state is shared between builds.
        return new ArrayList<Integer>();
    }

}
