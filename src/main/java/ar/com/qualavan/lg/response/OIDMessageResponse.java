/*
 * Decodes a 21-byte reply with one running index and no `isCarOk()` check. It yields an 8-byte LG
 * ID as an unsigned number, two 2-byte version fields, one status byte and an 8-byte SAM ID; the
 * last four are kept as uppercase hex strings.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.LGMessageResponse;

public class OIDMessageResponse extends LGMessageResponse {

    private long lgId;

    private String infoFirmwareLg = null;

    private String infoILoaderLg = null;

    private String lgStatus = null;

    private String samId = null;

    public OIDMessageResponse(LGMessage message) {
        super(message);
    }

    @Override
    protected void build() {
        int iResponse = 0;
        infoFirmwareLg = "";
        infoILoaderLg = "";
        samId = "";

        int[] tmpArr = new int[8];

        for (int i = 0; i < (Long.SIZE/Byte.SIZE); i++) {
            tmpArr[i] = getResponseData().get(iResponse++);
        }
        // Bytes 0 to 7. `Long.parseUnsignedLong` keeps all 64 bits, so an ID with the top bit set
        // is stored as a negative long.
        lgId = Long.parseUnsignedLong(LGMessage.asHexString(tmpArr), 16);

        for (int i = 0; i < (Short.SIZE/Byte.SIZE); i++) {
            // `Short.SIZE/Byte.SIZE` is 2. Firmware comes from bytes 8 and 9 and the loader from
            // 10 and 11, both kept in byte order: 01 02 gives "0102".
            infoFirmwareLg += String.format("%02X", getResponseData().get(iResponse++));
        }
        for (int i = 0; i < (Short.SIZE/Byte.SIZE); i++) {
            infoILoaderLg += String.format("%02X", getResponseData().get(iResponse++));
        }

        // The status is byte 12 alone; the SAM ID that follows is bytes 13 to 20.
        lgStatus = String.format("%02X", (getResponseData().get(iResponse++)));

        for (int i = 0; i < (Long.SIZE/Byte.SIZE); i++) {
            samId += String.format("%02X", getResponseData().get(iResponse++));
        }

    }

    public long getLgId() {
        return lgId;
    }

    public String getInfoFirmwareLg() {
        return infoFirmwareLg;
    }

    public String getInfoILoaderLg() {
        return infoILoaderLg;
    }

    public String getLgStatus() {
        return lgStatus;
    }

    public String getSamId() {
        return samId;
    }
}
