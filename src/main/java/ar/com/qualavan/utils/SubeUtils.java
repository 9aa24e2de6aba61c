/*
 * Builds the printable content of card-operation receipts and shift-close reports as lists of
 * TicketLine rows, plus two small numeric helpers. generarTicket reads operation values from a
 * params map and terminal settings from LGProperties. For a top-up (OP_CARGA), it also appends a
 * grouped base-34 reference built from the time, a day count from dateToJulian, the terminal id,
 * the amount and the tail of the printed ticket number. generarTicketCierre lays out closing
 * totals as two-column rows. Both return the rows unrendered, leaving text layout to TicketLine.
 */
package ar.com.qualavan.utils;

import ar.com.qualavan.lg.LGException;
import ar.com.qualavan.lg.LGProperties;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class SubeUtils {
	
    private static final String CHARSET_BASE34_SUBE = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    
    /**
     * Operation codes matched against the codigoOperacion entry: OP_CARGA adds the reference block
     * and OP_CONSULTA switches the balance label.
     */
    public static final int OP_CARGA = 1;
    public static final int OP_ANULACION = 2;
    public static final int OP_CONSULTA = 3;
    
	/**
	 * Joins fixed-width fields into a decimal string, reads it as a long, rewrites it in base 34
	 * padded to 16 characters and appends a check character. Example with type 0 at 14:30, day 10,
	 * terminal 7, amount 150 and ticket "0012-00000123": "0"+"1430"+"0010"+"00007"+"150"+"123"
	 * gives 01430001000007150123, parsed as 1430001000007150123.
	 */
	private static String generarNumeroGlobalTicketSube(Integer vTipoOperacion, Date fechaTicket, Long idPos, BigDecimal amount, String ticketRed) {
		
        String vHora = new SimpleDateFormat("HHmm").format(fechaTicket);
        // Day count from dateToJulian, zero-padded to at least four digits, so day 10 gives
        // "0010".
        String vFecha = String.format("%04d", dateToJulian(fechaTicket));
        String vIdPos = String.format("%05d", idPos);
        // intValue drops any fraction, so 150.75 becomes "150"; like the ticket number, only the
        // last three digits are kept, so 1500 gives "500".
        String vImporte = StringUtils.right(String.format("%03d",amount.intValue()), 3);
        // Keeps the last three characters, so "0012-00000123" gives "123".
        String vTicketRed = StringUtils.right(ticketRed, 3);
        String numeroMaestro = vTipoOperacion + vHora + vFecha + vIdPos + vImporte + vTicketRed;
        
        // Parsing drops a leading type digit of 0; because the hour field is at most 2359, the
        // remaining 19 digits stay below Long.MAX_VALUE.
        Long num = Long.parseLong(numeroMaestro);
        String strBase34Sube = base34Sube(num);
        // Since 34^13 exceeds Long.MAX_VALUE, a long has at most 13 base-34 symbols, so the '0'
        // padding on the left fills the width; those '0's add nothing to the checksum below.
        String numeroTicket = CustomUtils.padleft(strBase34Sube, 16, '0');
        // Sums each character's index in the charset, e.g. "0000000000000A1Z" sums 10+1+33 = 44,
        // and 44 % 34 = 10.
        int m = 0;
        for(int i = 0; i < numeroTicket.length(); i++){
            m = m + CHARSET_BASE34_SUBE.indexOf(numeroTicket.charAt(i));
        }
        m = m % 34;
        
        // single base-34 check character
        String verificador = String.valueOf(CHARSET_BASE34_SUBE.charAt(33 - m));
        // The regex splits after every fourth character, so the 16 characters print as four
        // dash-joined groups followed by the check character, e.g. 0000-0000-0000-0A1Z-P.
        return StringUtils.join(numeroTicket.split("(?<=\\G.{4})"),"-") + "-" + verificador;
	}
	
	/**
	 * Writes num in base 34, most significant symbol first, by taking remainders from the low end
	 * and prepending each one. The symbol count j comes from the base-34 logarithm: for 35 it is
	 * about 1.008, so j = 2 and the result is "11". For 1 or less the loop does not run and the
	 * string is empty.
	 */
	private static String base34Sube(Long num){
	      String numeroTicket = "";
	      int j = (int)Math.ceil(Math.log(num) / Math.log(CHARSET_BASE34_SUBE.length()));
	      for(int i = 0; i < j; i++){
	          numeroTicket = CHARSET_BASE34_SUBE.charAt((int)(num % CHARSET_BASE34_SUBE.length())) + numeroTicket;
	          num = num / CHARSET_BASE34_SUBE.length();
	      }
	      return numeroTicket;

	}

	/**
	 * Counts days from 1 January 2003, which itself is day 1, so 1 January 2004 gives 366 and
	 * earlier dates give zero or negatives. The Date becomes a Joda LocalDate in the default time
	 * zone.
	 */
	public static int dateToJulian(Date date) {
		LocalDate start = new LocalDate(2003, 01, 01);
		LocalDate end = new LocalDate(date);
		return Days.daysBetween(start, end).getDays() + 1;
	}
	
	/**
	 * Uppercase hex of a little-endian value in a size-byte buffer. For a size up to 2, only the
	 * low 16 bits are written, so 258 with size 2 gives "0201". Otherwise four bytes are written
	 * and any extra bytes stay zero, so 258 with size 6 gives "020100000000".
	 */
	public static String toLittleEndian(int i, Integer size) {
		ByteBuffer bb = ByteBuffer.allocate(size);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		if (size <= 2) {
			bb.putShort((short)i);
		} else {
			bb.putInt(i);
		}
		String data = Hex.encodeHexString(bb.array());
		return data.toUpperCase();
	}
	    
	/**
	 * Builds a receipt top to bottom: an optional reprint banner, the header, a date and time row,
	 * terminal, ticket number, and balance and amount rows that appear only when their keys are in
	 * params. Then come the masked card, the reference block for a top-up, and a footer. Amounts
	 * must be Double and fecha a Date; codigoOperacion must be present, because it is unboxed for
	 * the top-up test.
	 */
	public static List<TicketLine> generarTicket(Map<String, Object> params, boolean reimprimir) {
		List<TicketLine> lines = new ArrayList<TicketLine>();
		
		if (reimprimir) {
			TicketLine line = new TicketLine("REIMPRESION", TicketLine.CAS22);
			lines.add(line);
			
			line = new TicketLine(TicketLine.SEPARATOR_CHAR, TicketLine.CAS42);
			line.setSeparator(true);
			lines.add(line);
		}
		
		TicketLine line = new TicketLine("SUBE", TicketLine.CAD22);
		lines.add(line);
		line = new TicketLine("CardLine SRL",TicketLine.CAD22);
		lines.add(line);
		// Merchant name, terminal id and ticket number come from LGProperties, not from params.
		line = new TicketLine(LGProperties.getMerchantInfo().getName(), TicketLine.CAS22);
		lines.add(line);
		line = new TicketLine(((String) params.get("operacion")).toUpperCase(), TicketLine.CAD22);
		lines.add(line);
		
		line = new TicketLine(TicketLine.SEPARATOR_CHAR, TicketLine.CAS42);
		line.setSeparator(true);
		lines.add(line);
		
		// An empty TicketLine acts as a row container; when rendered, its two columns share the
		// 42-character width.
		line = new TicketLine();
		TicketLine inline = new TicketLine("FECHA : " + new SimpleDateFormat("dd/MM/yy").format((Date)params.get("fecha")), TicketLine.CAS42);
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		
		inline = new TicketLine("HORA : " + new SimpleDateFormat("HH:mm:ss").format((Date)params.get("fecha")), TicketLine.CAS42);
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);
	
		line = new TicketLine("TERMINAL : " + CustomUtils.padleft(LGProperties.getPosId().toString(), 5, '0'), TicketLine.CAS42);
		lines.add(line);
		
		// Merchant id padded to four digits, a dash, then the ticket counter padded to eight, e.g.
		// "0012-00000123"; its last three characters also feed the reference number.
		String ticketNumber = CustomUtils.padleft(LGProperties.getMerchantInfo().getId().toString(), 4, '0'); 
		ticketNumber = ticketNumber + "-" + CustomUtils.padleft(LGProperties.getTicketNumber().toString(), 8, '0');
		line = new TicketLine("TICKET : " + ticketNumber, TicketLine.CAD32);
		lines.add(line);
		
		if (params.containsKey("saldoAnterior")) {
			line = new TicketLine();
			inline = new TicketLine("SALDO ANTERIOR :", TicketLine.CAD42);
			inline.setAlignment(TicketLine.ALIGN_LEFT);
			line.addColumn(inline);		
			
			inline = new TicketLine("$",TicketLine.CAD22);
			inline.setAlignment(TicketLine.ALIGN_RIGHT);
			line.addColumn(inline);		

			inline = new TicketLine(CustomUtils.format((Double)params.get("saldoAnterior")), TicketLine.CAD22);
			inline.setAlignment(TicketLine.ALIGN_RIGHT);
			line.addColumn(inline);		
			
			lines.add(line);	
		}
		
		if (params.containsKey("monto")) {
			line = new TicketLine();
			inline = new TicketLine("IMPORTE :", TicketLine.CAD42);
			inline.setAlignment(TicketLine.ALIGN_LEFT);
			line.addColumn(inline);		
			
			inline = new TicketLine("$",TicketLine.CAD22);
			inline.setAlignment(TicketLine.ALIGN_RIGHT);
			line.addColumn(inline);		

			inline = new TicketLine(CustomUtils.format((Double)params.get("monto")), TicketLine.CAD22);
			inline.setAlignment(TicketLine.ALIGN_RIGHT);
			line.addColumn(inline);		
			
			lines.add(line);			
		}

		// A cancellation shows its amount under the same IMPORTE label as monto, so a map carrying
		// both keys prints two IMPORTE rows.
		if (params.containsKey("importeAnulado")) {
			line = new TicketLine();
			inline = new TicketLine("IMPORTE :", TicketLine.CAD42);
			inline.setAlignment(TicketLine.ALIGN_LEFT);
			line.addColumn(inline);		
			
			inline = new TicketLine("$",TicketLine.CAD22);
			inline.setAlignment(TicketLine.ALIGN_RIGHT);
			line.addColumn(inline);		

			inline = new TicketLine(CustomUtils.format((Double)params.get("importeAnulado")), TicketLine.CAD22);
			inline.setAlignment(TicketLine.ALIGN_RIGHT);
			line.addColumn(inline);		
			
			lines.add(line);			
		}
		
		if (params.containsKey("saldo")) {
			line = new TicketLine();
			// codigoOperacion is unboxed here, so it must be present whenever saldo is; a balance
			// inquiry gets the current-balance label and any other code gets the final-balance
			// label.
			inline = new TicketLine((Integer)params.get("codigoOperacion") == OP_CONSULTA ? "SALDO ACTUAL :" : "SALDO FINAL :", TicketLine.CAD42);
			inline.setAlignment(TicketLine.ALIGN_LEFT);
			line.addColumn(inline);		
			
			inline = new TicketLine("$",TicketLine.CAD22);
			inline.setAlignment(TicketLine.ALIGN_RIGHT);
			line.addColumn(inline);		

			inline = new TicketLine(CustomUtils.format((Double)params.get("saldo")), TicketLine.CAD22);
			inline.setAlignment(TicketLine.ALIGN_RIGHT);
			line.addColumn(inline);		
			
			lines.add(line);					
		}

		// Pads the card sequence number to 16 characters and shows only characters 12 to 14
		// followed by X, e.g. "1234567890123456" prints "XXXX XXXX XXXX 345X".
		String numeroSecuenciaTarjeta = CustomUtils.padleft((String)params.get("numeroSecuenciaTarjeta"), 16, '0'); 
		numeroSecuenciaTarjeta = "XXXX XXXX XXXX " + numeroSecuenciaTarjeta.substring(12,15) + "X";
		line = new TicketLine("TARJETA : " + numeroSecuenciaTarjeta, TicketLine.CAD32);
		lines.add(line);
		
		line = new TicketLine(TicketLine.SEPARATOR_CHAR, TicketLine.CAS42);
		line.setSeparator(true);
		lines.add(line);
		
		// Only a top-up prints the reference; it also needs monto for the BigDecimal, and it
		// passes type 0 so the parsed number keeps 19 digits.
		if ((Integer)params.get("codigoOperacion") == OP_CARGA) {
			line = new TicketLine("ANTE CUALQUIER RECLAMO INDIQUE", TicketLine.CAS42);
			lines.add(line);

			line = new TicketLine("EL SIGUIENTE NUMERO : ", TicketLine.CAS42);
			lines.add(line);			

			line = new TicketLine(SubeUtils.generarNumeroGlobalTicketSube(0, (Date)params.get("fecha"), Long.valueOf(LGProperties.getPosId().toString()), new BigDecimal((Double)params.get("monto")), ticketNumber), TicketLine.CAD22);
			lines.add(line);
		}
		
		line = new TicketLine("TICKET NO VALIDO COMO COMPROBANTE FISCAL", TicketLine.CAS42);
		lines.add(line);
		
		line = new TicketLine(TicketLine.SEPARATOR_CHAR, TicketLine.CAS42);
		line.setSeparator(true);
		lines.add(line);
		
		line = new TicketLine("GRACIAS POR SU COMPRA!", TicketLine.CAD32);
		lines.add(line);

		line = new TicketLine(TicketLine.SEPARATOR_CHAR, TicketLine.CAS42);
		line.setSeparator(true);
		lines.add(line);
		
		return lines;
	}
	
	/**
	 * Builds the shift-close report: identifiers and the open and close times first, then a label
	 * and value row for each total. Counts are printed with toString and amounts are cast to
	 * Double, so every key read here must be present. The last four rows always print zero. Value
	 * cells use the one-argument constructor and so get the CAS32 style.
	 */
	public static List<TicketLine> generarTicketCierre(Map<String, Object> params, boolean reimprimir) throws LGException {
		List<TicketLine> lines = new ArrayList<TicketLine>();
		
		if (reimprimir) {
			TicketLine line = new TicketLine("REIMPRESION", TicketLine.CAS22);
			lines.add(line);
			
			line = new TicketLine(TicketLine.SEPARATOR_CHAR, TicketLine.CAS42);
			line.setSeparator(true);
			lines.add(line);
		}
		
		TicketLine line = new TicketLine("LGID : " + params.get("lgId"), TicketLine.CAD22);
		lines.add(line);
		line = new TicketLine("Terminal : " + params.get("posId"), TicketLine.CAD22);
		lines.add(line);
		line = new TicketLine("Nro. Lote : " + params.get("numeroLote"), TicketLine.CAS22);
		lines.add(line);		
		
		// Text that is empty renders as 42 spaces, giving a blank spacer row.
		line = new TicketLine("");
		lines.add(line);		
		
		line = new TicketLine("Fecha Apertura : " + new SimpleDateFormat("dd/MM/yy HH:mm:ss").format((Date)params.get("fechaApertura")), TicketLine.CAS42);
		line.setAlignment(TicketLine.ALIGN_LEFT);
		lines.add(line);		
		line = new TicketLine("Fecha Cierre : " + new SimpleDateFormat("dd/MM/yy HH:mm:ss").format((Date)params.get("fechaCierre")), TicketLine.CAS42);
		line.setAlignment(TicketLine.ALIGN_LEFT);
		lines.add(line);		
		
		line = new TicketLine("");
		lines.add(line);		
		
		line = new TicketLine();
		TicketLine inline = new TicketLine("Saldo LG");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format((Double)params.get("saldo")));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cantidad Recargas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine(params.get("cantidadRecargas").toString());
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Recargas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format((Double)params.get("importeRecargas")));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cant. de Anul. de Recargas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine(params.get("cantidadAnulacionesRecargas").toString());
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Anul. de Recargas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format((Double)params.get("importeAnulacionesRecargas")));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cantidad Ventas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine(params.get("cantidadVentas").toString());
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Ventas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format((Double)params.get("importeVentas")));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cant. de Anul. de Ventas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine(params.get("cantidadAnulacionesVentas").toString());
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Anul. de Ventas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format((Double)params.get("importeAnulacionesVentas")));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cant. Recargas No Aplicadas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine(params.get("cantidadRecargasNoAplicadas").toString());
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Rec. No Aplicadas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format((Double)params.get("importeRecargasNoAplicadas")));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cantidad Migracion");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine(params.get("cantidadMigracion").toString());
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Migracion");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format((Double)params.get("importeMigracion")));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cant. Migr. No Aplicadas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine(params.get("cantidadMigracionNoAplicadas").toString());
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Migr. No Aplicadas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format((Double)params.get("importeMigracionNoAplicadas")));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);
		
		line = new TicketLine();
		inline = new TicketLine("Cant. Montos No Aplicados");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("0");
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Total Montos No Aplicados");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format(0.0));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cantidad Recargas Diferidas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("0");
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);
		
		line = new TicketLine();
		inline = new TicketLine("Total Recargas Diferidas");
		inline.setAlignment(TicketLine.ALIGN_LEFT);
		line.addColumn(inline);		
		inline = new TicketLine("$ " + CustomUtils.format(0.0));
		inline.setAlignment(TicketLine.ALIGN_RIGHT);
		line.addColumn(inline);		
		lines.add(line);
		
		return lines;
	}
	

}
