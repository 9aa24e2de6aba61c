/*
 * Drives a request and response exchange with the device over an RXTX serial port at 115200 baud,
 * 8 data bits, 1 stop bit and no parity. connect opens the named port, or the first serial port
 * that opens when the name is null, and sets a one-second read timeout. send writes one framed
 * message and marks it pending. getResponse then reads the device's ACK or NAK and its data,
 * answers with ACK or NAK, and returns the parsed response. The pending message and a one-permit
 * semaphore pair each send with exactly one getResponse, which must follow it. After a lost
 * connection or an invalid final response, resyncKeys runs an IWK exchange to reset the Encrypter
 * keys and resends the pending message.
 */
package ar.com.qualavan.lg;

import ar.com.qualavan.lg.request.IWKMessage;
import ar.com.qualavan.lg.response.IWKMessageResponse;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerialPortConnection { 
	private SerialPort serialPort;
	private OutputStream outStream;
	private InputStream inStream;
	/**
	 * Set from send until a NAK or the end of getResponse, so a second send in between is
	 * rejected.
	 */
	private LGMessage currentMessage;
	private LGMessageResponse response;
	/**
	 * One permit, taken by send after writing and released by getResponse. A send whose previous
	 * exchange has not ended blocks after its write.
	 */
	private Semaphore sem = new Semaphore(1);
	/**
	 * A read chunk reused across reads, so each read overwrites it and only its first len bytes
	 * are valid.
	 */
	private byte[] buffer = new byte[512];
	/**
	 * True whenever the next chunk should start with ACK or NAK. It is reset at the end of every
	 * frame and every exchange.
	 */
	private boolean waitAckOrNak = true;
	private static final int MAX_TRIES = 3;
	/**
	 * Stops resyncKeys from being entered again by the getResponse calls it makes itself.
	 */
	private boolean resyncSent = false;
	
	/**
	 * Opens each serial port for up to 50 ms and closes it again, stopping at the first port that
	 * opens. Ports that are in use or fail are logged and skipped, and the result is null if none
	 * opens.
	 */
	public String getSerialPortName() {
		Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
	    String polledPortName = null;
        // Iterate through the ports.
        while (thePorts.hasMoreElements() && polledPortName == null) {
            CommPortIdentifier com = (CommPortIdentifier)thePorts.nextElement();
            switch (com.getPortType()) {
                case CommPortIdentifier.PORT_SERIAL:
                    try {
                        CommPort thePort = com.open("CommUtil", 50);
                        thePort.close();
                        polledPortName = thePort.getName();
                    }
                    catch (PortInUseException e) {
                        Logger
                                .getLogger(getClass().getName())
                                .log(Level.SEVERE,
                                        String.format("SerialPortConnection.connect, port %s is in use.", com.getName()));
                    }
                    catch (Exception e) {
                        Logger
                                .getLogger(getClass().getName())
                                .log(Level.SEVERE,
                                        String.format("SerialPortConnection.connect, failed to open port %s.", com.getName()));

                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
        
        // Strips the device prefix from names such as "//./COM3", giving "COM3".
        if (polledPortName != null && polledPortName.contains("//./")) {
            polledPortName = polledPortName.replaceAll("//./", "");
        }
        
        return polledPortName;
	}
	
	/**
	 * Runs the same open and configure steps as connect, then closes the port. It returns true
	 * only when they succeed, rethrows NoSuchPortException, and ends the process with status 1
	 * when the port is in use.
	 */
	public boolean checkIfAvailable(String defaultPortName) throws Exception {
		// Obtain a CommPortIdentifier object for the port you want to open.
		CommPortIdentifier portIdentifier;
		// Set default CommPortIdentifier object to null.
		portIdentifier = null;
        String portName = null;
        if (defaultPortName == null) {
            portName = getSerialPortName();
            Logger
                    .getLogger(getClass().getName())
                    .log(Level.INFO, String.format("Polled port: %s", portName));
        }
        else {
            portName = defaultPortName;
        }

        int timeout;
		int baudRate;
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            timeout = 2000;
            baudRate = 115200;
        }
        catch (NoSuchPortException e) {
            Logger
                    .getLogger(getClass().getName())
                    .log(Level.SEVERE, String.format("NoSuchPortException (%s), message: %s", portName, e.getMessage()));

            throw e;
        }

        try {
            serialPort =
                    (SerialPort) portIdentifier.open(getClass().getName(), timeout);

            serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            // Closed right away so that connect can open the same port afterwards.
            serialPort.close();
            serialPort.removeEventListener();			
			return true;
        } catch (PortInUseException e) {
            Logger
                .getLogger(getClass().getName())
                .log(Level.SEVERE, "Port is already in use", e);

            System.exit(1);
        } catch (NullPointerException e) {
	        Logger
	            .getLogger(getClass().getName())
	            .log(Level.SEVERE, "COM port may be disconnected", e);
        } catch (UnsupportedCommOperationException e) {
        	Logger
                .getLogger(getClass().getName())
                .log(Level.SEVERE, e.toString(), e );
		}
		
		return false;
	}
	
	/**
	 * Unlike checkIfAvailable, keeps the port open. The streams and the writer thread are set up
	 * only when serialPort is not null.
	 */
	public void connect(String defaultPortName) throws Exception {
		// Obtain a CommPortIdentifier object for the port you want to open.
		CommPortIdentifier portIdentifier;
		// Set default CommPortIdentifier object to null.
		portIdentifier = null;

		String portName = null;
		if (defaultPortName == null) {
			portName = getSerialPortName();
            Logger
                    .getLogger(getClass().getName())
                    .log(Level.INFO, String.format("Polled port: %s", portName));
		}
		else {
			portName = defaultPortName;
		}
		

        int timeout;
		int baudRate;
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            timeout = 2000;
            baudRate = 115200;
        }
        catch (NoSuchPortException e) {
            Logger
                    .getLogger(getClass().getName())
                    .log(Level.SEVERE, String.format("NoSuchPortException (%s), message: %s", portName, e.getMessage()));

            throw e;
        }

        try {
            serialPort =
                    (SerialPort) portIdentifier.open(getClass().getName(), timeout);
			
            serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (PortInUseException e) {
            Logger
                .getLogger(getClass().getName())
                .log(Level.SEVERE, "Port is already in use", e);

            System.exit(1);
        } catch (NullPointerException e) {
	        Logger
	            .getLogger(getClass().getName())
	            .log(Level.SEVERE, "COM port may be disconnected", e);
        } catch (UnsupportedCommOperationException e) {
        	Logger
                .getLogger(getClass().getName())
                .log(Level.SEVERE, e.toString(), e );
		}
        
        if (serialPort != null) {
            try {
            	// A read now returns 0 after about one second without data, and getResponse treats
            	// that as the end of a frame.
            	serialPort.enableReceiveTimeout(1000);
                outStream = serialPort.getOutputStream();
                inStream = serialPort.getInputStream();
                
                new Thread(new SerialWriter(outStream)).start();
            } catch (Exception e) {
            	// On failure the port is closed again before the error is logged.
            	disconnect();
	        	Logger
	        		.getLogger(getClass().getName())
	        		.log(Level.SEVERE, e.toString(), e);
            }
        }
	}

	/**
	 * A failure while closing the streams is logged, and the port is still closed afterwards.
	 */
	public void disconnect() {
		if (serialPort != null) {
			try {
				inStream.close();
				outStream.close();
			} catch (IOException e) {
				Logger.
					getLogger(getClass().getName())
						.log(Level.SEVERE, "Err closing in or out stream", e);
			}
			serialPort.removeEventListener();
	        serialPort.close();
	        Logger
				.getLogger(getClass().getName())
				.log(Level.INFO, "Serial port closed");
		}
	}
	
	/**
	 * Rejects a second message while one is pending. The permit is taken after writing, so a write
	 * failure takes none and only clears the pending message.
	 */
	public void send(LGMessage message) throws LGException {
		if (currentMessage != null) {
			throw new LGException("Ya hay un comando en envio");
		}
		else {
			currentMessage = message;
			response = currentMessage.buildResponse();
		}
		try {
			outStream.write(message.build());
			outStream.flush();
			sem.acquire();
		} catch (IOException e) {
			currentMessage = null;
			throw new LGException("No se pudo enviar el comando", e);
		} catch (InterruptedException e) {
			throw new LGException("No se pudo obtener el semaforo", e);
		}
	}
	
	/**
	 * Protocol: 0x06 (ACK) switches from waiting for ACK/NAK to collecting data; 0x15 (NAK) ends
	 * with no data; data may follow the ACK in the same chunk. Data chunks accumulate until a read
	 * returns 0 (timeout). Up to MAX_TRIES invalid frames are each answered with NAK; a timeout
	 * with no data counts as a try too.
	 */
	public LGMessageResponse getResponse() throws InterruptedException, LGException {
		// Counts invalid frames and silent timeouts, and at MAX_TRIES (3) the exchange stops.
		int tries = 0;
		// Starts at 324 bytes (512 - 188) and grows when accumulated reads need more.
		byte[] dataBuffer = new byte[512 - 188]; 
		boolean gotNakOrResponse = false;
		while (tries < MAX_TRIES && !gotNakOrResponse) {
			try {
				int len = 0, dataLength = 0;
				// Example: a chunk [ACK, a, b] sets waitAckOrNak false, skips the ACK with start=1
				// and copies 2 bytes. A next chunk of 5 bytes is appended at offset 2, giving 7,
				// and then a timed-out read returns 0 and those 7 bytes are parsed.
				while (( len = inStream.read(buffer)) > 0 ) {
					int start = 0;
					// While waiting, a chunk whose first byte is neither ACK nor NAK is skipped
					// whole.
					if (waitAckOrNak) {
						dataLength = 0;
						if (buffer[0] == LGMessage.ACK) {
							waitAckOrNak = false;
							start = 1;
						}
						// A NAK ends the retries once the read times out, and any further chunks
						// are skipped because waitAckOrNak stays true.
						if (buffer[0] == LGMessage.NAK){
							Logger.getLogger(getClass().getName()).log(Level.INFO, "is_nak : " + String.format("0x%02X", currentMessage.getCommandCode()));
							
							currentMessage = null;
							gotNakOrResponse = true;
						}
						if (waitAckOrNak) {
							continue;
						}
					}
					
					// Grows the buffer to the exact size needed. For example, dataLength 300 plus
					// 40 new bytes is 340, which is above 324, so the buffer becomes 340 bytes.
					if (dataLength + len - start > dataBuffer.length) {
						dataBuffer = Arrays.copyOf(dataBuffer, dataLength + len - start);
					}
					int i = dataLength, j = start;
					while (j < len) {
						dataBuffer[i++] = buffer[j++];
					}
					
					dataLength += len - start;
				}
				

				if (dataLength > 0) {
					
					response.parseResponse(Arrays.copyOfRange(dataBuffer, 0, dataLength));
					
					// A valid frame is answered with ACK, and resyncSent is cleared so a later
					// failure can resync again.
					if (response.isValid()) {
						byte[] ack = {LGMessage.ACK};
						outStream.write(ack);
						
						response.build();
						gotNakOrResponse = true;
						resyncSent = false;
					} 
					else {
						Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("invalid_response_command: 0x%02X", currentMessage.getCommandCode()));
						
						// The NAK lets the device send the frame again on the next try.
						byte[] nak = {LGMessage.NAK};
						outStream.write(nak);
						if (++tries == MAX_TRIES) {
							Logger
								.getLogger(getClass().getName())
								.log(Level.WARNING, "max_tries_reached");	
						}
					}
					
					// keys are modified by client, so next cypher would be done with new keys
					Encrypter.recalculateKeys();
					
					waitAckOrNak = true;
				}
				else if (!gotNakOrResponse) {
					// A timeout with no data and no NAK uses up one try.
					tries++;
				}
			} catch (IOException e) {
				e.printStackTrace();
				Logger
					.getLogger(getClass().getName())
					.log(Level.WARNING, String.format("SerialPortConnection.getResponse.IOException: cmd 0x%02X - %s", currentMessage.getCommandCode(), e.getMessage()));
				
				// The permit is released and the pending state is cleared before throwing, so the
				// next send is not blocked.
				sem.release();
				if (!resyncSent) {
					resyncKeys();
				}
				currentMessage = null;
				waitAckOrNak = true;
				 
				throw new LGException("Se ha perdido la conexión con el dispositivo.", LGException.LGExceptionCode.DEVICE_NOT_FOUND);
			}
		}
		
		// Releases the permit that send took for this exchange.
		sem.release();
		
		// Reached after a NAK or after all tries ran out without a valid frame, and resyncs once.
		if (!response.isValid() && !resyncSent) {
			// last resort
			resyncKeys();
		}
		currentMessage = null;
		waitAckOrNak = true;
		
		return response;
	}

	/**
	 * Saves the pending message and response, then clears currentMessage so that send accepts the
	 * IWK message. The nested getResponse calls see resyncSent as true and do not resync again. An
	 * LGException is turned into an InterruptedException, the only checked type this method
	 * declares.
	 */
	private void resyncKeys() throws InterruptedException {
		resyncSent = true;
		LGMessage messageToResend = currentMessage;
		LGMessageResponse responseToResend = response;
		currentMessage = null;
		
		// last resort
		try {
			LGMessage iwkMessage = new IWKMessage();
			send(iwkMessage);

			IWKMessageResponse iwkResponse = (IWKMessageResponse)getResponse();
			// the caller gets its own response back, or the resent message's
			response = responseToResend;
			if (iwkResponse.isValid()) {
				Encrypter.setKeys(iwkResponse.getInitialWklp(), iwkResponse.getInitialXi());
				Encrypter.recalculateKeys();
				// Cleared only after a valid IWK reply. Otherwise resyncSent stays true until a
				// later valid response clears it in getResponse.
				resyncSent = false;

				if (messageToResend != null) {
					send(messageToResend);
					response = getResponse();
				}
			}
		} 
		catch (LGException e) {
			Logger
				.getLogger(getClass().getName())
				.log(Level.WARNING, String.format("SerialPortConnection.resyncKeys.LGException: %s", e.getMessage()));
			
			throw new InterruptedException("Problemas al sincronizar las claves.");
		} 
		catch (InterruptedException e) {
			Logger
				.getLogger(getClass().getName())
				.log(Level.WARNING, String.format("SerialPortConnection.resyncKeys.InterruptedException: %s", e.getMessage()));
			
			throw e;
		}
	}
}
