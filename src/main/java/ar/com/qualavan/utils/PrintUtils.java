/*
 * Draws a list of ticket lines as one printed page through the Java print API. printLines stores
 * the list in a static field, picks a print service, sets up a full-paper portrait page and hands
 * a fresh instance to the job inside a Book. The job then calls print, which walks the list, picks
 * a font and line spacing for each line with getFont, and moves the baseline down with
 * incrementOffset before drawing each row. Plain lines are aligned within a fixed width, or
 * wrapped when too wide. Lines with inline children are split into equal slices on one row.
 */
package ar.com.qualavan.utils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Prints ticket lines on the default print service,
 * or the first available one.
 * @see TicketLine
 */
public class PrintUtils implements Printable {

    /**
     * Subtracted from the imageable Y in print, so all drawing is shifted up by 160 units.
     */
    static double yOffset = 160;
    /**
     * Static because printLines stores the list here, while the job prints through a different,
     * freshly created instance that reads it back.
     */
    private static List<TicketLine> ticketLines;
    private int ticketXPos = 20;
    /**
     * Baseline of the current row; incrementOffset raises it before each row is drawn, so the
     * first row lands at 60 plus that row's spacing.
     */
    private int ticketYPos = 60;
    /**
     * Spacing for the next row, set as a side effect of every getFont call.
     */
    private int ticketYOffset = 7;
    /**
     * Converts 40 mm into pixels at the screen resolution; at 96 dpi this is 40 * 96 / 25.4 ≈
     * 151.18.
     */
    private final double MAX_LINE_WIDTH = 40 * Toolkit.getDefaultToolkit().getScreenResolution() / 25.4;

    /**
     * Throws only when setting the service or printing fails; if no print service is found, it
     * logs the problem and returns without printing.
     */
    public void printLines(List<TicketLine> ticketLines) throws PrinterException {
        PrintUtils.ticketLines = ticketLines;
        PrinterJob job = PrinterJob.getPrinterJob();

        DocFlavor docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

        PrintRequestAttributeSet patts = new HashPrintRequestAttributeSet();

        // Falls back to the first service that accepts printable, service-formatted documents,
        // with no extra request attributes.
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        if (printService == null) {
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, patts);
            if (printServices.length > 0) {
                printService = printServices[0];
            }
        }

        if (printService != null) {
            try {
                job.setPrintService(printService);
            } catch (PrinterException e) {
                Logger.getLogger(
                    this.getClass().getName()).log(
                        Level.SEVERE, 
                        String.format("PrintUtils.printLines1 (service %s): %s", printService.getName(), e.toString())
                    );
                    throw e;
            }

            PageFormat pageFormat = job.defaultPage();
            Paper paper = pageFormat.getPaper();
            // Makes the whole sheet printable, so the imageable origin used in print is (0, 0).
            paper.setImageableArea( 0, 0, paper.getWidth(), paper.getHeight());
            pageFormat.setPaper(paper);
            pageFormat.setOrientation(PageFormat.PORTRAIT);

            Book book = new Book();
            // The new instance starts with the initial cursor fields, so leftover positions from
            // this object are not carried into the job.
            book.append(new PrintUtils(), pageFormat);

            job.setPageable(book);

            try {
                job.print();
            } catch (PrinterException e) {
                Logger.getLogger(
                    this.getClass().getName()).log(
                        Level.SEVERE, 
                        String.format("PrintUtils.printLines2 (service %s): %s", printService.getName(), e.toString())
                    );
                    throw e;
            }
        }else{
            Logger.getLogger(
                    this.getClass().getName()).log(
                        Level.SEVERE, 
                        "PrintUtils.printLines: print service not found."
                    );
        }
    }

    /**
     * Returns the font for the line's style and, as a side effect, sets ticketYOffset to that
     * style's row spacing. A null or unknown style gives a 5-point plain font with spacing 6.
     */
    private Font getFont(TicketLine ticketLine) {
        Font font;
        String singleFont = "Droid Sans Mono";
        String doubleFont = "Antonio Regular";
        if (ticketLine.getStyle() == null) {
            font = new Font(singleFont, Font.PLAIN, 5);
            ticketYOffset = 6;
        } else {
            switch (ticketLine.getStyle()) {
                case TicketLine.CAD22:
                    font = new Font(doubleFont, Font.BOLD, 10);
                    ticketYOffset = 11;
                    break;
                case TicketLine.CAS22:
                    font = new Font(singleFont, Font.PLAIN, 9);
                    ticketYOffset = 10;
                    break;
                case TicketLine.CAD32:
                    font = new Font(doubleFont, Font.PLAIN, 8);
                    ticketYOffset = 9;
                    break;
                case TicketLine.CAS32:
                    font = new Font(singleFont, Font.PLAIN, 8);
                    ticketYOffset = 9;
                    break;
                case TicketLine.CAD42:
                    font = new Font(doubleFont, Font.PLAIN, 5);
                    ticketYOffset = 6;
                    break;
                case TicketLine.CAS42:
                    font = new Font(singleFont, Font.PLAIN, 5);
                    ticketYOffset = 6;
                    break;
                default:
                    font = new Font(singleFont, Font.PLAIN, 5);
                    ticketYOffset = 6;
                    break;
            }
        }

        return font;
    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {

        Graphics2D g2 = (Graphics2D) g;

        // With the imageable area at (0, 0), this translation is (0, -160).
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY()-yOffset);
        // Only page 0 is drawn, so every ticket line goes on a single page.
        if (pageIndex == 0) {
            for (TicketLine ticketLine : ticketLines) {
                String str;
                int xOffset = 0;

                if (ticketLine.getLines().isEmpty()) {
                    Font font = getFont(ticketLine);                    
                    g2.setFont(font);
                    FontMetrics fontMetrics = g2.getFontMetrics();

                    str = ticketLine.getLine();
                    // A separator's text is repeated to fill a full row.
                    if (ticketLine.isSeparator()) {
                        str = StringUtils.repeat(ticketLine.getLine(), 47); // !!! Magic number
                    }

                    // Left alignment, or any other value, keeps xOffset at 0. With a width of
                    // 151.18 and a 51-pixel string, right alignment gives an xOffset of 100 and
                    // centering gives 50.
                    switch (ticketLine.getAlignment()) {
                        case TicketLine.ALIGN_RIGHT:
                            xOffset = (int) MAX_LINE_WIDTH - fontMetrics.stringWidth(str);
                            break;
                        case TicketLine.ALIGN_CENTER:
                            xOffset = ((int) MAX_LINE_WIDTH - fontMetrics.stringWidth(str)) / 2;
                            break;
                    }

                    // Break string to next line if is too long
                    if (MAX_LINE_WIDTH - fontMetrics.stringWidth(str) < 0) {
                        // Each wrapped piece is at most MAX_LINE_WIDTH wide and is drawn at
                        // ticketXPos, so xOffset is not applied to wrapped text.
                        AttributedString attributedString = new AttributedString(str);

                        attributedString.addAttribute(TextAttribute.FONT, font);

                        AttributedCharacterIterator strIterator = attributedString.getIterator();

                        LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(strIterator, g2.getFontRenderContext());

                        // This advances once before each wrapped line, as for a single line.
                        while (lineBreakMeasurer.getPosition() < strIterator.getEndIndex()) {
                            TextLayout textLayout = lineBreakMeasurer.nextLayout((int) MAX_LINE_WIDTH);

                            incrementOffset();

                            textLayout.draw(g2, ticketXPos, ticketYPos);

                        }
                    } else {
                        // The baseline moves down before drawing, so the row's spacing sits above
                        // its text.
                        incrementOffset();
                        g2.drawString(str, ticketXPos + xOffset, ticketYPos);
                    }
                } else { // Ticket line is an inline element
                    // The cast binds to MAX_LINE_WIDTH before the division, so the slice width is
                    // an integer quotient: with a width of 151.18 and 3 items, each slice is 151 /
                    // 3 = 50.
                    int inlineMaxLineWidth = (int) this.MAX_LINE_WIDTH / ticketLine.getLines().size();
                    int inlineXOffset = this.ticketXPos;
                    int leftAlignOffset = 0;

                    // The row steps down by the spacing of its largest font.
                    int inlineYOffset = 0;
                    for (TicketLine inline : ticketLine.getLines()) {
                        getFont(inline);
                        inlineYOffset = Math.max(inlineYOffset, ticketYOffset);
                    }
                    // The first loop calls getFont only for its spacing side effect; this restores
                    // the largest spacing, because that loop left ticketYOffset at the last item's
                    // value.
                    ticketYOffset = inlineYOffset;
                    incrementOffset();
                    for (TicketLine inline : ticketLine.getLines()) {
                        Font font = getFont(inline);
                        g2.setFont(font);
                        FontMetrics fontMetrics = g2.getFontMetrics();

                        str = inline.getLine();

                        // Example with 50-wide slices: a left item 20 wide is drawn at 20, which
                        // leaves the cursor at 40 with 30 pending. A right item 10 wide then moves
                        // the cursor to 70, draws at 110 and ends at 120, the end of its slice.
                        switch (inline.getAlignment()) {
                            case TicketLine.ALIGN_RIGHT:
                                xOffset = (inlineMaxLineWidth - fontMetrics.stringWidth(str));
                                inlineXOffset += leftAlignOffset;
                                leftAlignOffset = 0;
                                break;
                            case TicketLine.ALIGN_CENTER:
                                xOffset = (inlineMaxLineWidth - fontMetrics.stringWidth(str)) / 2;
                                inlineXOffset += leftAlignOffset;
                                leftAlignOffset = 0;
                                break;
                            default: {
                                // A left item starts where its slice starts; the space it leaves
                                // is added before the next item.
                                xOffset = 0;
                                inlineXOffset += leftAlignOffset;
                                leftAlignOffset = inlineMaxLineWidth - fontMetrics.stringWidth(str);
                            }
                            break;
                        }

                        // xOffset is still set from this item's case here, because every branch of
                        // the switch assigns it.
                        inlineXOffset += xOffset;
                        g2.drawString(str, inlineXOffset, ticketYPos);

                        // The cursor now sits at the end of the drawn text, not at the end of the
                        // slice; the remaining gap is covered either by a pending left offset or
                        // by the next item's xOffset.
                        inlineXOffset += fontMetrics.stringWidth(str);
                    }
                }
            }
            // Returning PAGE_EXISTS only for index 0 tells the job that the document has exactly
            // one page.
            return PAGE_EXISTS;
        } else {
            return NO_SUCH_PAGE;
        }

    }

    /**
     * Shared by plain, wrapped and inline rows, so every row advances the baseline by the spacing
     * that getFont last set.
     */
    private void incrementOffset() {
        this.ticketYPos += this.ticketYOffset;
    }
}
