/*
 * Drives a serial-attached LG device through its command protocol and mirrors the key steps
 * against a remote API. Each operation builds a request message, sends it with
 * SerialPortConnection, casts the reply to the matching response class and keeps its result code
 * in lastCar. Many steps pass the reply's data string to VL2ApiConnection and send the datalg the
 * API returns back to the device. lastCar, lastMessage and the data map carry the outcome of the
 * latest operation to callers, while registered, initialized, turnOpen and operative mirror device
 * state. processSubeResponse turns a result code into a user message and, for some codes, chains
 * recovery steps such as register, initialize, initializeSube or exportTransactions.
 */
package ar.com.qualavan.lg;

import ar.com.qualavan.MainApp;
import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.VL2ApiConnection;
import ar.com.qualavan.api.responses.ClientApiResponse;
import ar.com.qualavan.api.responses.SubeNewsResponse;
import ar.com.qualavan.api.responses.SubeSimpleResponse;
import ar.com.qualavan.api.responses.SubeTATCResponse;
import ar.com.qualavan.api.responses.SubeTCTCResponse;
import ar.com.qualavan.api.responses.SubeTDIFResponse;
import ar.com.qualavan.api.responses.SubeTILGResponse;
import ar.com.qualavan.lg.request.ACTUMessage;
import ar.com.qualavan.lg.request.ATDMessage;
import ar.com.qualavan.lg.request.ATOMessage;
import ar.com.qualavan.lg.request.CAPPMessage;
import ar.com.qualavan.lg.request.CATOMessage;
import ar.com.qualavan.lg.request.CINIMessage;
import ar.com.qualavan.lg.request.CLMessage;
import ar.com.qualavan.lg.request.CSLGMessage;
import ar.com.qualavan.lg.request.CSTUMessage;
import ar.com.qualavan.lg.request.CTOMessage;
import ar.com.qualavan.lg.request.CTUMessage;
import ar.com.qualavan.lg.request.DTUMessage;
import ar.com.qualavan.lg.request.EDTMessage;
import ar.com.qualavan.lg.request.ETMessage;
import ar.com.qualavan.lg.request.ETOMessage;
import ar.com.qualavan.lg.request.IDEMessage;
import ar.com.qualavan.lg.request.INIMessage;
import ar.com.qualavan.lg.request.IWKMessage;
import ar.com.qualavan.lg.request.OIDMessage;
import ar.com.qualavan.lg.request.PINMessage;
import ar.com.qualavan.lg.request.RCRMessage;
import ar.com.qualavan.lg.request.RCTOMessage;
import ar.com.qualavan.lg.request.SCRMessage;
import ar.com.qualavan.lg.request.VIDMessage;
import ar.com.qualavan.lg.request.VTDMessage;
import ar.com.qualavan.lg.response.ACTUMessageResponse;
import ar.com.qualavan.lg.response.ATDMessageResponse;
import ar.com.qualavan.lg.response.ATOMessageResponse;
import ar.com.qualavan.lg.response.CAPPMessageResponse;
import ar.com.qualavan.lg.response.CATOMessageResponse;
import ar.com.qualavan.lg.response.CINIMessageResponse;
import ar.com.qualavan.lg.response.CLMessageResponse;
import ar.com.qualavan.lg.response.CSLGMessageResponse;
import ar.com.qualavan.lg.response.CSTUMessageResponse;
import ar.com.qualavan.lg.response.CTOMessageResponse;
import ar.com.qualavan.lg.response.CTUMessageResponse;
import ar.com.qualavan.lg.response.DTUMessageResponse;
import ar.com.qualavan.lg.response.EDTMessageResponse;
import ar.com.qualavan.lg.response.ETMessageResponse;
import ar.com.qualavan.lg.response.ETOMessageResponse;
import ar.com.qualavan.lg.response.IDEMessageResponse;
import ar.com.qualavan.lg.response.INIMessageResponse;
import ar.com.qualavan.lg.response.IWKMessageResponse;
import ar.com.qualavan.lg.response.OIDMessageResponse;
import ar.com.qualavan.lg.response.PINMessageResponse;
import ar.com.qualavan.lg.response.RCRMessageResponse;
import ar.com.qualavan.lg.response.RCTOMessageResponse;
import ar.com.qualavan.lg.response.SCRMessageResponse;
import ar.com.qualavan.lg.response.VIDMessageResponse;
import ar.com.qualavan.lg.response.VTDMessageResponse;
import ar.com.qualavan.utils.CustomUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Public operations return lastCar rather than a boolean, so callers compare it with
 * LGMessage.CAR_OK (isOk does this) and then read getLastMessage or getData. The same value can be
 * passed to processSubeResponse to get a message or trigger recovery. Most requests carry posId,
 * so setPosId is needed before them, and setApp is needed before any call that reaches the API
 * through getToken. An interrupted serial read is reported as LGException after lastCar is set to
 * 0 and lastMessage is filled.
 */
public class LG {

    /**
     * Upper bound on TDIF download rounds in updateDiffusionTables while VTD keeps answering
     * 0xF003; with 3, the API is asked for tables at most three times per call. It is static, so
     * one value is shared by every instance.
     */
    protected static int updateDiffusionTablesRetries = 3;

    protected SerialPortConnection serialPortConnection;
    protected VL2ApiConnection apiConnection;
    /**
     * Hex string that register converts with LGMessage.asHexArray and sends as the PIN payload; it
     * is only assigned through setSamPin, so register depends on that call.
     */
    private String samPin;
    /**
     * Sent in most commands (IDE, INI, VTD, ATD, ETO and the card and turn commands) and, in
     * checkNews, as four reversed bytes inside the news report.
     */
    protected int posId;
    /**
     * Expected device id: prepare loads it from the OID reply or setLgId assigns it, and check
     * compares each OID reply against it, throwing LGException on a mismatch.
     */
    private long lgId;
    private String samId;
    private int invalidPins;
    private boolean tctcInit;
    /**
     * Source of the session token; getToken dereferences it, so with no app set every API-bound
     * step fails with a NullPointerException.
     */
    private MainApp app;
    /**
     * Cleared at the start of check and by the failure codes handled in processSubeResponse
     * (0x9995 to 0x9999, 0xF000, 0xF001); only check sets it back to true.
     */
    private boolean operative;
    /**
     * Follows the last VID result in register; check also sets it when LGProperties reports a
     * persisted registration, without contacting the API.
     */
    private boolean registered;
    /**
     * Set by initialize once the OID, INI, TILG, CINI and table sequence has run, and reset by
     * reconnectLg so a reopened port is not taken as initialized.
     */
    protected boolean initialized;
    /**
     * Mirrors the device's view of the turn: set by initializeSube and openTurn, cleared by
     * closeTurn, and overwritten when processSubeResponse sees 0x900B or 0x900C.
     */
    private boolean turnOpen;
    /**
     * INI data string kept by initialize; updateDiffusionTables sends it to subeTDIF, so table
     * updates rely on an earlier INI in the same instance.
     */
    protected String lastDataSw;
    /**
     * Result code of the most recent step; 0 marks an interrupted read or a local failure, and 16
     * a failed API check in the card-charge paths.
     */
    protected int lastCar;
    /**
     * Text for the user about the latest failure or result. Several methods only overwrite it on
     * failure, and processSubeResponse's default branch fills it only when empty, so an older
     * message can survive a later success.
     */
    protected String lastMessage;
    /**
     * Result map read through getData. Most operations replace it with a new map before running,
     * so a failed operation usually leaves it empty; checkCardsCredit and
     * rollbackChargeCardsCredit replace it only on success.
     */
    private Map<String, Object> data;
    /**
     * Turn session number sent with the TATC, TCTC, TDT and TSC calls; it starts from the
     * persisted value and is incremented and persisted after a confirmed turn close.
     */
    private long turnSession;
    /**
     * Number of attempts at reversing a failed turn open or close through the API; at the default
     * 0 the reversal loops in openTurn and closeTurn make no call at all.
     */
    private int turnReverseRetries = 0;
    /**
     * Pause passed to CustomUtils.sleep after each failed reversal attempt, in the same unit
     * reconnectLg uses after multiplying its seconds by 1000.
     */
    private int turnReverseDelay = 0;
    protected int cancelNewsTimeout = 0;

    /**
     * Creates an instance with no serial or API connection: both stay null and every flag and the
     * data map keep their defaults, so the protected connection fields must be assigned before any
     * device or API step.
     */
    public LG() { }
    
    /**
     * Opens the port first; if that fails the LGException is thrown before the API connection or
     * any state is stored. The empty data map means getData returns a map, not null, before the
     * first operation, and turnSession resumes from the value persisted in LGProperties.
     */
    public LG(VL2ApiConnection apiConnection, String portName) throws LGException {
        serialPortConnection = new SerialPortConnection();
        try {
            serialPortConnection.connect(portName);
        } catch(Exception e) {
            throw new LGException("No se pudo conectar el dispositivo.", e);
        }
        this.apiConnection = apiConnection;
        this.registered = false;
        this.turnOpen = false;
        this.initialized = false;
        this.operative = false;
        this.data = new HashMap<>();
        this.turnSession = LGProperties.getSession();
    }
    
    /**
     * Probes a port with a throwaway SerialPortConnection, independent of any instance; errors
     * from the probe surface as LGException rather than as a false result.
     */
    public static boolean checkIfAvailable(String portName) throws LGException {
        SerialPortConnection serialPortConnection = new SerialPortConnection();
        try {
            return serialPortConnection.checkIfAvailable(portName);
        } catch(Exception e) {
            throw new LGException("No se pudo conectar el dispositivo.", e);
        }
    }
    
    /**
     * Closes the serial link; reconnectLg calls it before reopening the port.
     */
    public void disconnect() {
        serialPortConnection.disconnect();
    }

    /**
     * Passes command 0, so a CAR_OK result chains nothing and an unknown code is reported in the
     * form "LG_0x00 0x..".
     */
    public int processSubeResponse(int car) throws LGException, ApiException {
        return processSubeResponse(car, 0);
    }

    /**
     * Translates a result code into lastMessage and flag changes and, for codes asking for
     * identification, initialization or export, runs the matching recovery step and feeds its
     * result back in with that step's command. Trace for 0x9004: initialize runs OID, INI, CINI
     * and the table update; if it returns CAR_OK, the nested call with INIMessage.CMD runs
     * initializeSube, and that ETO result is processed in turn. The method returns lastCar, not
     * car, so for message-only codes the value is whatever the last device step stored.
     */
    public int processSubeResponse(int car, int cmd) throws LGException, ApiException {
        switch(car){
            case LGMessage.CAR_OK:
                // Success ends the chain except right after an INI, where the device is taken on
                // to the ETO step; this is how a recovery initialization completes the sequence.
                if(cmd == INIMessage.CMD) lastCar = processSubeResponse(initializeSube(), ETOMessage.CMD);
                break;
            /*                */
            /*  CAR GENERALES */
            /*                */
            case 0x9001:
                lastMessage = "0x9001: Comando no reconocido.";
                break;
            case 0x9002:
                lastMessage = "0x9002: Comando no habilitado.";
                break;
            case 0x9003:
                // The recovery call runs first and the message is written afterwards, so this text
                // replaces whatever message the nested register path left.
                lastCar = processSubeResponse(register(), IDEMessage.CMD);
                lastMessage = "Identificación requerida.";
                break;
            case 0x9004:
                lastCar = processSubeResponse(initialize(), INIMessage.CMD);
                lastMessage = "Inicialización requerida.";
                break;
            case 0x9005:
                lastMessage = "0x9005: Parámetro incorrecto. Comuníquese con el administrador.";
                break;
            case 0x9006:
                lastMessage = "0x9006: WK bloqueado. Comuníquese con el administrador.";
                break;
            case 0x9007:
                // 0x9007 re-registers without setting a message, so any text left by the nested
                // call remains.
                lastCar = processSubeResponse(register(), IDEMessage.CMD);
                break;
            case 0x9008:
                lastMessage = "0x9008: LG bloqueado. Comuníquese con el administrador.";
                break;
            case 0x9009:
                lastMessage = "0x9009: LG actualizando firmware. Espere por favor.";
                break;
            case 0x900A:
                lastCar = processSubeResponse(initialize(), INIMessage.CMD);
                lastMessage = "Actualización requerida.";
                break;
            case 0x900B:
                // The device reports the turn state directly, so the local flag is corrected here
                // without waiting for openTurn or closeTurn.
                turnOpen = false;
                lastMessage = "0x900B: Debe abrir un turno para poder operar.";
                break;
            case 0x900C:
                turnOpen = true;
                lastMessage = "0x900C: Debe cerrar el turno para poder operar.";
                break;
            case 0x900D:
                lastMessage = "Apertura de turno ya efectuada.";
                // The message is set before the recovery ETO, and the default branch leaves a
                // non-empty message alone, so a nested step only replaces it where it writes its
                // own text.
                lastCar = processSubeResponse(initializeSube(), ETOMessage.CMD);
                break;
            case 0x900E:
                lastMessage = "0x900E: Límite de horas sin inicializar.";
                lastCar = processSubeResponse(initialize(), INIMessage.CMD);
                break;
            case 0x9010:
                lastMessage = "0x9010: Límite de recarga por turno. Debe cerrar el turno y abrir uno nuevo para seguir operando.";
                break;
            case 0x9011:
                lastCar = processSubeResponse(register(), IDEMessage.CMD);
                lastMessage = "Identificación requerida.";
                break;
            /*                             */
            /*  CAR ASOCIADOS A SUBE/SUBA */
            /*                             */
            case 0x9300:
                lastMessage = "0x9300: Hardware no corresponde. Comuníquese con el administrador.";
                break;
            case 0x9301:
                lastMessage = "0x9301: No se ha detectado una tarjeta. Vuelva a intentarlo.";
                break;
            case 0x9302:
                lastMessage = "0x9302: Modelo de tarjeta no soportado.";
                break;
            case 0x9303:
                lastMessage = "0x9303: Tarjeta SUBE no compatible.";
                break;
            case 0x9304:
                lastMessage = "0x9304: Tarjeta no corresponde con la seleccionada. Vuelva a intentarlo.";
                break;
            case 0x9305:
                lastMessage = "0x9305: Error de autenticación. Comuníquese con el administrador.";
                break;
            case 0x9306:
                lastMessage = "0x9306: Error de lectura. Vuelva a intentarlo.";
                break;
            case 0x9307:
                lastMessage = "0x9307: Error de escritura. Vuelva a intentarlo.";
                break;
            case 0x9308:
                lastMessage = "0x9308: Error de validación SGC. Comuníquese con el administrador.";
                break;
            case 0x9309:
                lastMessage = "0x9309: Error de validación card info. Comuníquese con el administrador.";
                break;
            case 0x930A:
                lastMessage = "0x930A: Tarjeta bloqueada.";
                break;
            case 0x930B:
                lastMessage = "0x930B: Tarjeta suspendida.";
                break;
            case 0x930C:
                lastMessage = "0x930C: Tarjeta/aplicación vencida.";
                break;
            case 0x9314:
                lastMessage = "0x9314: Existe más de una tarjeta sobre el lector. Reintente.";
                break;
            // No text is set for 0x931C and any earlier message stays; checkNews treats this CAPP
            // code as grounds to skip reporting news.
            case 0x931C:
                break;
            case 0x9995:
                // Codes from here to 0x9999, plus 0xF000 and 0xF001, clear operative, so
                // isOperative stays false until a later check succeeds.
                operative = false;
                lastMessage = "0x9995: Error al conectar con el switch. Reintente.";
                break;
            case 0x9996:
                operative = false;
                lastMessage = "0x9996: Error al cerrar el turno. Por favor reintente.";
                break;
            case 0x9997:
                operative = false;
                lastMessage = "0x9997: Error al abrir el turno. Por favor reintente.";
                break;
            case 0x9998:
                operative = false;
                lastMessage = "0x9998: LG no detectado en el puerto configurado.";
                break;
            case 0x9999:
                operative = false;
                lastMessage = "0x9999: Configuración del LG ID incorrecta.";
                break;
            /*                            */
            /*  CAR ASOCIADOS AL COMANDO */
            /*                            */
            case 0xF000:
                operative = false;
                lastMessage = "0xF000: El LG ID enviado es incorrecto.";
                break;
            case 0xF001:
                operative = false;
                lastMessage = "0xF001: El pos ID enviado es incorrecto.";
                break;
            case 0xF002:
                lastMessage = "0xF002: Los identificadores enviados son incorrectos.";
                break;
            case 0xF003:
                // 0xF003 is the same code VTD returns while tables are outdated; initialize ends
                // with updateDiffusionTables, so this recovery also brings the tables up to date.
                lastCar = processSubeResponse(initialize(), INIMessage.CMD);
                break;
            case 0xF00A:
                lastMessage = "0xF00A: Debe asignar crédito al LG.";
                break;
            case 0xF00C:
                lastMessage = "0xF00C: El importe de la operación no está permitido.";
                break;
            case 0xF00E:
                lastMessage = "0xF00E: Saldo insuficiente para la operación.";
                break;
            case 0xF00F:
                lastMessage = "0xF00F: El importe excede el máximo permitido.";
                break;
             case 0xF010:
                lastMessage = "0xF010: Límite de transacciones alcanzado. Debe cerrar el turno para seguir operando.";
                break;
             case 0xF011:
                // Pending transactions are exported and the export result is processed under
                // command 0x22, which only affects the text of an unknown-code message.
                lastCar = processSubeResponse(exportTransactions(), 0x22);
                break;
            case 0xF013:
                lastMessage = "0xF013: Anulación no permitida.";
                break;
            case 0xF014:
                lastMessage = "0xF014: Recarga no permitida.";
                break;
            default:
                // Code 0 comes from interrupted reads and local failures and gets a connection
                // hint only when no message exists. Code 16, set by the card-charge paths, falls
                // back to a generic connection error. Any other unknown code except 1 is formatted
                // with command and code, e.g. cmd 0x22 and car 0x9400 give "LG_0x22 0x9400".
                if(car == 0 && (lastMessage == null || lastMessage.length() == 0))
                    lastMessage = "Verifique la conexión con el LG.";
                else if(car == 16) {
                    if(lastMessage == null || lastMessage.length() == 0)
                        lastMessage = "Error de conexión.";
                } else
                    if(car != 1 && (lastMessage == null || lastMessage.length() == 0)) lastMessage = String.format("LG_0x%02X 0x%02X", cmd, car);
        }
        // Returns lastCar, which recovery branches update and message-only branches leave at the
        // last device result.
        return lastCar;
    }

    /**
     * Confirms the device on the port is the configured one: an OID reply with CAR_OK and a
     * matching lgId makes the device operative and then either registers it or marks it registered
     * from the persisted flag. A mismatched id throws even when the CAR is not ok; a failed CAR
     * with a matching id returns that CAR with operative left false. Example: configured lgId
     * 1234, reply 1234 with CAR_OK, no persisted registration: operative becomes true and the
     * register result is returned.
     */
    public int check() throws LGException, ApiException {
        operative = false;
        try {
            LGMessage request   = new OIDMessage();
            serialPortConnection.send(request);
            OIDMessageResponse response = (OIDMessageResponse)serialPortConnection.getResponse();
            lastCar = response.getCar();
            // The comparison uses the configured lgId, which stays 0 unless prepare or setLgId
            // loaded it first.
            if(response.isCarOk() && response.getLgId() == lgId){
                operative = true;
                // Skipping registration when LGProperties already records it avoids repeating PIN,
                // IDE, subeTRT and VID on every check.
                if(!LGProperties.isRegistered()) lastCar = register();
                else registered = true;
            } else if(response.getLgId() != lgId){
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, String.format("oid.lgId (%s) != api.lgId (%s)", response.getLgId(), lgId));
                throw new LGException("La configuración del LG es incorrecta.");
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.check: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Loads samId and lgId from an OID reply and the initial keys from an IWK reply into
     * Encrypter. Neither reply's CAR is checked or stored, so the return value is the lastCar left
     * by an earlier step, or 0 after an interrupted read. Running it before check lets the lgId
     * comparison in check succeed without setLgId.
     */
    public int prepare() throws LGException {
        try {
            LGMessage request   = new OIDMessage();
            serialPortConnection.send(request);
            OIDMessageResponse response = (OIDMessageResponse)serialPortConnection.getResponse();
            samId = response.getSamId();
            lgId  = response.getLgId();
            request = new IWKMessage();
            serialPortConnection.send(request);
            IWKMessageResponse iwkResponse = (IWKMessageResponse) serialPortConnection.getResponse();
            // The initial key values go to Encrypter and the derived keys are recalculated right
            // after, so they match the values just read.
            Encrypter.setKeys(iwkResponse.getInitialWklp(), iwkResponse.getInitialXi());
            Encrypter.recalculateKeys();
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.prepare: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Registers the device in three stages: PIN with samPin, IDE with posId, then subeTRT with the
     * IDE data and VID with the datalg the API returns. A non-ok CAR at PIN or IDE ends the method
     * with that CAR and a log entry; an API refusal throws ApiException after setting lastMessage.
     * Only the VID result decides registered, which is also persisted in LGProperties so later
     * check calls can skip this sequence.
     */
    public int register() throws LGException, ApiException {
        try {
            LGMessage request   = new PINMessage();
            request.setData(LGMessage.asHexArray(samPin));
            serialPortConnection.send(request);
            PINMessageResponse pinResponse = (PINMessageResponse)serialPortConnection.getResponse();
            lastCar = pinResponse.getCar();
            if(pinResponse.isCarOk()){
                request = new IDEMessage();
                ((IDEMessage)request).setPosId(posId);
                serialPortConnection.send(request);
                IDEMessageResponse ideResponse = (IDEMessageResponse)serialPortConnection.getResponse();
                lastCar = ideResponse.getCar();
                if(ideResponse.isCarOk()) {
                    // IDE's full data string goes to the API, and the API's datalg has to reach
                    // the device through VID before the device counts as registered.
                    SubeSimpleResponse subeResponse = apiConnection.subeTRT(getToken(), ideResponse.getFullDataSw());
                    if(!subeResponse.isOk()){
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.register.subeTRT: %s: %s", subeResponse.getCode(), subeResponse.getMessage()));
                        lastMessage = String.format("%s: %s", subeResponse.getCode(), subeResponse.getMessage());
                        throw new ApiException(subeResponse.getCode(), null, "Problemas al recuperar la respuesta del comando.");
                    }
                    VIDMessage vidRequest = new VIDMessage();
                    vidRequest.setPosId(posId);
                    vidRequest.setDataLg(subeResponse.getDatalg());
                    serialPortConnection.send(vidRequest);
                    VIDMessageResponse vidResponse = (VIDMessageResponse)serialPortConnection.getResponse();
                    lastCar = vidResponse.getCar();
                    registered = vidResponse.isCarOk();
                    LGProperties.setRegistered(registered);
                    if(!vidResponse.isCarOk()){
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.register.VID: 0x%02X (registered = false)", lastCar));
                    }
                } else {
                    lastMessage = "Problemas al querer identificar el dispositivo.";
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.register.IDE: 0x%02X", lastCar));
                }
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.register.PIN: 0x%02X", lastCar));
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.register: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Initializes in order OID, INI, subeTILG, CINI, then updateDiffusionTables. A non-ok OID or
     * INI only logs and returns that CAR; a TILG refusal or a non-ok CINI throws LGException with
     * lastMessage set. An ApiException raised along the way is rewrapped as LGException after
     * lastCar is set to 0.
     */
    public int initialize() throws LGException, ApiException {
        try {
            /* OID_Init: antes de inicializar el LG, verifica que está activo */
            LGMessage request   = new OIDMessage();
            serialPortConnection.send(request);
            OIDMessageResponse oidResponse = (OIDMessageResponse)serialPortConnection.getResponse();
            lastCar = oidResponse.getCar();
            if(oidResponse.isCarOk()) {
                request = new INIMessage();
                ((INIMessage)request).setPosId(posId);
                serialPortConnection.send(request);
                INIMessageResponse iniResponse = (INIMessageResponse)serialPortConnection.getResponse();
                // Stored before the CAR check, so lastDataSw changes even when INI fails;
                // updateDiffusionTables later sends this value to subeTDIF.
                lastDataSw  = iniResponse.getDataSw();
                lastCar     = iniResponse.getCar();
                if(iniResponse.isCarOk()){
                    SubeTILGResponse subeResponse = apiConnection.subeTILG(getToken(), lastDataSw);
                    if(!subeResponse.isOk()){
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.subeTILG: %s: %s", subeResponse.getCode(), subeResponse.getMessage()));
                        lastCar = 0;
                        lastMessage = String.format("No se pudo inicializar el dispositivo.%n%s: %s", subeResponse.getCode(), subeResponse.getMessage());
                        throw new LGException("No se pudo inicializar el dispositivo.");
                    }

                    CINIMessage ciniRequest = new CINIMessage();
                    ciniRequest.setPosId(posId);
                    ciniRequest.setDataLg(subeResponse.getDatalg());
                    // CINI needs both the datalg and the context id from the same TILG reply.
                    ciniRequest.setContextoId(subeResponse.getIdContext());
                    serialPortConnection.send(ciniRequest);
                    CINIMessageResponse ciniResponse = (CINIMessageResponse)serialPortConnection.getResponse();
                    lastCar = ciniResponse.getCar();
                    if(!ciniResponse.isCarOk()){
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.CINI: 0x%02X", ciniResponse.getCar()));
                        lastMessage = "No se pudo inicializar el dispositivo.";
                        throw new LGException("No se pudo inicializar el dispositivo.");
                    }
                    // initialized becomes true after the table step whatever code it returned; the
                    // caller sees the table result in the returned lastCar, for example 0x9009
                    // when a firmware update is reported.
                    lastCar = updateDiffusionTables();
                    initialized = true;
                } else {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.INI: 0x%02X", iniResponse.getCar()));
                }
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.OID: 0x%02X", oidResponse.getCar()));
            }
        } catch (ApiException ex) {
            lastCar = 0;
            lastMessage = "Error al inicializar.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.apiException: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar Error al inicializar.", ex);
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initialize: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Keeps the device's tables current: while VTD answers 0xF003 and rounds remain, it fetches
     * data strings with subeTDIF, streams them to the device as ATD chunks with rising sequence
     * numbers, then asks VTD again. 0x9009 from any reply stops the work and is not reported as a
     * failure. Example: data strings of 1200 and 300 characters become chunks of 560, 560, 80 and
     * 300, sent as sequences 1 to 4 when no chunk needs a retry.
     */
    protected int updateDiffusionTables() throws LGException, ApiException {
        try {
            /* Comprobación de estado de las tablas del LG */
            VTDMessage request = new VTDMessage();
            request.setPosId(posId);
            serialPortConnection.send(request);
            VTDMessageResponse vtdResponse = (VTDMessageResponse)serialPortConnection.getResponse();
            lastCar = vtdResponse.getCar();
            int updateTries = 0;
            // Three stop conditions: the tables are reported current, updateDiffusionTablesRetries
            // rounds have been used, or a reply asked for a firmware update (0x9009).
            while(vtdResponse.getCar() == 0xF003 && updateTries < updateDiffusionTablesRetries && lastCar != 0x9009) {
                updateTries++;
                SubeTDIFResponse apiResponse = apiConnection.subeTDIF(getToken(), lastDataSw);
                if(apiResponse.isOk()){
                    List<String> datalgs = apiResponse.getDatalgs();
                    // 140 words of 4 hex characters each, so every ATD payload carries at most 560
                    // characters.
                    int maxBlockLength = 140 * 4; //Envia bloques de 140 palabras
                    // Reset per TDIF round but shared by all strings of that round, so sequence
                    // numbers run on from one string to the next.
                    int numeroSecuencia = 0;
                    for (int iData = 0; iData < datalgs.size() && lastCar != 0x9009; iData++) {
                        String data = datalgs.get(iData);
                        // The lookbehind on \G splits after every 560th character, leaving a
                        // shorter final chunk; a 1200-character string yields 560, 560 and 80, and
                        // an empty string yields one empty chunk.
                        String[] chunks = data.split("(?<=\\G.{" + maxBlockLength + "})");
                        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "nSecuencia_" + (numeroSecuencia/chunks.length) + "/" + (datalgs.size()));
                        for (int iDataPart = 0; iDataPart < chunks.length && lastCar != 0x9009; iDataPart++) {
                            String dataPart = chunks[iDataPart];
                            numeroSecuencia++;
                            ATDMessage atdRequest = new ATDMessage();
                            atdRequest.setPosId(posId);
                            atdRequest.setNumeroSecuencia(numeroSecuencia);
                            atdRequest.setDataLg(dataPart);
                            serialPortConnection.send(atdRequest);
                            ATDMessageResponse atdResponse = (ATDMessageResponse)serialPortConnection.getResponse();
                            lastCar = atdResponse.getCar();
                            //Atención: se intenta el mismo ChunkData varias veces. Paliativo.
                            for(int tries = 0 ; tries < 3 && !atdResponse.isCarOk() && lastCar != 0x9009 && atdResponse.isValid() ;tries++ ) {
                                // Post-increment: the first retry resends under the number the
                                // chunk just used, and each retry advances the counter. Trace: a
                                // chunk sent as 5 and rejected is retried as 5 with the counter
                                // moving to 6; if that succeeds, the next chunk goes out as 7.
                                atdRequest.setNumeroSecuencia(numeroSecuencia++);
                                serialPortConnection.send(atdRequest);
                                atdResponse = (ATDMessageResponse)serialPortConnection.getResponse();
                                lastCar = atdResponse.getCar();
                            }
                        }
                    }
                    if(lastCar == 0x9009){
                        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Lg.updateDiffusionTables.ATD: 0x9009, actualización de firmware necesaria.");
                        // continue only re-tests the while condition, which fails because lastCar
                        // is 0x9009, so the loop ends without a new VTD.
                        continue;
                    }
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, String.format("Lg.updateDiffusionTables.ATD: 0x%02X - %s", lastCar, lastMessage));
                    // A fresh VTD after all chunks are sent decides whether another round is
                    // needed.
                    request = new VTDMessage();
                    request.setPosId(posId);
                    serialPortConnection.send(request);
                    vtdResponse = (VTDMessageResponse)serialPortConnection.getResponse();
                    lastCar = vtdResponse.getCar();
                    continue;
                }
                // Reached only when TDIF fails; vtdResponse is unchanged, so the loop asks the API
                // again while rounds remain and keeps the API message for the final report.
                lastMessage = apiResponse.getMessage();
            }
            // Anything other than CAR_OK or 0x9009 here means the rounds ran out or VTD reported
            // another code; the previous lastMessage is embedded in the new text.
            if(lastCar != LGMessage.CAR_OK && lastCar != 0x9009){
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.updateDiffusionTables.VTD: 0x%02X", lastCar));
                lastMessage = "No se pudieron actualizar las tablas de difusión (" + lastMessage + ")";
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.updateDiffusionTables: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Sends ETO and sets turnOpen from its CAR; processSubeResponse runs it after a successful INI
     * and for 0x900D.
     */
    public int initializeSube() throws LGException, ApiException {
        try {
            ETOMessage etoRequest = new ETOMessage();
            etoRequest.setPosId(posId);
            serialPortConnection.send(etoRequest);
            ETOMessageResponse etoResponse = (ETOMessageResponse)serialPortConnection.getResponse();
            lastCar = etoResponse.getCar();
            turnOpen = etoResponse.isCarOk();
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initializeSube: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Reads the card on the reader with ET and, on success, fills data with the read time, card
     * id, purse balance, card sequence number and purse transaction counter; on failure data stays
     * empty.
     */
    public int readCard() throws LGException, ApiException {
        data = new HashMap<>();
        try {
            ETMessage etRequest = new ETMessage();
            etRequest.setPosId(posId);
            serialPortConnection.send(etRequest);
            ETMessageResponse etResponse = (ETMessageResponse)serialPortConnection.getResponse();
            lastCar = etResponse.getCar();
            if(etResponse.isCarOk()){
                data.put("fecha", new Date());
                data.put("tarjetaId", etResponse.getTarjetaId());
                data.put("saldo", etResponse.getSaldoMonedero());
                data.put("numeroSecuenciaTarjeta", etResponse.getNumeroSecuenciaTarjeta());
                data.put("contadorTransacciones", etResponse.getContadorTransaccionesMonedero());
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.readCard.ETO: 0x%02X", lastCar));
                lastMessage = "No se detectó tarjeta.";
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.readCard: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Uploads stored transactions: CL gives the batch number (lote1), then EDT replies are read by
     * sequence number, grouped three at a time and sent to subeTDT as numbered blocks with the
     * turn session and an EOF flag. The loop stops at EOF, at a non-ok EDT reply or when the API
     * refuses a block. Example: if sequence 7 reports EOF, sequences 1 to 3 form block 1, 4 to 6
     * block 2, and 7 alone block 3, sent with EOF true.
     */
    public int exportTransactions() throws LGException, ApiException  {
        try {
            CLMessage clRequest = new CLMessage();
            clRequest.setPosId(posId);
            serialPortConnection.send(clRequest);
            CLMessageResponse clResponse = (CLMessageResponse)serialPortConnection.getResponse();
            lastCar = clResponse.getCar();
            if(clResponse.isCarOk()){
                int nSecuencia = 1;

                // Probe request for sequence 1: its reply is only used to test the CAR and log the
                // remaining count, and nSecuencia stays 1, so the loop below asks for sequence 1
                // again.
                EDTMessage edtRequest = new EDTMessage();
                edtRequest.setPosId(posId);
                edtRequest.setNumeroLote(clResponse.getLote1());
                edtRequest.setNumeroSecuencia(nSecuencia);
                serialPortConnection.send(edtRequest);
                EDTMessageResponse edtResponse = (EDTMessageResponse)serialPortConnection.getResponse();

                if(edtResponse.isCarOk()) {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Secuencias remanentes: " + edtResponse.getSecuenciasRemanentes());
                    int nBloque = 1;
                    boolean subeTDTOk = true;
                    while(!edtResponse.isEOF() && edtResponse.isCarOk() && subeTDTOk){
                        String dataLg = "";
                        // Each pass concatenates up to three dataSw strings and ends early at EOF
                        // or at a rejected reply.
                        for (int i = 0; (i < 3 && !edtResponse.isEOF() && edtResponse.isCarOk()); i++) {
                            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "EDT_nSec" + nSecuencia);
                            edtRequest = new EDTMessage();
                            edtRequest.setPosId(posId);
                            edtRequest.setNumeroLote(clResponse.getLote1());
                            edtRequest.setNumeroSecuencia(nSecuencia);
                            serialPortConnection.send(edtRequest);
                            edtResponse = (EDTMessageResponse)serialPortConnection.getResponse();
                            lastCar = edtResponse.getCar();
                            if(edtResponse.isCarOk())
                                dataLg += edtResponse.getDataSw();
                            else {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("EDT: 0x%02X", edtResponse.getCar()));
                                lastMessage = "Error al exportar transacciones.";
                            }
                            // The sequence advances even after a rejected reply, but the rejection
                            // ends both loops, so no block with a gap is sent.
                            nSecuencia++;
                        }
                        // A block is sent only if the last EDT reply in it was ok; after a
                        // rejected reply the partial block is dropped and the outer loop ends.
                        if(edtResponse.isCarOk()){
                            SubeSimpleResponse subeResponse = apiConnection.subeTDT(getToken(), dataLg, turnSession, nBloque, edtResponse.isEOF());
                            subeTDTOk = subeResponse.isOk();
                            if(!subeTDTOk){
                                lastMessage = String.format("%s: %s", subeResponse.getCode(), subeResponse.getMessage());
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("SubeTDT: %s", lastMessage));
                            }
                            // Block numbers advance only after a send, so the API sees 1, 2, 3 and
                            // so on without gaps.
                            nBloque++;
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.exportTransactions: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Opens a turn: pending transactions are exported first, then ATO produces data for subeTATC,
     * and the API's datalg is applied with CATO. On success turnOpen is set and the opening time
     * persisted, which closeTurn later puts in its summary. If CATO fails, or the API refuses and
     * marks the refusal reversible, lastCar becomes 0x9997 and subeTATCR is tried up to
     * turnReverseRetries times. Example: 3 retries and delay 2000 give at most three reversal
     * calls, each failed one followed by a sleep.
     */
    public int openTurn() throws LGException, ApiException {
        // Its result is overwritten by ATO below, so an export failure does not stop the opening;
        // only its lastMessage may remain.
        exportTransactions();
        // Taken once so TATC, any TATCR reversal and the persisted opening time share the same
        // timestamp.
        Date turnOpenTime = new Date();
        try {
            ATOMessage atoRequest = new ATOMessage();
            atoRequest.setPosId(posId);
            serialPortConnection.send(atoRequest);
            ATOMessageResponse atoResponse = (ATOMessageResponse)serialPortConnection.getResponse();
            lastCar = atoResponse.getCar();
            if(atoResponse.isCarOk()){
                SubeTATCResponse subeResponse = apiConnection.subeTATC(getToken(), atoResponse.getDataSw(), turnSession, turnOpenTime);
                if(subeResponse.isOk()) {
                    CATOMessage catoRequest = new CATOMessage();
                    catoRequest.setPosId(posId);
                    catoRequest.setDataLg(subeResponse.getDatalg());
                    serialPortConnection.send(catoRequest);
                    CATOMessageResponse catoResponse = (CATOMessageResponse)serialPortConnection.getResponse();
                    lastCar = catoResponse.getCar();
                    if(catoResponse.isCarOk()) {
                        turnOpen = true;
                        LGProperties.setApertureDatetime(turnOpenTime);
                    } else {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn.CATO (sesión %d, fecha: %s): 0x%02X", turnSession, CustomUtils.formatWithTime(turnOpenTime), lastCar));
                        // 0x9997 is the code processSubeResponse turns into the turn-opening error
                        // text.
                        lastCar = 0x9997;
                        boolean ok = false;
                        // The loop stops at the first accepted reversal; each failure is logged
                        // and followed by a sleep of turnReverseDelay, including after the last
                        // attempt.
                        for(int retries = 0; (retries < turnReverseRetries && !ok); retries++){
                            SubeSimpleResponse subeRollBackResponse = apiConnection.subeTATCR(getToken(), atoResponse.getDataSw(), turnSession, turnOpenTime);
                            ok = subeRollBackResponse.isOk();
                            if(!ok){
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTATCR (CATO, sesión %d, fecha: %s) %s: %s", turnSession, CustomUtils.formatWithTime(turnOpenTime), subeRollBackResponse.getCode(), subeRollBackResponse.getMessage()));
                                CustomUtils.sleep(turnReverseDelay);
                            }
                        }
                    }
                } else {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTATC (sesión %d, fecha: %s): %s: %s", turnSession, CustomUtils.formatWithTime(turnOpenTime), subeResponse.getCode(), subeResponse.getMessage()));
                    lastCar = 0x9997;
                    // A refusal not marked reversible gets no reversal call and leaves only
                    // 0x9997.
                    if(subeResponse.isReversible()){
                        boolean ok = false;
                        for(int retries = 0; (retries < turnReverseRetries && !ok); retries++){
                            SubeSimpleResponse subeRollBackResponse = apiConnection.subeTATCR(getToken(), atoResponse.getDataSw(), turnSession, turnOpenTime);
                            ok = subeRollBackResponse.isOk();
                            if(!ok){
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn.subeTATCR (TATC, sesión %d, fecha: %s) %s: %s", turnSession, CustomUtils.formatWithTime(turnOpenTime), subeRollBackResponse.getCode(), subeRollBackResponse.getMessage()));
                                CustomUtils.sleep(turnReverseDelay);
                            }
                        }
                    }
                }
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn.ATO (sesión %d): 0x%02X", turnSession, lastCar));
            }
        } catch (ApiException ex) {
            lastCar = 0;
            lastMessage = "No se pudo realizar la apertura de turno.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn.apiException (sesión %d): %s", turnSession, ex.getMessage()));
            throw new LGException("No se pudo realizar la apertura de turno.", ex);
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Closes a turn: CTO data goes to subeTCTC and the API's datalg is applied with RCTO. On
     * success the close time and the next session number are persisted, data gets the turn summary
     * from RCTO and the stored dates, and exportTransactions runs, so its result is what the
     * method returns. On an RCTO failure, or a reversible API refusal, lastCar becomes 0x9996 and
     * subeTCTCR is retried like the reversal in openTurn, with the session number unchanged.
     */
    public int closeTurn() throws LGException, ApiException {
        // Cleared first, so a failed close leaves getData empty instead of showing an older
        // summary.
        data = new HashMap<>();
        Date turnCloseTime = new Date();
        try {
            CTOMessage ctoRequest = new CTOMessage();
            ctoRequest.setPosId(posId);
            serialPortConnection.send(ctoRequest);
            CTOMessageResponse ctoResponse = (CTOMessageResponse)serialPortConnection.getResponse();
            lastCar = ctoResponse.getCar();
            if(ctoResponse.isCarOk()){
                SubeTCTCResponse subeResponse = apiConnection.subeTCTC(getToken(), ctoResponse.getDataSw(), turnSession, turnCloseTime);
                if(subeResponse.isOk()){
                    RCTOMessage rctoRequest = new RCTOMessage();
                    rctoRequest.setPosId(posId);
                    rctoRequest.setDataLg(subeResponse.getDatalg());
                    serialPortConnection.send(rctoRequest);
                    RCTOMessageResponse rctoResponse = (RCTOMessageResponse)serialPortConnection.getResponse();
                    lastCar = rctoResponse.getCar();
                    if(rctoResponse.isCarOk()){
                        turnOpen = false;
                        LGProperties.setCloseDatetime(turnCloseTime);
                        // The session changes only after the device confirms the close, e.g. 41
                        // becomes 42 and later exports and the next opening use 42; a failed close
                        // keeps 41 for the reversal.
                        turnSession++;
                        LGProperties.setSession(turnSession);
                        data.put("posId", posId);
                        data.put("lgId", lgId);
                        // The opening date comes from LGProperties as stored by the last
                        // successful openTurn, which may have run in an earlier session of the
                        // program.
                        data.put("fechaApertura", LGProperties.getApertureDatetime());
                        data.put("fechaCierre", LGProperties.getCloseDatetime());
                        data.put("saldo", rctoResponse.getSaldoLg());
                        data.put("cantidadRecargas", rctoResponse.getCantidadRecargas());
                        data.put("importeRecargas", rctoResponse.getImporteRecargas());
                        data.put("cantidadVentas", rctoResponse.getCantidadVentas());
                        data.put("importeVentas", rctoResponse.getImporteVentas());
                        data.put("cantidadAnulacionesRecargas", rctoResponse.getCantidadAnulacionesRecargas());
                        data.put("importeAnulacionesRecargas", rctoResponse.getImporteAnulacionesRecargas());
                        data.put("cantidadAnulacionesVentas", rctoResponse.getCantidadAnulacionesVentas());
                        data.put("importeAnulacionesVentas", rctoResponse.getImporteAnulacionesVentas());
                        data.put("cantidadRecargasNoAplicadas", rctoResponse.getCantidadRecargasNoAplicadas());
                        data.put("importeRecargasNoAplicadas", rctoResponse.getImporteRecargasNoAplicadas());
                        data.put("cantidadMigracion", rctoResponse.getCantidadMigracion());
                        data.put("importeMigracion", rctoResponse.getImporteMigracion());
                        data.put("cantidadMigracionNoAplicadas", rctoResponse.getCantidadMigracionNoAplicadas());
                        data.put("importeMigracionNoAplicadas", rctoResponse.getImporteMigracionNoAplicadas());
                        data.put("numeroLote", rctoResponse.getNumeroLote());
                        // Runs after the summary is stored and does not touch data, so the summary
                        // stays available through getData, but the export's code becomes the
                        // returned lastCar.
                        exportTransactions();
                    } else {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("RCTO (sesión %d, fecha: %s): 0x%02X", turnSession, CustomUtils.formatWithTime(turnCloseTime), lastCar));
                        lastCar = 0x9996;
                        boolean ok = false;
                        for(int retries = 0; (retries < turnReverseRetries && !ok); retries++){
                            SubeSimpleResponse subeRollBackResponse = apiConnection.subeTCTCR(getToken(), ctoResponse.getDataSw(), turnSession, turnCloseTime);
                            ok = subeRollBackResponse.isOk();
                            if(!ok) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTCTCR (sesión %d, fecha: %s): %s: %s", turnSession, CustomUtils.formatWithTime(turnCloseTime), subeRollBackResponse.getCode(), subeRollBackResponse.getMessage()));
                                CustomUtils.sleep(turnReverseDelay);
                            }
                        }
                    }
                } else {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTCTC (sesión %d, fecha: %s): %s: %s", turnSession, CustomUtils.formatWithTime(turnCloseTime), subeResponse.getCode(), subeResponse.getMessage()));
                    lastCar = 0x9996;
                    if(subeResponse.isReversible()){
                        boolean ok = false;
                        for(int retries = 0; (retries < turnReverseRetries && !ok); retries++){
                            SubeSimpleResponse subeRollBackResponse = apiConnection.subeTCTCR(getToken(), ctoResponse.getDataSw(), turnSession, turnCloseTime);
                            ok = subeRollBackResponse.isOk();
                            if(!ok){
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTCTCR del retry (sesión %d, fecha: %s): %s: %s", turnSession, CustomUtils.formatWithTime(turnCloseTime), subeRollBackResponse.getCode(), subeRollBackResponse.getMessage()));
                                CustomUtils.sleep(turnReverseDelay);
                            }
                        }
                    }
                }
            }
        } catch (ApiException ex) {
            lastCar = 0;
            lastMessage = "No se pudo realizar el cierre de turno.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.closeTurn.apiException (sesión %d): %s", turnSession, ex.getMessage()));
            throw new LGException("No se pudo realizar el cierre de turno.", ex);
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.closeTurn (sesión %d): %s", turnSession, ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Reads the device credit with CSLG; on success data holds only "saldo". It uses the same
     * emisor value 0xffff as the fallback branch of chargeCredit.
     */
    public int consultLgCredit() throws LGException {
        data = new HashMap<>();
        try {
            CSLGMessage cslgRequest = new CSLGMessage();
            cslgRequest.setPosId(posId);
            cslgRequest.setEmisorId(0xffff);
            serialPortConnection.send(cslgRequest);
            CSLGMessageResponse cslgResponse = (CSLGMessageResponse)serialPortConnection.getResponse();
            lastCar = cslgResponse.getCar();
            if(cslgResponse.isCarOk()){
                data.put("saldo", cslgResponse.getSaldoLg());
            } else {
                lastMessage = "No se pudo consultar el saldo del LG.";
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.consultLgCredit: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Tops up the device credit. SCR answers 0xF00A when credit must be assigned; then subeTSC
     * supplies a datalg, RCR applies it and subeTSCC confirms it to the API. Any other SCR code
     * leads to a CSLG balance read reported with the message that no recharge is needed. A TSC
     * refusal throws ApiException, while a TSCC refusal is only logged because the device has
     * already been credited at that point.
     */
    public int chargeCredit() throws LGException, ApiException {
        data = new HashMap<>();
        try {
            SCRMessage scrRequest = new SCRMessage();
            scrRequest.setPosId(posId);
            serialPortConnection.send(scrRequest);
            SCRMessageResponse scrResponse = (SCRMessageResponse)serialPortConnection.getResponse();
            lastCar = scrResponse.getCar();
            // Here 0xF00A is the trigger for the recharge, not a failure; processSubeResponse
            // words the same code as credit needing to be assigned.
            if(scrResponse.getCar() == 0xF00A){
                SubeSimpleResponse subeResponse = apiConnection.subeTSC(getToken(), scrResponse.getDataSw(), turnSession);
                if(!subeResponse.isOk()){
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCredit.subeTSC: %s: %s", subeResponse.getCode(), subeResponse.getMessage()));
                    throw new ApiException(subeResponse.getCode(), null, String.format("%s: %s", subeResponse.getCode(), subeResponse.getMessage()));
                }
                RCRMessage rcrRequest = new RCRMessage();
                rcrRequest.setPosId(posId);
                rcrRequest.setDataLg(subeResponse.getDatalg());
                serialPortConnection.send(rcrRequest);
                RCRMessageResponse rcrResponse = (RCRMessageResponse)serialPortConnection.getResponse();
                lastCar = rcrResponse.getCar();
                if(rcrResponse.isCarOk()){
                    // data is filled even if this confirmation fails, since RCR has already
                    // changed the device balance.
                    subeResponse = apiConnection.subeTSCC(getToken(), rcrResponse.getDataSw());
                    data.put("saldoAnterior", rcrResponse.getSaldoAnterior());
                    data.put("saldo", rcrResponse.getSaldoActual());
                    if(!subeResponse.isOk()){
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCredit.subeTSCC (reminder: igual se cargó al LG): %s: %s", subeResponse.getCode(), subeResponse.getMessage()));
                    }
                } else {
                    lastMessage = "No se pudo concretar la carga del dispositivo.";
                }
            } else {
                // For any other SCR code, errors included, the device balance is read, and the SCR
                // code in lastCar is replaced by the CSLG code.
                CSLGMessage cslgRequest = new CSLGMessage();
                cslgRequest.setPosId(posId);
                cslgRequest.setEmisorId(0xffff);
                serialPortConnection.send(cslgRequest);
                CSLGMessageResponse cslgResponse = (CSLGMessageResponse)serialPortConnection.getResponse();
                lastCar = cslgResponse.getCar();
                if(cslgResponse.isCarOk()){
                    lastMessage = "No es necesaria la recarga.";
                    data.put("saldo", cslgResponse.getSaldoLg());
                } else {
                    lastMessage = "No se pudo concretar la carga del dispositivo.";
                }
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCredit: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Reads the card's balance, id and sequence number with CSTU; data is replaced only on
     * success, so a failure keeps the previous map.
     */
    public int checkCardsCredit() throws LGException {
        try {
            CSTUMessage cstuRequest = new CSTUMessage();
            cstuRequest.setPosId(posId);
            serialPortConnection.send(cstuRequest);
            CSTUMessageResponse cstuResponse = (CSTUMessageResponse)serialPortConnection.getResponse();
            lastCar = cstuResponse.getCar();
            if(cstuResponse.isCarOk()){
                data = new HashMap<>();
                data.put("saldo", cstuResponse.getSaldoMonedero());
                data.put("tarjetaId", cstuResponse.getTarjetaId());
                data.put("numeroSecuenciaTarjeta", cstuResponse.getNumeroSecuenciaTarjeta());
            } else {
                lastMessage = "No se detectó tarjeta.";
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.checkCardsCredit: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Charges a card: reads it with checkCardsCredit, asks the API to validate the charge (txe
     * with the trailing true), sends CTU, then records the charge with a second txe. If the read
     * fails the method returns its CAR with no charge. An API refusal at validation returns 16; an
     * exception there is rethrown after lastCar is set to 0. After a successful CTU, a recording
     * refusal throws ApiException although the card has already been charged.
     */
    public int chargeCardsCredit(String cardId, double amount) throws LGException, ApiException{
        // Cleared so processSubeResponse's default branch can supply a message if the steps below
        // leave none.
        this.lastMessage = null;
        Map<String, String> txeParams;
        checkCardsCredit();
        if(this.isOk()){
            txeParams = new HashMap<>();
            // The amount is truncated toward zero for both the API and CTU, e.g. 150.75 becomes
            // 150.
            txeParams.put("amount", Integer.toString((int)amount));
            // The cast unboxes the stored value, so checkCardsCredit must have stored a Double
            // under "saldo"; it is the balance before charging.
            txeParams.put("balance", CustomUtils.format((double)data.get("saldo")));
            // The card sequence number from the read identifies the card to the API, while CTU
            // below uses the caller's cardId.
            txeParams.put("card", (String) data.get("numeroSecuenciaTarjeta"));
            try {
                ClientApiResponse apiResponse = apiConnection.txe(getToken(), MainApp.SUBE_ID.toString(), 1, txeParams, true);
                if(apiResponse.isOk() == false){
                    // 16 is what processSubeResponse reports as a connection error when no message
                    // is set; here the API's text is kept in lastMessage instead.
                    lastCar = 16;
                    lastMessage = String.format("%s: %s", apiResponse.getCode(), apiResponse.getMessage());
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit.validateTxe: %s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                    return lastCar;
                }
            } catch(ApiException ex) {
                lastCar = 0;
                lastMessage = String.format("%s : %s", ex.getCode(), (ex.getMessage() != null && ex.getMessage().length() > 0)? ex.getMessage() : "Problemas al querer realizar la carga." );
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit.validateTxe.ApiException: %s - %s", ex.getCode(), ex.getMessage()));
                throw ex;
            }

            data = new HashMap<>();
            try {
                CTUMessage ctuRequest = new CTUMessage();
                ctuRequest.setPosId(posId);
                ctuRequest.setImporteCarga((int)amount);
                ctuRequest.setTarjetaId(cardId);
                serialPortConnection.send(ctuRequest);
                CTUMessageResponse ctuResponse = (CTUMessageResponse)serialPortConnection.getResponse();
                lastCar = ctuResponse.getCar();
                if(ctuResponse.isCarOk()){
                    lastMessage = "Nuevo saldo: " + CustomUtils.format(ctuResponse.getSaldoMonedero());
                    data.put("saldo", ctuResponse.getSaldoMonedero());
                    data.put("monto", amount);
                    data.put("saldoAnterior", ctuResponse.getSaldoAnterior());
                    data.put("tarjetaId", ctuResponse.getTarjetaId());
                    data.put("numeroSecuenciaTarjeta", ctuResponse.getNumeroSecuenciaTarjeta());
                    data.put("fecha", new Date());
                    txeParams = new HashMap<>();
                    txeParams.put("amount", Integer.toString((int)amount));
                    // The balance sent is the one before the charge, matching the value used in
                    // validation.
                    txeParams.put("balance", CustomUtils.format(ctuResponse.getSaldoAnterior()));
                    txeParams.put("card", ctuResponse.getNumeroSecuenciaTarjeta());
                    ClientApiResponse apiResponse = apiConnection.txe(getToken(), MainApp.SUBE_ID.toString(), 1, txeParams);
                    if(apiResponse.isOk() == false){
                        lastCar = 0;
                        lastMessage = String.format("Hubo un error al registrar la carga.%n%s: %s", apiResponse.getCode(), apiResponse.getMessage());
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit.txe: %s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                        throw new ApiException(apiResponse.getCode(), null, String.format("%s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                    }
                } else {
                    // On refusal the device reports the amount it would accept, and that amount is
                    // shown to the user.
                    lastMessage = "Importe válido a cargar: $" + CustomUtils.format(ctuResponse.getImporteValidoACargar());
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit.CTU: 0x%02X", ctuResponse.getCar()));
                }
            } catch (InterruptedException ex) {
                lastCar = 0;
                lastMessage = "Problemas al recuperar la respuesta del comando.";
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit: %s", ex.getMessage()));
                throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
            }
        }
        return lastCar;
    }

    /**
     * Debits a card with DTU, truncating amount like chargeCardsCredit; on success data holds the
     * new and previous balances, amount, card ids and time. No API call is made here.
     */
    public int debitCardsCredit(String cardId, double amount) throws LGException, ApiException{

        data = new HashMap<>();
        try {
            DTUMessage dtuRequest = new DTUMessage();
            dtuRequest.setPosId(posId);
            dtuRequest.setImporteDebitar((int)amount);
            dtuRequest.setTarjetaId(cardId);
            serialPortConnection.send(dtuRequest);
            DTUMessageResponse dtuResponse = (DTUMessageResponse)serialPortConnection.getResponse();
            lastCar = dtuResponse.getCar();
            if(dtuResponse.isCarOk()){
                data.put("saldo", dtuResponse.getSaldoMonedero());
                data.put("monto", amount);
                data.put("saldoAnterior", dtuResponse.getSaldoAnterior());
                data.put("tarjetaId", dtuResponse.getTarjetaId());
                data.put("numeroSecuenciaTarjeta", dtuResponse.getNumeroSecuenciaTarjeta());
                data.put("fecha", new Date());
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Saldo debitado correctamente. " + data.toString());
            } else {
                lastMessage = "No se puede debitar ese monto";
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }

    /**
     * Reverses a card charge with ACTU, which needs the card's purse transaction counter as well
     * as amount and id; on success data is replaced and the API is told through reverseTxe.
     * Without API connectivity it returns 16 before touching the device, so the card is left
     * unchanged when the API cannot be reached. An API refusal after ACTU throws ApiException with
     * the device already reversed.
     */
    public int rollbackChargeCardsCredit(String cardId, double amount, int transactions) throws LGException, ApiException {
        if(!hasConnectivity()){
            this.lastCar = 16;
            return lastCar;
        }
        try {
            ACTUMessage actuRequest = new ACTUMessage();
            actuRequest.setPosId(posId);
            actuRequest.setImporteAnular((int)amount);
            actuRequest.setTarjetaId(cardId);
            actuRequest.setContadorTransaccionesMonedero(transactions);
            serialPortConnection.send(actuRequest);
            ACTUMessageResponse actuResponse = (ACTUMessageResponse)serialPortConnection.getResponse();
            lastCar = actuResponse.getCar();
            if(actuResponse.isCarOk()){
                data = new HashMap<>();
                data.put("saldo", actuResponse.getSaldoMonedero());
                data.put("saldoAnterior", actuResponse.getSaldoAnterior());
                data.put("tarjetaId", actuResponse.getIdTarjeta());
                data.put("importeAnulado", actuResponse.getImporteAnulado());
                data.put("numeroSecuenciaTarjeta", actuResponse.getNumeroSecuenciaTarjeta());
                data.put("fecha", new Date());
                // The card sequence number from the ACTU reply tells the API which charge to
                // reverse.
                ClientApiResponse apiResponse = apiConnection.reverseTxe(getToken(), actuResponse.getNumeroSecuenciaTarjeta());
                if(apiResponse.isOk() == false) {
                    lastCar = 0;
                    lastMessage = String.format("Hubo un error al anular la carga.%n%s: %s", apiResponse.getCode(), apiResponse.getMessage());
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.rollbackChargeCardsCredit.reverseTxe: %s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                    throw new ApiException(apiResponse.getCode(), null, String.format("%s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                }
            } else {
                lastMessage = "Hubo un error al anular la carga.";
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.rollbackChargeCardsCredit.ACTU: 0x%02X", actuResponse.getCar()));
            }
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.rollbackChargeCardsCredit: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }
        return lastCar;
    }


    /**
     * Applies pending card updates: CSTU with the news flag asks whether news exists; if so, its
     * data goes to subeNews, each returned cryptogram is sent with CAPP until one fails, and the
     * collected results are reported with subeNewsR. If the API says more news remain, the method
     * calls itself and starts again with a new CSTU. A failed CAPP with 0x931C skips the report
     * and returns CAR_OK.
     */
    public int checkNews() throws LGException, ApiException {
        try {
            CSTUMessage cstuRequest = new CSTUMessage();
            cstuRequest.setPosId(posId);
            // Flags the request as a news check; the same method name on the reply tells whether
            // news is pending.
            cstuRequest.verificarNovedades();
            serialPortConnection.send(cstuRequest);
            CSTUMessageResponse cstuResponse = (CSTUMessageResponse)serialPortConnection.getResponse();
            lastCar = cstuResponse.getCar();
            if(cstuResponse.isCarOk() && cstuResponse.verificarNovedades()) {
                // The request data combines the card reply with the red id, posId and getRfu value
                // from LGProperties.
                int[] data = cstuResponse.getDataLg(LGProperties.getRedId(), posId, LGProperties.getRfu());
                SubeNewsResponse subeResponse = apiConnection.subeNews(getToken(), LGMessage.asHexString(data));
                subeResponse.getDatalg();
                // Only the CAR inside the API reply decides whether cryptograms are applied;
                // otherwise its message becomes lastMessage.
                if(subeResponse.getCar() == LGMessage.CAR_OK) {
                    // Red ID y POS ID en orden inverso de bytes, seguidos del ID de tarjeta
                    String dataLg = "";
                    // Both red id and posId are expanded to 4 bytes and appended from last to
                    // first; if asHexArray returned {0x00, 0x00, 0x01, 0x02}, the text added would
                    // be "02010000".
                    int[] hexBytes = LGMessage.asHexArray(LGProperties.getRedId().intValue(), 4);
                    for(int i = hexBytes.length; i > 0; i--)
                        dataLg += String.format("%02X", hexBytes[i-1]);
                    hexBytes = LGMessage.asHexArray(posId, 4);
                    for(int i = hexBytes.length; i > 0; i--)
                        dataLg += String.format("%02X", hexBytes[i-1]);
                    dataLg += cstuResponse.getTarjetaId();
                    boolean isOk = true;
                    boolean ignoreNews = false;
                    String cappResults = "";
                    int sent = 0;
                    // Stops at the first rejected or malformed CAPP reply, so sent counts only the
                    // cryptograms actually sent, the failing one included.
                    for(int i = 0; i < subeResponse.getNewsQuantity() && isOk; i++) {
                        CAPPMessage cappRequest = new CAPPMessage();
                        cappRequest.setPosId(posId);
                        cappRequest.setTarjetaId(cstuResponse.getTarjetaId());
                        // Each cryptos entry is used as a pair: element 1 is the cryptogram for
                        // the card, element 0 is echoed back in the report.
                        cappRequest.setCriptograma(subeResponse.getCryptos().get(i).get(1));
                        serialPortConnection.send(cappRequest);
                        CAPPMessageResponse cappResponse = (CAPPMessageResponse) serialPortConnection.getResponse();
                        lastCar = cappResponse.getCar();
                        sent++;
                        cappResults += subeResponse.getCryptos().get(i).get(0);
                        hexBytes = LGMessage.asHexArray(cappResponse.getCar(), 2);
                        // The CAR is written as two bytes in reverse order; if asHexArray(0x931C,
                        // 2) returned {0x93, 0x1C}, this would append "1C93".
                        cappResults += String.format("%02X%02X", hexBytes[1], hexBytes[0]);
                        isOk = cappResponse.isValid() && cappResponse.isCarOk();
                        if(!isOk) {
                            // Only the last failure decides, and since the loop ends at the first
                            // one, there is exactly one.
                            ignoreNews = cappResponse.getCar() == 0x931C;
                            lastMessage = String.format("CAPP inválido: 0x%02X", lastCar);
                        }
                    }
                    // Two hex digits of count precede the per-cryptogram results, e.g. two CAPP
                    // sent adds "02"; the report thus holds red id, posId, card id, count, then
                    // pairs of cryptogram id and CAR.
                    dataLg += String.format("%02X", sent);
                    dataLg += cappResults;
                    // For 0x931C nothing is reported to the API and the method returns CAR_OK,
                    // leaving the "CAPP inválido" text in lastMessage.
                    if(ignoreNews){
                        lastCar = LGMessage.CAR_OK;
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Lg.checkNews CAPP: 0x93C1");
                    }else {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.checkNews CAPP: 0x%02X. En caso de cortar el CAPP por error debo mandar las respuestas recibidas.", lastCar));
                        // The report is sent also when the CAPP loop stopped on an error, so the
                        // API receives the results gathered so far.
                        SubeSimpleResponse subeSimpleResponse = apiConnection.subeNewsR(getToken(), dataLg);
                        if(!subeSimpleResponse.isOk()){
                            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.checksNews.subeNewsR: %s: %s", subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                            throw new ApiException(subeSimpleResponse.getCode(), null, "Problemas al recuperar la respuesta del comando.");
                        }
                        lastCar = LGMessage.CAR_OK;
                        if(subeResponse.hasMore()){
                            // The nested call overwrites lastCar and lastMessage, so the caller
                            // sees the outcome of the last batch; recursion stops once the card no
                            // longer flags news or the API reports no more.
                            checkNews();
                        }
                    }
                } else {
                    lastMessage = subeResponse.getMessage();
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.checksNews.subeNews: %s: %s, CAR 0x%02X", subeResponse.getCode(), subeResponse.getMessage(), subeResponse.getCar()));
                }
            }else{
                // Also reached when CSTU itself fails; lastCar then keeps the CSTU code.
                lastMessage = "No hace falta verificar novedades.";
            }
            
        } catch (InterruptedException ex) {
            lastCar = 0;
            lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.debitCard: %s", ex.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", ex);
        }

        return lastCar;
    }

    /**
     * Reopens the serial link: closes it, waits secondsToWait × 1000 (5 gives 5000) and reconnects
     * to the port from LGProperties, which may differ from the name given to the constructor.
     * initialized is cleared only when the connect succeeds, so initialize has to run again
     * afterwards.
     */
    public void reconnectLg(int secondsToWait) throws LGException {
        disconnect();                                                   // Closes the connection
        CustomUtils.sleep(secondsToWait * 1000);                        // Waits before reopening the connection
        try {
            serialPortConnection.connect(LGProperties.getPortName());  // Reopens the connection
            initialized = false;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("SerialPort connect (%s): %s", LGProperties.getPortName(), ex.toString()));
            throw new LGException("No se pudo conectar el dispositivo.", ex);
        }
    }
    
    public String getSamPin() {
        return samPin;
    }

    public void setSamPin(String samPin) {
        this.samPin = samPin;
    }

    public int getPosId() {
        return posId;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }
    
    public long getLgId() {
        return lgId;
    }

    public void setLgId(long lgId) {
        this.lgId = lgId;
    }
    
    public String getSamId() {
        return samId;
    }

    public void setSamId(String samId) {
        this.samId = samId;
    }
    
    public void setInvalidPins(int invalidPins) {
        this.invalidPins = invalidPins;
    }

    public void setTctcInit(boolean tctcInit) {
        this.tctcInit = tctcInit;
    }

    public void setApp(MainApp app) {
        this.app = app;
    }
    
    /**
     * Delegates to app, so setApp is a precondition for every API call.
     */
    public String getToken(){
        return app.getToken();
    }

    public int getLastCar() {
        return lastCar;
    }

    public String getLastMessage() {
        return lastMessage;
    }
    
    /**
     * Returns the live map, not a copy; the next operation that resets data replaces the field, so
     * a reference kept by a caller does not see later results.
     */
    public Map<String, Object> getData(){
        return this.data;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isTurnOpen() {
        return turnOpen;
    }

    public boolean isOperative() {
        return operative;
    }
    
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True only when the latest stored code equals CAR_OK, whichever step stored it.
     */
    public boolean isOk() {
        return lastCar == LGMessage.CAR_OK;
    }

    public long getTurnSession() {
        return turnSession;
    }

    public void setTurnSession(long turnSession) {
        this.turnSession = turnSession;
    }

    public void setTurnReverseRetries(int turnReverseRetries) {
        this.turnReverseRetries = turnReverseRetries;
    }

    public void setTurnReverseDelay(int turnReverseDelay) {
        this.turnReverseDelay = turnReverseDelay;
    }

    public void setCancelNewsTimeout(int cancelNewsTimeout) {
        this.cancelNewsTimeout = cancelNewsTimeout;
    }

    public MainApp getApp() {
        return app;
    }

    /**
     * Any ApiException from the version request counts as no connectivity; the version itself is
     * ignored and other exceptions propagate.
     */
    protected boolean hasConnectivity(){
        try {
            apiConnection.getServerVersion();
            return true;
        } catch(ApiException ex) {
            return false;
        }
    }
}
