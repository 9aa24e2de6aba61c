package ar.com.qualavan.lg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ar.com.qualavan.lg.request.CTUMessage;
import ar.com.qualavan.lg.request.DTUMessage;
import ar.com.qualavan.lg.request.OIDMessage;
import ar.com.qualavan.lg.request.RCRMessage;
import ar.com.qualavan.lg.response.DTUMessageResponse;
import ar.com.qualavan.lg.response.OIDMessageResponse;
import ar.com.qualavan.lg.response.RCRMessageResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The serial frame: STX, command, length (low byte first), data, CRC-16 (high byte first), ETX
 * on the way out; STX, command, CAR (high byte first), length (low byte first), data, CRC, ETX on
 * the way back. Below 0x80 the data travels 3DES-encrypted and the CRC covers the plain data.
 * The expected bytes were computed apart from this code (CRC-16/CCITT-FALSE, openssl des-ede-cbc).
 */
class LGFrameTest {

    @BeforeEach
    void keys() {
        // Fixed keys make the encrypted expected bytes below reproducible.
        Encrypter.setKeys(LGMessage.asHexArray("112233445566778899AABBCCDDEEFF00"), LGMessage.asHexArray("0102030405060708090A0B0C0D0E0F10"));
        // Derives the working keys, checked below, from the keys just set.
        Encrypter.recalculateKeys();
    }

    /** An answer frame as the device sends it. */
    static byte[] answer(int cmd, int car, String plainHex) {
        int[] plain = LGMessage.asHexArray(plainHex);
        List<Integer> data = new ArrayList<>();
        for (int d : plain) data.add(d);
        // Commands below 0x80 are encrypted; callers give their data in whole 8-byte blocks, the
        // 3DES block size.
        int[] wire = cmd < 0x80 ? Encrypter.encrypt(data) : plain;
        // The CRC covers command, CAR, length and the plain data, not STX, ETX or the encrypted
        // bytes.
        int[] crcData = new int[5 + plain.length];
        crcData[0] = cmd;
        crcData[1] = car >> 8;
        crcData[2] = car & 0xFF;
        // Length goes low byte first: 40 bytes give 28 00.
        crcData[3] = plain.length & 0xFF;
        crcData[4] = plain.length >> 8;
        System.arraycopy(plain, 0, crcData, 5, plain.length);
        int crc = CRC16.generate(crcData);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : new int[]{0x02, cmd, car >> 8, car & 0xFF, plain.length & 0xFF, plain.length >> 8}) out.write(b);
        for (int b : wire) out.write(b);
        for (int b : new int[]{crc >> 8, crc & 0xFF, 0x03}) out.write(b);
        return out.toByteArray();
    }

    @Test
    void requestFramesMatchTheProtocol() {
        // 0x29B1 is the standard check value of CRC-16/CCITT-FALSE for "123456789".
        assertEquals(0x29B1, CRC16.generate("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("04777FBB2359A88A641CB3DD6F8982DD", LGMessage.asHexString(Encrypter.getWklpKey()));
        assertEquals("102030405060708090A0B0C0D0E0F010", LGMessage.asHexString(Encrypter.getXiKey()));

        // pos 0x0102, card 0123456789ABCD, $3 as 300 cents, all low byte first; padded with 0xCA to 16
        DTUMessage dtu = new DTUMessage();
        dtu.setPosId(0x0102);
        dtu.setTarjetaId("0123456789ABCD");
        dtu.setImporteDebitar(3);
        // 02 is STX, 36 the command, 1000 the length 16 low byte first, then 16 encrypted bytes,
        // 640B the CRC and 03 ETX.
        assertEquals("023610007EAC6398A035B8A4264FBE919239EEBB640B03", LGMessage.asHexString(dtu.build()));
        // a resend builds the same frame again
        assertEquals("023610007EAC6398A035B8A4264FBE919239EEBB640B03", LGMessage.asHexString(dtu.build()));
        CTUMessage ctu = new CTUMessage();
        ctu.setImporteCarga(5);
        assertArrayEquals(ctu.build(), ctu.build());

        // commands from 0x80 travel in clear, without padding
        assertEquals("02830000AE9603", LGMessage.asHexString(new OIDMessage().build()));
    }

    @Test
    void answerFramesAreDecryptedCheckedAndDecoded() {
        // The LG id comes high byte first. Sequence 05000000 is 5 and counter 0700 is 7, then
        // 10000, 300 and 9700 cents, all low byte first.
        String dtuData = "0000000000000102" + "0123456789ABCD" + "05000000" + "0001" + "0002"
                + "0700" + "10270000" + "2C010000" + "E4250000" + "CACACA";
        DTUMessage dtu = new DTUMessage();
        DTUMessageResponse response = (DTUMessageResponse) dtu.buildResponse();
        response.parseResponse(answer(0x36, 0x9000, dtuData));
        assertTrue(response.isValid());
        assertTrue(response.isCarOk());
        ((LGMessageResponse) response).build();
        assertEquals(0x0102L, response.getLgId());
        assertEquals("0123456789ABCD", response.getTarjetaId());
        assertEquals("5", response.getNumeroSecuenciaTarjeta());
        assertEquals(7, response.getContadorTransaccionesMonedero());
        assertEquals(100.0, response.getSaldoMonedero());
        assertEquals(3.0, response.getImporteDebitado());
        assertEquals(97.0, response.getSaldoAnterior());

        OIDMessageResponse oid = (OIDMessageResponse) new OIDMessage().buildResponse();
        oid.parseResponse(answer(0x83, 0x9000, "00000000075BCD15" + "0102" + "0304" + "01" + "1122334455667788"));
        assertTrue(oid.isValid());
        ((LGMessageResponse) oid).build();
        assertEquals(123456789L, oid.getLgId());
        assertEquals("1122334455667788", oid.getSamId());

        // ids with the top bit set, and negative LG balances (two's complement, low byte first)
        oid.parseResponse(answer(0x83, 0x9000, "80000000075BCD15" + "0102" + "0304" + "01" + "1122334455667788"));
        ((LGMessageResponse) oid).build();
        // The id is read as 64 unsigned bits, so with the top bit set the long is negative.
        assertEquals(0x80000000075BCD15L, oid.getLgId());
        RCRMessageResponse rcr = (RCRMessageResponse) new RCRMessage().buildResponse();
        // 9CFFFFFF is -100 cents and 0CFEFFFF is -500 cents; the rest fills the data to 104 bytes.
        rcr.parseResponse(answer(0x29, 0x9000, "0500" + "9CFFFFFF" + "0CFEFFFF" + "00".repeat(88) + "CA".repeat(6)));
        assertTrue(rcr.isValid());
        ((LGMessageResponse) rcr).build();
        assertEquals(-1.0, rcr.getSaldoAnterior());
        assertEquals(-5.0, rcr.getSaldoActual());

        // an error CAR comes through on a valid frame without data
        LGMessageResponse refused = dtu.buildResponse();
        refused.parseResponse(answer(0x36, 0x9301, ""));
        assertTrue(refused.isValid());
        assertEquals(0x9301, refused.getCar());
    }

    @Test
    void badCrcOrAnotherCommandIsRejected() {
        DTUMessage dtu = new DTUMessage();
        byte[] frame = answer(0x36, 0x9000, "0000000000000102");
        // Flips the low CRC byte, the one before ETX.
        frame[frame.length - 2] ^= 0x01;
        LGMessageResponse badCrc = dtu.buildResponse();
        badCrc.parseResponse(frame);
        assertFalse(badCrc.isValid());
        // A frame that fails its CRC does not report its CAR as OK, though it carries 0x9000.
        assertFalse(badCrc.isCarOk());

        LGMessageResponse otherCommand = dtu.buildResponse();
        // A 0x38 answer to a 0x36 request is invalid even with a good CRC.
        otherCommand.parseResponse(answer(0x38, 0x9000, "0000000000000102"));
        assertFalse(otherCommand.isValid());
    }
}
