/*
 * Stand-in for the LG device (the SUBE card reader/writer), for trying the program where the real
 * device can't be had. It is not the device: it answers the program's serial protocol from a small
 * state of its own, read from a data file.
 *
 * Run in its own JVM (Encrypter keeps its keys in statics):
 *   java stubs.lg.DeviceStandIn <device-pty> <data-file> <card-file>
 * <device-pty> is the far end of a socat pseudo-terminal pair whose other end is the program's
 * port_name; <data-file> is for instance stubs/lg-data.properties; <card-file> is a plain file
 * whose content is the id of the card lying on the reader (empty or missing: no card). It is read
 * again at every card command.
 *
 * Frames as LGMessage.build, SerialPortConnection.getResponse and LGMessageResponse.parseResponse
 * define them. A request: STX, command, length (low first), data, CRC (high first), ETX; below
 * 0x80 the data is 3DES-encrypted and the CRC taken over the plain data. An answer: a lone ACK,
 * then a moment later STX, command, CAR (high first), length (low first), data (encrypted below
 * 0x80, padded to 8 with 0xCA), CRC over command, CAR, length and plain data, ETX. Keys are
 * recalculated after every answer; IWK hands out new ones.
 *
 * Blocks that come from the merchant API are taken as they are, except two amounts, each 4 bytes
 * in cents, low byte first, at the start of its block: the credit to load in RCR's datalg (the
 * API's sube/tsc answer) and the credit to apply in a CAPP cryptogram (the API's sube/news answer).
 */
package stubs.lg;

import ar.com.qualavan.lg.Encrypter;
import ar.com.qualavan.lg.LGMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class DeviceStandIn {

    static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;

    static final int OK = 0x9000, UNKNOWN_COMMAND = 0x9001, IDENTIFY = 0x9003, INITIALIZE = 0x9004, BAD_PARAMETER = 0x9005,
            NO_TURN = 0x900B, TURN_ALREADY_OPEN = 0x900D, NO_CARD = 0x9301, UNKNOWN_CARD = 0x9303,
            OTHER_CARD = 0x9304, NO_NEWS = 0x931C, TABLES = 0xF003, NEEDS_CREDIT = 0xF00A,
            BAD_AMOUNT = 0xF00C, SHORT_CREDIT = 0xF00E, NO_ROLLBACK = 0xF013;

    static class Card {
        String id;
        int sequence;
        long balance;
        int counter;
        int news;
    }

    static class Charge {
        String cardId;
        long amount;
        boolean reversed;
    }

    private final RandomAccessFile port;
    private final Path cardFile;
    private final Random random = new Random();

    private final long lgId;
    private final String samId;
    private final int issuer = 0x0001;
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private long credit;
    private final long creditThreshold;
    private int batch;

    private int posId;
    private boolean pinOk, identified, registered, iniDone, initialized, tablesLoaded;
    private boolean turnOpen, openingTurn, closingTurn;
    private int charges, rollbacks;
    private long chargesAmount, rollbacksAmount;
    private final List<Charge> turnCharges = new ArrayList<>();
    private final List<int[]> records = new ArrayList<>();

    private byte[] lastAnswer;

    public DeviceStandIn(String devicePath, String dataFile, String cardFile) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(in);
        }
        lgId = Long.parseLong(data.getProperty("lg_id"), 16);
        samId = data.getProperty("sam_id");
        credit = cents(data.getProperty("credit"));
        creditThreshold = cents(data.getProperty("credit_threshold"));
        batch = Integer.parseInt(data.getProperty("batch", "1"));
        for (String id : data.getProperty("cards").split(",")) {
            Card card = new Card();
            card.id = id.trim().toUpperCase();
            String key = "card." + card.id + ".";
            card.sequence = Integer.parseInt(data.getProperty(key + "sequence"));
            card.balance = cents(data.getProperty(key + "balance"));
            card.counter = Integer.parseInt(data.getProperty(key + "counter"));
            card.news = Integer.parseInt(data.getProperty(key + "news", "0"));
            cards.put(card.id, card);
        }
        this.cardFile = Paths.get(cardFile);
        this.port = new RandomAccessFile(devicePath, "rw");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Uso: DeviceStandIn <pty del dispositivo> <archivo de datos> <archivo de tarjeta>");
            System.exit(2);
        }
        new DeviceStandIn(args[0], args[1], args[2]).run();
    }

    static long cents(String amount) {
        return new BigDecimal(amount.trim()).movePointRight(2).longValueExact();
    }

    /** Reads frames forever; a lone NAK from the program asks for the last answer again. */
    void run() throws IOException, InterruptedException {
        System.out.println("LG stand-in: lgId " + String.format("%X", lgId) + ", " + cards.size() + " tarjetas");
        byte[] buffer = new byte[1024];
        byte[] pending = new byte[0];
        int len;
        while ((len = port.read(buffer)) >= 0) {
            pending = concat(pending, Arrays.copyOf(buffer, len));
            while (pending.length > 0) {
                int first = Byte.toUnsignedInt(pending[0]);
                if (first != STX) {
                    if (first == NAK && lastAnswer != null) {
                        send(lastAnswer);
                        Encrypter.recalculateKeys();
                    }
                    pending = Arrays.copyOfRange(pending, 1, pending.length);
                    continue;
                }
                if (pending.length < 4) {
                    break;
                }
                int size = Byte.toUnsignedInt(pending[2]) | (Byte.toUnsignedInt(pending[3]) << 8);
                if (pending.length < size + 7) {
                    break;
                }
                handle(Arrays.copyOfRange(pending, 0, size + 7));
                pending = Arrays.copyOfRange(pending, size + 7, pending.length);
            }
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    void handle(byte[] frame) throws IOException, InterruptedException {
        int cmd = Byte.toUnsignedInt(frame[1]);
        List<Integer> raw = new ArrayList<>();
        for (int i = 4; i < frame.length - 3; i++) {
            raw.add(Byte.toUnsignedInt(frame[i]));
        }
        int[] in = cmd < 0x80 && !raw.isEmpty() ? Encrypter.decrypt(raw) : toArray(raw);

        int[] crcData = new int[in.length + 3];
        crcData[0] = cmd;
        crcData[1] = Byte.toUnsignedInt(frame[2]);
        crcData[2] = Byte.toUnsignedInt(frame[3]);
        System.arraycopy(in, 0, crcData, 3, in.length);
        int crc = crc16(crcData);
        boolean crcOk = ((crc >> 8) & 0xFF) == Byte.toUnsignedInt(frame[frame.length - 3])
                && (crc & 0xFF) == Byte.toUnsignedInt(frame[frame.length - 2]);

        if (in.length >= 4 && cmd != 0x10) {
            posId = (int) le(in, 0, 4);
        }
        Answer answer = crcOk ? answer(cmd, in) : new Answer(BAD_PARAMETER);
        System.out.println(String.format("LG 0x%02X%s -> 0x%04X (%d bytes)", cmd, crcOk ? "" : " CRC inválido", answer.car, answer.data.size()));

        lastAnswer = frame(cmd, answer);
        send(lastAnswer);
        Encrypter.recalculateKeys();
        if (answer.wklp != null) {
            Encrypter.setKeys(answer.wklp, answer.xi);
            Encrypter.recalculateKeys();
        }
    }

    /** The ACK, then the answer frame a moment later. */
    void send(byte[] answerFrame) throws IOException, InterruptedException {
        port.write(ACK);
        Thread.sleep(200);
        port.write(answerFrame);
    }

    byte[] frame(int cmd, Answer answer) {
        List<Integer> data = new ArrayList<>(answer.data);
        if (cmd < 0x80) {
            while (data.size() % 8 != 0) {
                data.add(0xCA);
            }
        }
        int[] crcData = new int[data.size() + 5];
        crcData[0] = cmd;
        crcData[1] = (answer.car >> 8) & 0xFF;
        crcData[2] = answer.car & 0xFF;
        crcData[3] = data.size() & 0xFF;
        crcData[4] = (data.size() >> 8) & 0xFF;
        for (int i = 0; i < data.size(); i++) {
            crcData[i + 5] = data.get(i);
        }
        int crc = crc16(crcData);
        int[] body = cmd < 0x80 && !data.isEmpty() ? Encrypter.encrypt(data) : toArray(data);

        byte[] out = new byte[body.length + 9];
        int i = 0;
        out[i++] = STX;
        for (int k = 0; k < 5; k++) {
            out[i++] = (byte) crcData[k];
        }
        for (int d : body) {
            out[i++] = (byte) d;
        }
        out[i++] = (byte) (crc >> 8);
        out[i++] = (byte) crc;
        out[i] = ETX;
        return out;
    }

    static int[] toArray(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /** CRC-16, polynomial 0x1021 from 0xFFFF, as the project's CRC16. */
    static int crc16(int[] bytes) {
        int crc = 0xFFFF;
        for (int b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    static long le(int[] data, int from, int size) {
        long v = 0;
        for (int i = size - 1; i >= 0; i--) {
            v = (v << 8) | data[from + i];
        }
        return v;
    }

    static String hex(int[] data, int from, int size) {
        return LGMessage.asHexString(Arrays.copyOfRange(data, from, from + size));
    }

    static class Answer {
        final int car;
        final List<Integer> data = new ArrayList<>();
        int[] wklp, xi;

        Answer(int car) {
            this.car = car;
        }

        Answer le(long v, int size) {
            for (int i = 0; i < size; i++) {
                data.add((int) ((v >> (8 * i)) & 0xFF));
            }
            return this;
        }

        Answer be(long v, int size) {
            for (int i = size - 1; i >= 0; i--) {
                data.add((int) ((v >> (8 * i)) & 0xFF));
            }
            return this;
        }

        Answer hex(String h) {
            for (int d : LGMessage.asHexArray(h)) {
                data.add(d);
            }
            return this;
        }

        Answer bytes(int[] d) {
            for (int b : d) {
                data.add(b);
            }
            return this;
        }

        /** Zeros up to the given total size. */
        Answer upTo(int size) {
            while (data.size() < size) {
                data.add(0);
            }
            return this;
        }
    }

    Answer answer(int cmd, int[] in) {
        switch (cmd) {
            case 0x83: // OID: lgId, firmware, iloader, status, samId
                return new Answer(OK).be(lgId, 8).be(0x0100, 2).be(0x0100, 2).be(0, 1).hex(samId);
            case 0x84: { // IWK: WKLP and Xi
                Answer a = new Answer(OK);
                a.wklp = new int[16];
                a.xi = new int[16];
                for (int i = 0; i < 16; i++) {
                    a.wklp[i] = random.nextInt(256);
                    a.xi[i] = random.nextInt(256);
                }
                return a.bytes(a.wklp).bytes(a.xi);
            }
            case 0x10: // PIN
                pinOk = true;
                return new Answer(OK);
            case 0x20: // IDE: data SW (32), samId (8), SAM issuer (2)
                if (!pinOk) {
                    return new Answer(IDENTIFY);
                }
                identified = true;
                return new Answer(OK).be(lgId, 8).le(posId, 4).upTo(32).hex(samId).le(issuer, 2);
            case 0x21: // VID
                if (!identified) {
                    return new Answer(IDENTIFY);
                }
                registered = true;
                return new Answer(OK);
        }
        if (!registered) {
            return new Answer(IDENTIFY);
        }
        switch (cmd) {
            case 0x22: // INI: data SW (114)
                iniDone = true;
                return new Answer(OK).le(posId, 4).be(lgId, 8).hex(samId).upTo(114);
            case 0x23: // CINI
                if (!iniDone) {
                    return new Answer(INITIALIZE);
                }
                initialized = true;
                return new Answer(OK);
            case 0x30: // ETO: whether the turn is open, and its totals
                if (!turnOpen) {
                    return new Answer(NO_TURN);
                }
                return new Answer(OK).le(posId, 4).be(lgId, 8).bytes(totals());
        }
        if (!initialized) {
            return new Answer(INITIALIZE);
        }
        switch (cmd) {
            case 0x24: // VTD
                return new Answer(tablesLoaded ? OK : TABLES);
            case 0x25: // ATD: posId, sequence, length, table block
                tablesLoaded = true;
                return new Answer(OK);
            case 0x26: // ATO: data SW (164)
                if (turnOpen) {
                    return new Answer(TURN_ALREADY_OPEN);
                }
                openingTurn = true;
                return new Answer(OK).le(posId, 4).be(lgId, 8).hex(samId).le(batch, 4).le(credit, 4).upTo(164);
            case 0x27: // CATO
                if (!openingTurn) {
                    return new Answer(BAD_PARAMETER);
                }
                openingTurn = false;
                turnOpen = true;
                charges = rollbacks = 0;
                chargesAmount = rollbacksAmount = 0;
                turnCharges.clear();
                return new Answer(OK);
            case 0x2A: // CTO: data SW (128)
                if (!turnOpen) {
                    return new Answer(NO_TURN);
                }
                closingTurn = true;
                return new Answer(OK).le(posId, 4).be(lgId, 8).hex(samId).le(batch, 4).bytes(totals()).upTo(128);
            case 0x2B: { // RCTO: totals, 10 bytes, batch number
                if (!closingTurn) {
                    return new Answer(BAD_PARAMETER);
                }
                closingTurn = false;
                turnOpen = false;
                Answer a = new Answer(OK).bytes(totals()).upTo(56).le(batch, 1);
                batch++;
                return a;
            }
            case 0x2C: // CL: posId, lgId, three batch numbers
                return new Answer(OK).le(posId, 4).be(lgId, 8).le(batch, 4).le(0, 4).le(0, 4);
            case 0x2D: { // EDT: posId, batch, sequence from 1; EOF after the last record
                int sequence = (int) le(in, 8, 2);
                int batchAsked = (int) le(in, 4, 4);
                if (sequence < 1) {
                    return new Answer(BAD_PARAMETER);
                }
                if (sequence > records.size()) {
                    records.clear();
                    return new Answer(OK).le(batchAsked, 4).le(0, 2).le(1, 1).upTo(287);
                }
                return new Answer(OK).le(batchAsked, 4).le(records.size() - sequence, 2).le(0, 1).bytes(records.get(sequence - 1));
            }
            case 0x32: // CSLG: the LG's credit
                return new Answer(OK).le(credit, 4);
            case 0x28: // SCR: asks for credit below the threshold, with data SW (96)
                if (credit >= creditThreshold) {
                    return new Answer(OK);
                }
                return new Answer(NEEDS_CREDIT).le(posId, 4).be(lgId, 8).hex(samId).le(credit, 4).le(creditThreshold, 4).upTo(96);
            case 0x29: { // RCR: posId, datalg length, datalg whose first 4 bytes are the amount
                int size = (int) le(in, 4, 2);
                long amount = size >= 4 ? le(in, 6, 4) : 0;
                long before = credit;
                credit += amount;
                return new Answer(OK).le(issuer, 2).le(before, 4).le(credit, 4)
                        .le(posId, 4).be(lgId, 8).hex(samId).le(amount, 4).le(credit, 4).upTo(98);
            }
        }
        return cardCommand(cmd, in);
    }

    /** Commands about the card on the reader, which the card file names. */
    Answer cardCommand(int cmd, int[] in) {
        if (cmd != 0x38 && cmd != 0x33 && cmd != 0x40 && cmd != 0x34 && cmd != 0x35) {
            return new Answer(UNKNOWN_COMMAND);
        }
        String onReader = "";
        try {
            if (Files.exists(cardFile)) {
                onReader = new String(Files.readAllBytes(cardFile)).trim().toUpperCase();
            }
        } catch (IOException e) {
            System.out.println("No se pudo leer el archivo de tarjeta: " + e.getMessage());
        }
        if (onReader.isEmpty()) {
            return new Answer(NO_CARD);
        }
        Card card = cards.get(onReader);
        if (card == null) {
            return new Answer(UNKNOWN_CARD);
        }
        if (cmd != 0x38 && cmd != 0x33 && !hex(in, 4, 7).equals(card.id)) {
            return new Answer(OTHER_CARD);
        }
        switch (cmd) {
            case 0x38: // ET
                return cardData(card);
            case 0x33: // CSTU: card data, 3 bytes, 40 bytes for the news query, news flag
                return cardData(card).upTo(32).hex(card.id).le(card.sequence, 4).le(card.counter, 2).le(card.balance, 4)
                        .upTo(72).le(card.news > 0 ? 1 : 0, 1);
            case 0x40: { // CAPP: posId, card, cryptogram whose first 4 bytes are the amount
                if (card.news == 0) {
                    return new Answer(NO_NEWS);
                }
                card.news--;
                card.balance += le(in, 11, 4);
                card.counter++;
                return new Answer(OK).hex(card.id).le(card.balance, 4).le(card.counter, 2);
            }
            case 0x34: { // CTU: posId, card, amount
                if (!turnOpen) {
                    return new Answer(NO_TURN);
                }
                long amount = le(in, 11, 4);
                if (amount <= 0) {
                    return new Answer(BAD_AMOUNT);
                }
                if (amount > credit) {
                    return new Answer(SHORT_CREDIT);
                }
                long before = card.balance;
                card.balance += amount;
                credit -= amount;
                card.counter++;
                charges++;
                chargesAmount += amount;
                Charge charge = new Charge();
                charge.cardId = card.id;
                charge.amount = amount;
                turnCharges.add(charge);
                records.add(record(1, card, amount));
                return cardData(card).le(amount, 4).le(before, 4);
            }
            case 0x35: { // ACTU: posId, card, amount, wallet counter
                if (!turnOpen) {
                    return new Answer(NO_TURN);
                }
                long amount = le(in, 11, 4);
                Charge charge = null;
                for (Charge c : turnCharges) {
                    if (!c.reversed && c.cardId.equals(card.id) && c.amount == amount) {
                        charge = c;
                    }
                }
                if (charge == null || card.balance < amount) {
                    return new Answer(NO_ROLLBACK);
                }
                charge.reversed = true;
                long before = card.balance;
                card.balance -= amount;
                credit += amount;
                card.counter++;
                rollbacks++;
                rollbacksAmount += amount;
                records.add(record(2, card, amount));
                return cardData(card).le(amount, 4).le(before, 4);
            }
        }
        return new Answer(UNKNOWN_COMMAND);
    }

    /** lgId, card id, sequence number, issuer, wallet id, wallet counter, balance. */
    Answer cardData(Card card) {
        return new Answer(OK).be(lgId, 8).hex(card.id).le(card.sequence, 4).le(issuer, 2).le(1, 2)
                .le(card.counter, 2).le(card.balance, 4);
    }

    /** LG credit, then count and amount of charges, their rollbacks, sales, sale rollbacks,
     * charges not applied, migrations, migrations not applied (46 bytes). */
    int[] totals() {
        Answer a = new Answer(OK).le(credit, 4).le(charges, 2).le(chargesAmount, 4).le(rollbacks, 2).le(rollbacksAmount, 4);
        return toArray(a.upTo(46).data);
    }

    /** One exported transaction (280 bytes): type (1 charge, 2 rollback), card, sequence number,
     * amount, balance, wallet counter, date and time, lgId, posId, batch. */
    int[] record(int type, Card card, long amount) {
        LocalDateTime now = LocalDateTime.now();
        Answer a = new Answer(OK).le(type, 1).hex(card.id).le(card.sequence, 4).le(amount, 4).le(card.balance, 4)
                .le(card.counter, 2).le(now.getYear(), 2).le(now.getMonthValue(), 1).le(now.getDayOfMonth(), 1)
                .le(now.getHour(), 1).le(now.getMinute(), 1).le(now.getSecond(), 1)
                .be(lgId, 8).le(posId, 4).le(batch, 4);
        return toArray(a.upTo(280).data);
    }
}
