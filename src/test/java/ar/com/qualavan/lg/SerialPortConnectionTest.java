/*
 * Runs SerialPortConnection against a socat pseudo-terminal pair: the program opens one end as its
 * serial port and the test reads and writes the other end, playing the device. exchange sends an
 * OID request, checks its bytes, can write the device's ACK and answer before any read starts,
 * then runs getResponse on a daemon thread and returns a future for it. valid waits on that future
 * and checks the ACK the program sends back. The link and the connection are opened once and
 * shared by all tests, so each test must consume what the program writes before the next exchange
 * begins.
 */
package ar.com.qualavan.lg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ar.com.qualavan.lg.request.IWKMessage;
import ar.com.qualavan.lg.request.OIDMessage;
import ar.com.qualavan.lg.response.OIDMessageResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * One exchange at a time over the serial link, against a device that the test plays on the far
 * end of a socat pseudo-terminal pair: the ACK, the answer frame and the program's ACK, NAK on a
 * bad frame, a key resync with IWK and the resent message, and a device that stays silent.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SerialPortConnectionTest {
    /**
     * Absolute, so that the links socat creates and the paths the program opens point to the same
     * files.
     */
    private static final Path DIR = Paths.get("target", "lg").toAbsolutePath();
    private static final Path PORT = DIR.resolve("conntest-lg");
    private static final Path DEVICE = DIR.resolve("conntest-dev");
    /**
     * Built once; OID is a command from 0x80 and is sent in clear, so every send matches these
     * bytes.
     */
    private static final byte[] OID_REQUEST = new OIDMessage().build();
    private static final byte[] IWK_REQUEST = new IWKMessage().build();
    /**
     * The same answer data as in LGFrameTest, with an id whose top bit is set.
     */
    private static final String OID_DATA = "80000000075BCD15" + "0102" + "0304" + "01" + "1122334455667788";

    private static Process socat;
    private static SerialPortConnection connection;
    private static DataInputStream fromProgram;
    private static OutputStream toProgram;

    @BeforeAll
    static void link() throws Exception {
        Files.createDirectories(DIR);
        // Removes an old link, so the wait below only succeeds once socat has created a new one.
        Files.deleteIfExists(DEVICE);
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + DEVICE).inheritIO().start();
        // Waits up to about 10 seconds (100 tries of 100 ms) for socat to create the device link.
        for (int i = 0; i < 100 && !Files.exists(DEVICE); i++) {
            Thread.sleep(100);
        }
        // The device end is opened before the program connects, so the first bytes the program
        // writes are already being read.
        toProgram = new FileOutputStream(DEVICE.toFile());
        fromProgram = new DataInputStream(new FileInputStream(DEVICE.toFile()));
        // RXTX takes the names in this property as ports it may open, which makes the pty link
        // usable as a port.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT.toString());
        connection = new SerialPortConnection();
        connection.connect(PORT.toString());
    }

    @AfterAll
    static void unlink() {
        connection.disconnect();
        socat.destroy();
    }

    private static void expect(byte[] bytes) throws Exception {
        byte[] received = new byte[bytes.length];
        // readFully blocks until every expected byte has arrived; the class-wide Timeout bounds a
        // read that hangs.
        fromProgram.readFully(received);
        assertArrayEquals(bytes, received);
    }

    private static void expect(String hex) throws Exception {
        expect(HexFormat.of().parseHex(hex));
    }

    private static void answer(byte[]... parts) throws Exception {
        for (byte[] part : parts) {
            toProgram.write(part);
        }
        toProgram.flush();
    }

    /** Sends OID; an answer given here is on the line before the program starts reading. */
    private static CompletableFuture<LGMessageResponse> exchange(byte[]... early) throws Exception {
        connection.send(new OIDMessage());
        expect(OID_REQUEST);
        if (early.length > 0) {
            answer(early);
            // The pause lets the early bytes reach the program's end before reading starts, so the
            // ACK and the frame can arrive in a single read.
            Thread.sleep(300);
        }
        CompletableFuture<LGMessageResponse> response = new CompletableFuture<>();
        Thread reader = new Thread(() -> {
            try {
                // getResponse blocks, so it runs apart from the test thread, which must stay free
                // to play the device; as a daemon thread it cannot keep the JVM alive if it hangs.
                response.complete(connection.getResponse());
            } catch (Throwable e) {
                response.completeExceptionally(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        return response;
    }

    private static OIDMessageResponse valid(CompletableFuture<LGMessageResponse> response) throws Exception {
        LGMessageResponse got = response.get(30, TimeUnit.SECONDS);
        assertTrue(got.isValid());
        // 06 is the ACK the program writes after accepting a frame.
        expect("06");
        return (OIDMessageResponse) got;
    }

    @Test
    void anAnswerSharingTheAckReadOrLongerThanTheFirstBufferIsRead() throws Exception {
        CompletableFuture<LGMessageResponse> response = exchange(new byte[]{0x06}, LGFrameTest.answer(0x83, 0x9000, OID_DATA));
        assertEquals(0x80000000075BCD15L, valid(response).getLgId());

        response = exchange();
        // 400 zero bytes make the answer longer than the first read buffer, so the frame must be
        // put together across more than one read.
        answer(new byte[]{0x06}, LGFrameTest.answer(0x83, 0x9000, OID_DATA + "00".repeat(400)));
        assertEquals("1122334455667788", valid(response).getSamId());
    }

    @Test
    void badFramesAreRefusedThenTheKeysResyncAndTheMessageIsResent() throws Exception {
        CompletableFuture<LGMessageResponse> response = exchange();
        byte[] bad = LGFrameTest.answer(0x83, 0x9000, OID_DATA);
        // Flipping the low CRC bit makes the frame fail the check.
        bad[bad.length - 2] ^= 0x01;
        // Each of the three bad frames gets NAK (15); after the third the program sends IWK to
        // resync the keys.
        for (int i = 0; i < 3; i++) {
            answer(new byte[]{0x06}, bad);
            expect("15");
        }
        expect(IWK_REQUEST);
        // 0x84 is sent in clear and carries 32 bytes of key data; the program ACKs it and then
        // resends OID.
        answer(new byte[]{0x06}, LGFrameTest.answer(0x84, 0x9000, "11".repeat(16) + "22".repeat(16)));
        expect("06");
        expect(OID_REQUEST);
        answer(new byte[]{0x06}, LGFrameTest.answer(0x83, 0x9000, OID_DATA));
        assertEquals("1122334455667788", valid(response).getSamId());
    }

    @Test
    void aSilentDeviceEndsTheWaitAndTheNextMessageCanBeSent() throws Exception {
        CompletableFuture<LGMessageResponse> response = exchange();
        // Receiving neither an ACK nor an answer, the program sends IWK; this is not answered
        // either, and the wait ends with an invalid OIDMessageResponse.
        expect(IWK_REQUEST);
        LGMessageResponse got = response.get(30, TimeUnit.SECONDS);
        assertFalse(got.isValid());
        assertTrue(got instanceof OIDMessageResponse);

        // The next exchange succeeds, so the timeout did not leave the connection stuck.
        response = exchange();
        answer(new byte[]{0x06}, LGFrameTest.answer(0x83, 0x9000, OID_DATA));
        assertEquals("1122334455667788", valid(response).getSamId());
    }
}
