/*
 * Keeps the device's configuration in static Properties tables and static fields that the whole
 * program shares. load() fills the working table once, from the user's properties file if it
 * exists and otherwise from the bundled resource, and it always reads the bundled resource into a
 * separate defaults table. Getters parse the stored strings on each call. Setters change only
 * memory until store() writes the whole working table back to the file, except that setSession and
 * getTicketNumber store at once. Ticket data is kept apart, as serialized maps in two other files
 * of the same folder. load() must run before any getter: until then the tables are empty and the
 * parsing getters throw NumberFormatException.
 */
package ar.com.qualavan.lg;

import ar.com.qualavan.api.responses.MerchantInfoApiResponse;
import ar.com.qualavan.utils.CustomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LGProperties {
	
	/**
	 * Filled only by setDefaultProperties from the bundled resource and never written to disk, so
	 * only getVersionId reads from it and the user's file cannot override those values.
	 */
	private static final Properties defaultProperties = new Properties();
	/**
	 * The working table that load() fills, the setters change and store() writes out.
	 */
	private static final Properties properties = new Properties();
	/**
	 * Set only after a successful load, so a load that failed is tried again on the next call.
	 */
	private static boolean loaded = false;
	
	/**
	 * The SAM values live only in memory and are not saved by store(), so they are lost at
	 * restart.
	 */
	private static String samId = null;
	private static String samPin = null;
	
	/**
	 * Uses a folder under APPDATA when that variable is set, and otherwise a hidden folder in the
	 * user's home directory. The path ends with a separator so the file names below can simply be
	 * appended.
	 */
	private static String folderPath = 
			(System.getenv("APPDATA") != null ? System.getenv("APPDATA") + File.separator + "angras_vl" + File.separator : System.getProperty("user.home") + File.separator + ".angras_vl" + File.separator);

    private static String propertiesFilePath = folderPath + "angras_vl_lg_config.properties";
    private static String closeTicketFilePath = folderPath + "angras_vl_ultimo_cierre.ser";
    private static String lastTicketFilePath = folderPath + "angras_vl_ultimo_ticket.ser";
    private static String logLocation = folderPath + "angras_vl.log";
    private static String deviceDetail = "";
	
	private static MerchantInfoApiResponse merchantInfo;
	
	/**
	 * An IOException is only logged, which leaves the defaults empty and makes getVersionId return
	 * null.
	 */
	private static void setDefaultProperties() {
		try {
			InputStream inStream =
					LGProperties.class.getResourceAsStream("/.angras_vl_lg_config.properties");
			defaultProperties.load(inStream);
			inStream.close();
		} catch (IOException e) {
			Logger.getLogger(LGProperties.class.getName()).log(Level.SEVERE, "LGProperties.setDefaultProperties: " + e.getMessage());
		}
	}
	
	/**
	 * Does nothing once loaded is true, so repeated calls keep the current in-memory values.
	 */
	public static void load() throws LGException {
		if (!loaded) {
			try {
				File propertiesFile = new File(LGProperties.propertiesFilePath);

				InputStream inStream;
				if (propertiesFile.exists()) {
					inStream = new FileInputStream(LGProperties.propertiesFilePath);
				}
				else {
					File folderFile = new File(LGProperties.folderPath);
					if (!folderFile.exists()) {
						// The folder is made here so that a later store() can create the
						// properties file inside it, since the first run reads only the bundled
						// copy.
						folderFile.mkdir();
					}

					inStream = LGProperties.class.getResourceAsStream("/.angras_vl_lg_config.properties");
				}

				properties.load(inStream);
				setDefaultProperties();
				loaded = true;
				inStream.close();

                Logger.getLogger(LGProperties.class.getName()).log(Level.INFO, String.format("LGProperties file path: %s", LGProperties.folderPath));
			} catch (IOException e) {
				Logger.getLogger(LGProperties.class.getName()).log(Level.SEVERE, e.getMessage());
				
				// The IOException becomes an LGException and loaded stays false.
				throw new LGException("No se pudo configurar el dispositivo.");
			}
		}
	}
	
	/**
	 * Rewrites the whole file with every key of the working table. On the first run this includes
	 * the values copied from the bundled resource, so from then on the user's file is read
	 * instead.
	 */
	public static void store() throws LGException {
		try {
			File propertiesFile = new File(LGProperties.propertiesFilePath);
			OutputStream outStream = new FileOutputStream(propertiesFile);
			properties.store(outStream, "---NoComments---");
			outStream.close();
		} catch (IOException e) {
			Logger.getLogger(LGProperties.class.getName()).log(Level.SEVERE, "LGProperties.store: " + e.getMessage());
			throw new LGException("No se pudo guardar el archivo de configuración.");
		}
	}
	
	/**
	 * Returns true only when both ids are stored and equal the arguments. For example, stored
	 * pos_id=5 and lg_id=100 compared with (5, 100L) gives true.
	 */
	public static boolean sameProperties(Integer posId, Long lgId) {		
		return getPosId() != null && getLgId() != null && getPosId().compareTo(posId) == 0 && getLgId().compareTo(lgId) == 0;
	}
	
	/**
	 * Returns null when the key is absent, which SerialPortConnection.connect and checkIfAvailable
	 * take as a request to poll for the first serial port that opens.
	 */
	public static String getPortName() {
        String portName = null;
        if (properties.containsKey("port_name")) {
            portName = properties.getProperty("port_name");
        }
        return portName;
	}
	
	public static String getApiUrl() {
		return properties.getProperty("api_url");
	}
	
	public static Integer getConnectionTimeout() {
		// Parsed on every call, and a missing key throws NumberFormatException.
		return Integer.parseInt(properties.getProperty("connection_timeout"));
	}
	
	public static String getSamId() {
		return LGProperties.samId;
	}
	
	public static void setSamId(String samId) {
		LGProperties.samId = samId;
	}
	
	public static String getSamPin() {
		return LGProperties.samPin;
	}
	
	public static void setSamPin(String samPin) {
		LGProperties.samPin = samPin;
	}
	
	public static Long getLgId() {
		// A missing key gives null, while a value that is not numeric throws
		// NumberFormatException.
		String tmp = properties.getProperty("lg_id");
		if (tmp == null) {
			return null;
		}

		return Long.parseLong(tmp);
	}
	
	public static void setLgId(Long lgId) {
		// Changes memory only, so a store() call is needed to keep the value.
		LGProperties.properties.setProperty("lg_id", lgId.toString());
	}
	
	public static Integer getPosId() {
		String tmp = properties.getProperty("pos_id");
		if (tmp == null) {
			return null;
		}

		return Integer.parseInt(tmp);
	}
	
	public static void setPosId(Integer posId) {
		properties.setProperty("pos_id", posId.toString());
	}
	
	public static Integer getRedId() {
		return Integer.parseInt(LGProperties.properties.getProperty("red_id"));
	}
	
	public static void setRedId(Integer redId) {
		LGProperties.properties.setProperty("red_id", redId.toString());
	}
	
	public static int[] getRfu() {
		// Kept as a hex string written by LGMessage.asHexString and read back with asHexArray.
		return LGMessage.asHexArray(LGProperties.properties.getProperty("rfu"));
	}
	
	public static void setRfu(int[] rfu) {
		LGProperties.properties.setProperty("rfu", LGMessage.asHexString(rfu));
	}
	
	public static boolean isRegistered() {
		String tmp = properties.getProperty("registered");
		// Only the exact text "true" counts, so "TRUE" or a missing key reads as not registered.
		return tmp != null && tmp.equals("true");
	}
	
	public static void setRegistered(boolean registered) {
		properties.setProperty("registered", registered ? "true" : "false");
	}
	
	public static Long getSession() {
		// On the first call without a stored session the value 1 is written and the file is
		// stored, so this getter can touch the disk.
		if (!LGProperties.properties.containsKey("session")) {
			LGProperties.setSession(1L);
		}

		return Long.parseLong((String)LGProperties.properties.get("session"));
	}
	
	public static void setSession(Long session) {
		// Wraps the counter so that it runs from 1 to 254: 254 is kept as it is, while 255 or more
		// becomes 1.
		if (session >= 255) {
			session = 1L;
		}

        LGProperties.properties.setProperty("session", session.toString());

        // A failed store is only logged, and the new value still stays in memory.
        try {
			LGProperties.store();
		} catch (LGException e) {
			Logger.getLogger(LGProperties.class.getName()).log(Level.SEVERE, "LGProperties.setSession.store: " + e.getMessage());
		}
	}
	
	public static Date getApertureDatetime() throws LGException {
		// Returns null when no date has been set. The text is parsed with the CustomUtils format
		// that setApertureDatetime writes with formatWithTime.
		if (!LGProperties.properties.containsKey("aperture_date")) {
			return null;
		}
		
		try {
			return CustomUtils.datetimeFromString(LGProperties.properties.getProperty("aperture_date"));
		} catch (ParseException e) {
			Logger.getLogger(LGProperties.class.getName()).log(Level.SEVERE, "LGProperties.getApertureDatetime: " + e.getMessage());
			throw new LGException("No se pudo determinar la fecha de apertura del dispositivo.");
		}
	}
	
	public static void setCloseDatetime(Date date) {
		LGProperties.properties.setProperty("close_date", CustomUtils.formatWithTime(date));
	}
	
	public static Date getCloseDatetime() throws LGException {
		if (!LGProperties.properties.containsKey("close_date")) {
			return null;
		}
		
		try {
			return CustomUtils.datetimeFromString(LGProperties.properties.getProperty("close_date"));
		} catch (ParseException e) {
			Logger.getLogger(LGProperties.class.getName()).log(Level.SEVERE, "LGProperties.getCloseDatetime: " + e.getMessage());
			throw new LGException("No se pudo determinar la fecha de cierre del dispositivo.");
		}
	}
	
	public static void setApertureDatetime(Date date) {
		LGProperties.properties.setProperty("aperture_date", CustomUtils.formatWithTime(date));
	}
	
	public static MerchantInfoApiResponse getMerchantInfo() {
		return merchantInfo;
	}
	
	public static Integer getTicketNumber() {
		// Returns the current number and stores the next one. For example, ticket=41 returns 41
		// and saves 42, and if the store fails the number still advances in memory.
		Integer ticketNumber = Integer.parseInt(LGProperties.properties.getProperty("ticket"));
		LGProperties.properties.setProperty("ticket", Integer.toString(ticketNumber + 1));
		
		try {
			LGProperties.store();
		} catch (LGException e) {
			Logger.getLogger(LGProperties.class.getName()).log(Level.SEVERE, "LGProperties.getTicketNumber.store: " + e.getMessage());
		}
		return ticketNumber;
	}
	
	public static void setMerchantInfo(MerchantInfoApiResponse merchantInfo) {
		LGProperties.merchantInfo = merchantInfo;
	}
	
	/**
	 * Returns true or throws, never false.
	 */
	public static boolean saveCloseTurnTicketData(Map<String, Object> data) throws LGException {
		try {
			CustomUtils.saveSerialFile(closeTicketFilePath, data);
			return true;
		} catch (IOException e) {
			throw new LGException("Error al quere guardar el ticket.");
		}
	}
	
	public static Map<String, Object> getCloseTurnTicketData() throws LGException {
		try {
			return CustomUtils.readSerialFile(closeTicketFilePath);
		} catch (FileNotFoundException e) {
			throw new LGException("Ticket no encontrado.");
		} catch (IOException | ClassNotFoundException e) {
			throw new LGException("Error al recuperar el ticket.");
		}
	}
	
	public static boolean saveLastTicketData(Map<String, Object> data) throws LGException {
		try {
			CustomUtils.saveSerialFile(lastTicketFilePath, data);
			return true;
		} catch (IOException e) {
			throw new LGException("Error al quere guardar el ticket.");
		}
	}
	
	public static Map<String, Object> getLastTicketData() throws LGException {
		try {
			return CustomUtils.readSerialFile(lastTicketFilePath);
		} catch (FileNotFoundException e) {
			throw new LGException("Ticket no encontrado.");
		} catch (IOException | ClassNotFoundException e) {
			throw new LGException("Error al recuperar el ticket.");
		}
	}
	
	/**
	 * Returns false when the file does not exist or cannot be deleted.
	 */
	public static boolean deleteLastTicketData() {
		File file = new File(LGProperties.lastTicketFilePath);
		return file.delete();
	}
	
	public static String getLogLocation() {
		return logLocation;
	}
	
	public static String getVersionId() {
		return (String)defaultProperties.get("version_id");
	}
	
	public static String getDeviceId() {
		// For example, a version_id of "1.2" gives "DKT_1.2", and an unloaded defaults table gives
		// "DKT_null".
		return String.format("DKT_%s", LGProperties.getVersionId());
	}
	
	public static String getDeviceDetail() {
		return deviceDetail;
	}
	
	public static void setDeviceDetail(String deviceDetail) {
		LGProperties.deviceDetail = deviceDetail;
	}
}
