/*
 * Request with command code PIN whose data section is a copy of the inherited inputData list,
 * passed through unchanged; buildResponse yields a PINMessageResponse wrapping this request.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.PINMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class PINMessage extends LGMessage {

    static final int PIN = 0x10;
    public static final int CMD = PIN;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new PINMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        List<Integer> message = new ArrayList<Integer>();
        // Copying into a new list keeps changes made to the returned list from reaching inputData.
        message.addAll(this.inputData);
        return message;
    }
}
