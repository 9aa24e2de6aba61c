/*
 * Static helpers for money and date formatting and parsing, rounding, string padding and cutting,
 * line counting, zip checks and extraction, and day bounds. The format and parse methods share the
 * static DecimalFormat and SimpleDateFormat constants, so a change to one pattern changes both its
 * output and what it accepts. The date-format methods map a null Date to "-" rather than failing.
 * The file helpers catch and drop their I/O errors, except isZip, which throws them. No method
 * depends on another having been called first.
 */
package ar.com.qualavan.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTime;

public class CustomUtils {

	
	public static final String MIME_XLS = "application/vnd.ms-excel"; 
	/**
	 * Always two decimals with grouping, using the default locale's symbols; the part after ';'
	 * gives negatives a leading '-'.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###,##0.00;-###,##0.00");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	public static final SimpleDateFormat SUBE_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	public static final String ROLE_PORTAL_IOMA = "ROLE_PORTAL_IOMA";
	public static final BigDecimal UN_CENTAVO = new BigDecimal(0.01);
	public static final BigDecimal CIEN = new BigDecimal(100.0);
	
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag cleared by the catch, so callers can still see the
			// interruption; the sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}
	
	public static BigDecimal redondear(BigDecimal importe) {
		// HALF_UP to two decimals: 1.005 gives 1.01 and 1.004 gives 1.00.
		return importe.setScale(2, RoundingMode.HALF_UP);
	}
	
	/**
	 * Null gives "", a string no longer than i comes back as is, and a longer one keeps its first
	 * i chars, e.g. cut("abcdef", 3) is "abc".
	 */
	public static String cut(String string, int i) {
		if (string == null) return "";
		if (string.length() <= i) return string;
		return string.substring(0, i);
	}
	
	public static boolean isZero(BigDecimal v) {
		return v.doubleValue() == 0;
	}
	
	public static int cantidadLineas(File archivo) {
		InputStream is = null;

		try {
			is = new BufferedInputStream(new FileInputStream(archivo));
			byte[] c = new byte[1024];
			int count = 0;
			int readChars = 0;
			boolean empty = true;
			byte last = '\n';
			// Counts '\n' bytes 1024 at a time, keeping the last byte read to decide whether a
			// final unterminated line exists; "a\nb" gives 1 newline plus 1, so 2.
			while ((readChars = is.read(c)) != -1) {
				empty = false;
				for (int i = 0; i < readChars; ++i) {
					if (c[i] == '\n') {
						++count;
					}
				}
				if (readChars > 0) {
					last = c[readChars - 1];
				}
			}
			// A last line without a newline counts too; a trailing newline is not an extra line.
			// Empty or unreadable files give 0.
			return (!empty && last != '\n') ? count + 1 : count;
		} catch (FileNotFoundException e) {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
			}
			return 0;
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException e1) {
			}
			return 0;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
			}
		}
	}
	
	public interface SumaCondicion {
		public boolean isAplicable(Object t);
	}
	
	public static String idDescripcion(String codigo, String descripcion) {
		// Gives e.g. "[A1] Leche"; a null argument prints as "null".
		return String.format("[%s] %s", codigo, descripcion);
	}
	
	public static String reemplazarHtmlPorAcentos(String s) {
		// Only these twelve named entities are replaced; patterns hold no regex metacharacters, so
		// replaceAll acts as plain replacement here.
		return s
				.replaceAll("&aacute;", "á")
				.replaceAll("&eacute;", "é")
				.replaceAll("&iacute;", "í")
				.replaceAll("&oacute;", "ó")
				.replaceAll("&uacute;", "ú")
				.replaceAll("&Aacute;", "Á")
				.replaceAll("&Eacute;", "É")
				.replaceAll("&Iacute;", "Í")
				.replaceAll("&Oacute;", "Ó")
				.replaceAll("&Uacute;", "Ú")
				.replaceAll("&Ntilde;", "Ñ")
				.replaceAll("&ntilde;", "ñ");
	}
	
	public static String format(BigDecimal amount) {
		if (amount == null) return "-";
		return DECIMAL_FORMAT.format(amount);
	}
	
	public static String format(Date date) {
		if (date == null) return "-";
		return DATE_FORMAT.format(date);
	}
	
	public static String formatTime(Date date) {
		if (date == null) return "-";
		return TIME_FORMAT.format(date);
	}
	
	public static String formatWithTime(Date date) {
		if (date == null) return "-";
		return DATETIME_FORMAT.format(date);
	}

	public static BigDecimal redondear(BigDecimal monto, int scale) {
		return monto.setScale(scale, RoundingMode.HALF_UP);
	}
	
	public static Integer sumarDigitos(Integer num) {
		int resultado= 0 ;
		// Non-positive input gives 0; e.g. 123 gives 3 + 2 + 1 = 6.
		while( num > 0 ) {
			resultado += num % 10; // A resultado le sumamos el último dígito de 'num'
			num /= 10; // Nos deshacemos del último dígito de 'num'
		}
		return resultado;
	}
	
	public static boolean validarCaracteres(String string, String caracterValidos) {
		// The allowed characters go inside a regex character class, so "0-9" acts as a range; null
		// or empty allows anything, and an empty string always matches.
		if (caracterValidos != null && (!("".equals(caracterValidos)))) {
			return string.matches("^[" + caracterValidos +"]*$");
		}
		return true;
	}
	
	public static void unzip(String zipFile, String outputFolder) {

		byte[] buffer = new byte[1024];

		try{

			//create output directory if not exists
			File folder = new File(outputFolder);
			if(!folder.exists()){
				folder.mkdir();
			}

			// Canonical base path ends with a separator so the prefix test below cannot accept a
			// sibling folder whose name merely starts the same.
			String basePath = new File(outputFolder + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}

			//get the zip file content
			try (ZipInputStream zis = 
					new ZipInputStream(new FileInputStream(zipFile))) {
				//get the zipped file list entry
				ZipEntry ze = zis.getNextEntry();

				while(ze != null){

					String fileName = ze.getName();
					File newFile = new File(outputFolder + File.separator + fileName);

					// Entries whose resolved path leaves the output folder, such as names with
					// "../", are skipped.
					if (!newFile.getCanonicalPath().startsWith(basePath)) {
						ze = zis.getNextEntry();
						continue;
					}

					//create all non exists folders
					//else you will hit FileNotFoundException for compressed folder
					new File(newFile.getParent()).mkdirs();

					// A directory entry is made as a folder, not opened as a file.
					if (ze.isDirectory()) {
						newFile.mkdirs();
						ze = zis.getNextEntry();
						continue;
					}

					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						// Copies the current entry's bytes only; the stream reports end at the
						// entry's end, then getNextEntry moves on.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}

					ze = zis.getNextEntry();
				}

				zis.closeEntry();
			}


		}catch(IOException ex){
			// Errors are printed and swallowed, so callers get no signal that extraction stopped
			// partway.
			ex.printStackTrace(); 
		}
	}  
	
	public static BigDecimal bigDecimalFromStr(String s) throws ParseException {
		// Goes through double's shortest decimal form, so "12.34" gives exactly 12.34.
		return BigDecimal.valueOf(CustomUtils.DECIMAL_FORMAT.parse(s).doubleValue());
	}
	
	public static boolean is100(BigDecimal v) {
		// compareTo ignores scale, so 100 and 100.00 both count, which equals would reject.
		return CIEN.compareTo(v) == 0;
	}
	
	public static Date fechaFromStr(String fecha) throws ParseException {
		Date f = null;
		// Null or "" gives null instead of a parse error.
		if (!"".equals(fecha) && fecha != null){
			f = CustomUtils.DATE_FORMAT.parse(fecha);
		}
		return f;
	}
	
	// Checks the local file header signature "PK\3\4"
	public static boolean isZip(File f) throws FileNotFoundException, IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")){
			// Reads the first four bytes big-endian; a file shorter than that throws EOFException.
			long n = raf.readInt();
			return n == 0x504B0304;
		}
	}
	
	////FUNCIONES PARA FECHAS
	/* Obtiene a las 23:59:59 */
	public static DateTime endOfDay(DateTime dt) {
		// Also sets millis to 999, so the result is 23:59:59.999 of the same day and zone.
		return dt.hourOfDay().withMaximumValue()
				.minuteOfHour().withMaximumValue()
				.secondOfMinute().withMaximumValue()
				.millisOfSecond().withMaximumValue();
	}
	/* Obtiene a las 0:0:0 */
	public static DateTime startOfDay(DateTime dt) {
		// Also sets millis to 0, giving 00:00:00.000.
		return dt.hourOfDay().withMinimumValue()
				.minuteOfHour().withMinimumValue()
				.secondOfMinute().withMinimumValue()
				.millisOfSecond().withMinimumValue();
	}
	
	public static String padleft(String s, int len, char c) {
		// Input is trimmed first, and a trimmed string longer than len comes back unchanged, not
		// cut; e.g. padleft(" 42", 5, '0') gives "00042".
		s = s.trim();
		if (s.length() > len) return s;
		StringBuilder d = new StringBuilder(len);
		int fill = len - s.length();
		while (fill-- > 0)
			d.append(c);
		d.append(s);
		return d.toString();
	}
	
	public static String padright(String s, int len, char c) {
		// Same rules as padleft, filling on the right: padright("ab", 4, '-') gives "ab--".
		s = s.trim();
		if (s.length() > len) return s;
		StringBuilder d = new StringBuilder(len);
		int fill = len - s.length();
		d.append(s);
		while (fill-- > 0)
			d.append(c);
		return d.toString();
	}
	
	public static String stringBetween(String s, String from, String to) {
		try {
			int i = s.indexOf(from);
			// A missing "from" or "to" yields "????".
			if (i < 0) return "????";
			// "to" is sought only after "from"; e.g. "x[abc]y" with "[" and "]" gives i=1, t=3, so
			// "abc". A missing "to" makes t -1, so substring throws and the catch returns "????".
			int t = s.substring(i + from.length()).indexOf(to);
			return s.substring(i + from.length(), i + from.length() + t).trim();
		} catch (Exception e) {
			return "????";
		}
	}
}
