/*
 * Request with command code ST whose data is the position id, if positive, then the timeout padded
 * to four entries, if positive. Each part can be absent, so the list may hold the id, the timeout,
 * both or nothing.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.STMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class STMessage extends LGMessage {

    static final int ST = 0x39;
    public static final int CMD = ST;

    private int posId = 0;
    private int timeout = -1;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new STMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        ArrayList<Integer> message = new ArrayList<Integer>();
        if (posId > 0) {
            // Here posId goes through asHexArray directly rather than formattedPosId as in the
            // other requests.
            for (int d : asHexArray(posId)) {
                message.add(d);
            }
        }
        // The default of -1, and zero, both leave the timeout out.
        if (timeout > 0) {
            /* timeout left-padded with zeros to 4 bytes */
            int[] timeoutArray = asHexArray(timeout);
            // If asHexArray gives two entries, two zeros come first; with four or more entries the
            // loop adds none.
            for (int i = 0; i < (4 - timeoutArray.length); i++) {
                message.add(0);
            }
            for (int d : timeoutArray) {
                message.add(d);
            }
        }
        return message;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
