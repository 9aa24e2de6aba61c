package ar.com.qualavan.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A ticket handed to printLines is drawn, one row per line, by the Printable that the print
 * service renders (where no print service exists, printLines only says so in the log).
 */
class PrintUtilsTest {

    @Test
    void printLinesDrawsEachTicketLineOnOnePage() throws Exception {
        TicketLine columns = new TicketLine();
        columns.addColumn(new TicketLine("Importe", TicketLine.CAS32));
        columns.addColumn(new TicketLine("$ 100,00", TicketLine.CAS32));
        new PrintUtils().printLines(List.of(new TicketLine("CARGA SUBE", TicketLine.CAD22),
                new TicketLine("Tarjeta XXXX XXXX XXXX 345X"), columns));

        BufferedImage page = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 600);
        g.setColor(Color.BLACK);
        // Down by the offset the ticket is moved up by, so every line lands on the image.
        g.translate(0, PrintUtils.yOffset);
        PageFormat format = new PageFormat();
        assertEquals(Printable.PAGE_EXISTS, new PrintUtils().print(g, format, 0));
        assertEquals(Printable.NO_SUCH_PAGE, new PrintUtils().print(g, format, 1));

        int inkedRows = 0;
        boolean inked = false;
        for (int y = 0; y < page.getHeight(); y++) {
            boolean rowInked = false;
            for (int x = 0; x < page.getWidth() && !rowInked; x++) {
                rowInked = page.getRGB(x, y) != Color.WHITE.getRGB();
            }
            if (rowInked && !inked) {
                inkedRows++;
            }
            inked = rowInked;
        }
        assertEquals(3, inkedRows);
        assertTrue(page.getRGB(0, 0) == Color.WHITE.getRGB());
    }
}
