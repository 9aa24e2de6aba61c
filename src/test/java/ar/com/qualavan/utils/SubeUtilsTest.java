/*
 * Checks SubeUtils.generarTicket and TicketLine.toString against exact text. Settings load once,
 * then the POS id and merchant are set because the tickets print them. Ticket lines are reduced to
 * words with single spaces before comparison, and the top-up test decodes the claim number back
 * into its parts.
 */
package ar.com.qualavan.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ar.com.qualavan.api.responses.MerchantInfoApiResponse;
import ar.com.qualavan.lg.LGProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SUBE tickets (claim number with its check character, card masking, reprint header) and the
 * way TicketLine lays out text and columns in 42 characters.
 */
class SubeUtilsTest {

    private static final String BASE34 = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String SEPARATOR = "-".repeat(42);
    /**
     * A fixed instant, so the date and time line and the time and day parts of the claim number
     * are known in advance.
     */
    private static final Date FECHA = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 33).getTime();

    @BeforeAll
    static void settings() throws Exception {
        // Load first, then override. POS 12 shows as TERMINAL : 00012, merchant id 7 as the 0007
        // ticket prefix, and the merchant's name as the third line.
        LGProperties.load();
        LGProperties.setPosId(12);
        MerchantInfoApiResponse merchant = new MerchantInfoApiResponse("token");
        merchant.setId(7L);
        merchant.setName("Kiosco Prueba");
        LGProperties.setMerchantInfo(merchant);
    }

    /** Each line as printed, with the column padding collapsed. */
    private static List<String> text(List<TicketLine> lines) {
        // Trimming drops the centering padding and the regex folds column gaps to one space.
        return lines.stream().map(l -> l.toString().trim().replaceAll(" +", " ")).collect(Collectors.toList());
    }

    private static Map<String, Object> params(String operacion, int codigo) {
        Map<String, Object> params = new HashMap<>();
        params.put("operacion", operacion);
        params.put("codigoOperacion", codigo);
        params.put("fecha", FECHA);
        params.put("numeroSecuenciaTarjeta", "123456");
        params.put("saldo", 160.75);
        return params;
    }

    @Test
    void topUpTicketCarriesMaskedCardAndAClaimNumberWithItsCheckCharacter() {
        // A previous balance of 10.00 plus 150.75 equals the shared saldo of 160.75, printed as
        // SALDO FINAL.
        Map<String, Object> params = params("Carga", SubeUtils.OP_CARGA);
        params.put("saldoAnterior", 10.0);
        params.put("monto", 150.75);
        List<String> text = text(SubeUtils.generarTicket(params, false));

        // Index 7 follows the seven header lines. Its eight digits vary, so the full list reuses
        // the line read here.
        String ticket = text.get(7);
        assertTrue(ticket.matches("TICKET : 0007-\\d{8}"), ticket);
        String claim = text.get(15);
        assertTrue(claim.matches("([0-9A-HJ-NP-Z]{4}-){4}[0-9A-HJ-NP-Z]"), claim);
        assertEquals(List.of("SUBE", "CardLine SRL", "Kiosco Prueba", "CARGA", SEPARATOR,
                "FECHA : 05/03/24 HORA : 14:07:33", "TERMINAL : 00012", ticket,
                "SALDO ANTERIOR : $ 10,00", "IMPORTE : $ 150,75", "SALDO FINAL : $ 160,75",
                "TARJETA : XXXX XXXX XXXX 345X", SEPARATOR,
                "ANTE CUALQUIER RECLAMO INDIQUE", "EL SIGUIENTE NUMERO :", claim,
                "TICKET NO VALIDO COMO COMPROBANTE FISCAL", SEPARATOR, "GRACIAS POR SU COMPRA!", SEPARATOR), text);

        // 16 base-34 digits of: hour+minute, day number from 2003-01-01 (7735), pos, whole pesos,
        // the ticket's last three digits; the check character is 33 minus the digit sum mod 34
        long value = 0;
        int sum = 0;
        // The first 19 characters are four dash-joined groups, which leave 16 digits once the
        // dashes are removed. They are folded most significant first: "A1" gives 10*34+1 = 341.
        for (char c : claim.substring(0, 19).replace("-", "").toCharArray()) {
            value = value * 34 + BASE34.indexOf(c);
            sum += BASE34.indexOf(c);
        }
        // The expected digits are 1407, 7735, 00012, 150 (150.75 truncated) and three ticket
        // digits, 19 in all, which fit a long.
        assertEquals(Long.parseLong("1407" + "7735" + "00012" + "150" + ticket.substring(ticket.length() - 3)), value);
        // 33 - sum%34 stays between 0 and 33. A digit sum of 100 leaves 32 and picks index 1, the
        // symbol '1'.
        assertEquals(BASE34.charAt(33 - sum % 34), claim.charAt(20));

        // a top-up of 1000 or more after 10:00 still gets its claim number
        params.put("monto", 1500.0);
        assertTrue(text(SubeUtils.generarTicket(params, false)).get(15).matches("([0-9A-HJ-NP-Z]{4}-){4}[0-9A-HJ-NP-Z]"));
    }

    @Test
    void reprintedBalanceTicketHasTheHeaderAndNoClaimNumber() {
        List<String> text = text(SubeUtils.generarTicket(params("Consulta", SubeUtils.OP_CONSULTA), true));
        // A reprint puts REIMPRESION and a separator above the usual header.
        assertEquals(List.of("REIMPRESION", SEPARATOR, "SUBE"), text.subList(0, 3));
        assertTrue(text.contains("SALDO ACTUAL : $ 160,75"));
        assertFalse(text.contains("ANTE CUALQUIER RECLAMO INDIQUE"));
    }

    @Test
    void ticketLinesFitFortyTwoCharacters() {
        // SUBE leaves 38 of the 42 places as spaces, 19 on each side.
        assertEquals(" ".repeat(19) + "SUBE" + " ".repeat(19), new TicketLine("SUBE").toString());
        // 50 characters wrap after 42, and the 8 left over are centered with 17 spaces on each
        // side.
        assertEquals("A".repeat(42) + "\n" + " ".repeat(17) + "A".repeat(8) + " ".repeat(17), new TicketLine("A".repeat(50)).toString());

        TicketLine two = new TicketLine();
        TicketLine left = new TicketLine("FECHA : 05/03/24");
        left.setAlignment(TicketLine.ALIGN_LEFT);
        TicketLine right = new TicketLine("HORA : 14:07:33");
        right.setAlignment(TicketLine.ALIGN_RIGHT);
        two.addColumn(left);
        two.addColumn(right);
        // 16 + 15 characters leave 11 spaces between the flush-left and flush-right columns.
        assertEquals("FECHA : 05/03/24" + " ".repeat(11) + "HORA : 14:07:33", two.toString());

        // three columns of 14; a label wider than its column pushes the row, which gives back spaces
        TicketLine three = new TicketLine();
        left = new TicketLine("SALDO ANTERIOR :");
        left.setAlignment(TicketLine.ALIGN_LEFT);
        three.addColumn(left);
        for (String s : new String[]{"$", "10,00"}) {
            right = new TicketLine(s);
            right.setAlignment(TicketLine.ALIGN_RIGHT);
            three.addColumn(right);
        }
        // Columns are 14 wide. The 16-character label overruns by 2, so the 13 spaces before "$"
        // shrink to 11, while "10,00" keeps its 9, bringing the row back to 42.
        assertEquals("SALDO ANTERIOR :" + " ".repeat(11) + "$" + " ".repeat(9) + "10,00", three.toString());

        TicketLine separator = new TicketLine(TicketLine.SEPARATOR_CHAR, TicketLine.CAS42);
        separator.setSeparator(true);
        assertEquals(SEPARATOR, separator.toString());

        // a separator column fills its share of the row; a row too long without double spaces to
        // give back stays as it is
        TicketLine separators = new TicketLine();
        separators.addColumn(separator);
        separators.addColumn(separator);
        // Each separator column fills 21 of the 42 places. The timeout fails the test if toString
        // does not return within five seconds.
        assertEquals(SEPARATOR, assertTimeoutPreemptively(Duration.ofSeconds(5), separators::toString));
        TicketLine tooLong = new TicketLine();
        tooLong.addColumn(new TicketLine("A".repeat(30)));
        tooLong.addColumn(new TicketLine("B".repeat(30)));
        // 30 + 30 = 60 characters have no spaces to give back, so the row comes out as built.
        assertEquals("A".repeat(30) + "B".repeat(30), assertTimeoutPreemptively(Duration.ofSeconds(5), tooLong::toString));
    }
}
