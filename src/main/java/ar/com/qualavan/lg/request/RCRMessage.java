/*
 * Request with command code RCR whose data is the formatted position id, if positive, followed by
 * a two-entry length and the entries of dataLg, if set. Both setters are optional and may be
 * called in either order.
 */
package ar.com.qualavan.lg.request;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;
import ar.com.qualavan.lg.response.RCRMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class RCRMessage extends LGMessage {

    static final int RCR = 0x29;
    public static final int CMD = RCR;

    private int posId = 0;
    private String dataLg = null;

    @Override
    public Integer getCommandCode() {
        return CMD;
    }

    @Override
    public LGMessageResponse buildResponse() {
        return new RCRMessageResponse(this);
    }

    @Override
    protected List<Integer> getListOfData() {
        ArrayList<Integer> message = new ArrayList<Integer>();
        if (posId > 0) {
            for (int d : formattedPosId(posId)) {
                message.add(d);
            }
        }
        if (dataLg != null) {
            /* calculate data lg length */
            int dataLgSize = dataLg.length() / 2;
            // Low byte goes first: 300 gives lengthLow 0x2C (44) and lengthHigh 0x01 (1), and the
            // format-and-parse round trip returns the same value as the masked int.
            int lengthLow = Integer.parseInt(String.format("%02X", dataLgSize & 0xFF), 16);
            int lengthHigh = Integer.parseInt(String.format("%02X", ((dataLgSize >> 8) & 0xFF)), 16);
            /* add 2 bytes for data lg len */
            message.add(lengthLow);
            message.add(lengthHigh);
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
