/*
 * Models one printed row: either a single text with style, alignment and a separator flag, or a
 * container whose child TicketLines render side by side as columns. Rendering happens in toString.
 * A single row is centred or padded left or right to 42 characters; a container divides that width
 * evenly among its columns and then squeezes the joined row back toward 42. Style codes are stored
 * and exposed but are not read during formatting.
 */
package ar.com.qualavan.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TicketLine {

	public static final String CAD22         = "22cAd";
	public static final String CAS22         = "22cAs";
	public static final String CAD32         = "32cAd";
	public static final String CAS32         = "32cAs";
	public static final String CAD42         = "42cAd";
	public static final String CAS42         = "42cAs";
	
	public static final String ALIGN_RIGHT   = "align-right";
	public static final String ALIGN_LEFT    = "align-left";
	public static final String ALIGN_CENTER  = "align-center";
	
	public static final String SEPARATOR_CHAR = "-";
	
	public static final int MAX_LENGTH = 42;
	
	private String line;

	private List<TicketLine> lines;
	
	private String style;
	
	private String alignment;
	
	private boolean separator = false;
	
	public TicketLine() {
		lines = new ArrayList<TicketLine>();
	}
	
	public TicketLine(String line, String style) {
		this.line = line;
		this.style = style;
		this.alignment = ALIGN_CENTER;
		lines = new ArrayList<TicketLine>();
	}
	
	public TicketLine(String line) {
		this.line = line;
		this.style = CAS32;
		this.alignment = ALIGN_CENTER;
		lines = new ArrayList<TicketLine>();
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public void addColumn(TicketLine line) {
		this.lines.add(line);
	}
	
	public List<TicketLine> getLines() {
		return lines;
	}

	public void setLines(List<TicketLine> lines) {
		this.lines = lines;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}
	
	public boolean isSeparator() {
		return separator;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}

	/**
	 * Renders the given line, not this one, to maxLength characters. The text is cut into
	 * 42-character pieces, each padded by its alignment, and the pieces are joined with newlines,
	 * so 50 characters give two rows.
	 */
	public String formatLine(TicketLine line, int maxLength) {
		
		if (line.isSeparator()) {
			// Separators fill the width they are given.
			return StringUtils.repeat(line.getLine(), maxLength);
		}
		
		String strLine = "";
		
		String[] chunks = line.getLine().split( "(?<=\\G.{42})" );
		switch (line.getAlignment()) {
		case ALIGN_RIGHT:
			for (String chunk : chunks) {
				strLine += StringUtils.leftPad(chunk, maxLength) + "\n";
			}
			break;
		case ALIGN_LEFT:
			for (String chunk : chunks) {
				strLine += StringUtils.rightPad(chunk, maxLength) + "\n";
			}
		break;
		default:
			for (String chunk : chunks) {
				strLine += StringUtils.center(chunk, maxLength) + "\n";
			}
			break;			
		}
		return strLine.substring(0, strLine.length() - 1);
	}
	
	public String format() {
		return formatLine(this, MAX_LENGTH);		
	}
	
	@Override
	public String toString() {
		
		String str = "";
		
		if (getLines().isEmpty()) {
			str = format();
		} else {
			
			// Integer division: two columns get 21 characters each, three get 14, and four get 10,
			// leaving two unused.
			int columnMaxLength = MAX_LENGTH / this.getLines().size();
			
			// Columns are padded but never cut, so a 16-character label in a 14-wide column stays
			// 16 and can push the joined row past 42.
			for (TicketLine inline : this.getLines()) {
				str += formatLine(inline, columnMaxLength);
			}

			if (str.length() > MAX_LENGTH) {
				// Shrinks the joined row by turning double spaces into single ones from the left,
				// while there are any; a row without them stays longer.
				while (str.length() - MAX_LENGTH > 0 && str.contains("  ")) {
					str = str.replaceFirst("  ", " ");
				}
			}
			
		}
		
		return str;
	}
	
}
