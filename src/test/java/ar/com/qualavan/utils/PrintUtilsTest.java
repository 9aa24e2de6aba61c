package ar.com.qualavan.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A ticket handed to printLines is drawn, one row per line, by the Printable that the print
 * service renders (where no print service exists, printLines only says so in the log).
 */
class PrintUtilsTest {

    private static BufferedImage render(PrintUtils printable, int pageIndex) {
        BufferedImage page = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 600);
        g.setColor(Color.BLACK);
        // Down by the offset the ticket is moved up by, so every line lands on the image.
        g.translate(0, PrintUtils.yOffset);
        // Page 0 must exist and page 1 must not, so the whole ticket fits on one page.
        assertEquals(pageIndex == 0 ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE, printable.print(g, new PageFormat(), pageIndex));
        return page;
    }

    /** The runs of true values, each as its first index and the index past it. */
    private static List<int[]> runs(boolean[] inked) {
        List<int[]> runs = new ArrayList<>();
        for (int i = 0; i < inked.length; i++) {
            // A run opens at a true value with no true value just before it. For example,
            // {F,T,T,F,T} gives [1,3] and [4,5].
            if (inked[i] && (i == 0 || !inked[i - 1])) {
                runs.add(new int[]{i, i + 1});
            } else if (inked[i]) {
                runs.get(runs.size() - 1)[1] = i + 1;
            }
        }
        return runs;
    }

    /** Which rows (or, between top and bottom, which columns) of the page carry ink. */
    private static boolean[] inked(BufferedImage page, boolean rows, int top, int bottom) {
        boolean[] inked = new boolean[rows ? page.getHeight() : page.getWidth()];
        // For columns, only rows top to bottom are scanned, so a single ticket row is examined.
        // Top and bottom are ignored when counting rows.
        for (int y = rows ? 0 : top; y < (rows ? page.getHeight() : bottom); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                inked[rows ? y : x] |= page.getRGB(x, y) != Color.WHITE.getRGB();
            }
        }
        return inked;
    }

    @Test
    void printLinesDrawsEachTicketLineOnOnePage() throws Exception {
        TicketLine columns = new TicketLine();
        columns.addColumn(new TicketLine("Importe", TicketLine.CAS32));
        columns.addColumn(new TicketLine("$ 100,00", TicketLine.CAS32));
        // a row in a large font after a small line, and a left column after a right one
        TicketLine large = new TicketLine();
        large.addColumn(new TicketLine("TOTAL", TicketLine.CAD22));
        large.addColumn(new TicketLine("100", TicketLine.CAD22));
        TicketLine rightThenLeft = new TicketLine();
        rightThenLeft.addColumn(new TicketLine("8", TicketLine.CAS32));
        rightThenLeft.getLines().get(0).setAlignment(TicketLine.ALIGN_RIGHT);
        rightThenLeft.addColumn(new TicketLine("8", TicketLine.CAS32));
        rightThenLeft.getLines().get(1).setAlignment(TicketLine.ALIGN_LEFT);
        new PrintUtils().printLines(List.of(new TicketLine("CARGA SUBE", TicketLine.CAD22),
                new TicketLine("HORA 14 07", TicketLine.CAS42), large,
                new TicketLine("Tarjeta XXXX XXXX XXXX 345X"), columns, rightThenLeft));

        // A fresh instance is expected to draw the lines handed to the earlier one.
        BufferedImage page = render(new PrintUtils(), 0);
        render(new PrintUtils(), 1);

        List<int[]> rows = runs(inked(page, true, 0, 0));
        // Six ticket lines give six bands of ink. Each line is one band with blank rows between,
        // and two-column rows are not split.
        assertEquals(6, rows.size());
        assertTrue(page.getRGB(0, 0) == Color.WHITE.getRGB());
        // the two 8s meet in the middle: the left one starts where its half starts
        List<int[]> eights = runs(inked(page, false, rows.get(5)[0], rows.get(5)[1]));
        assertEquals(2, eights.size());
        // The gap from the end of the right-aligned 8 to the start of the left-aligned one must
        // stay under 4 pixels.
        assertTrue(eights.get(1)[0] - eights.get(0)[1] < 4, eights.get(0)[1] + " " + eights.get(1)[0]);
    }
}
