/*
 * Runs the device operations inherited from LG as JavaFX background tasks, each shown through a
 * WorkIndicatorDialog built on the application's primary stage. Most task methods wrap one
 * inherited command, pass its outcome through processSubeResponse and store the number in the
 * shared result field. Two methods drive the serial exchange themselves: one initializes the
 * device without loading tables and marks that tables are pending, and the other loads diffusion
 * tables in chunks and reports progress. Callers are expected to run the initialization, read
 * hasToUpdateTables, and then start the table update if needed.
 */
package ar.com.qualavan;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.VL2ApiConnection;
import ar.com.qualavan.api.responses.SubeTDIFResponse;
import ar.com.qualavan.api.responses.SubeTILGResponse;
import ar.com.qualavan.control.WorkIndicatorDialog;
import ar.com.qualavan.lg.LG;
import ar.com.qualavan.lg.LGException;
import ar.com.qualavan.lg.LGMessage;
import ar.com.qualavan.lg.request.ATDMessage;
import ar.com.qualavan.lg.request.CINIMessage;
import ar.com.qualavan.lg.request.INIMessage;
import ar.com.qualavan.lg.request.OIDMessage;
import ar.com.qualavan.lg.request.VTDMessage;
import ar.com.qualavan.lg.response.ATDMessageResponse;
import ar.com.qualavan.lg.response.CINIMessageResponse;
import ar.com.qualavan.lg.response.INIMessageResponse;
import ar.com.qualavan.lg.response.OIDMessageResponse;
import ar.com.qualavan.lg.response.VTDMessageResponse;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

/**
 * Adds dialog-backed task wrappers to LG, reusing its serial connection, API connection, posId,
 * lastCar and lastMessage state.
 */
public class LGTask extends LG {
    /**
     * Last code produced by processSubeResponse in any wrapper task; it is shared by all tasks, so
     * it keeps the value of whichever task last wrote it.
     */
    private int result;
    /**
     * Set to true only after a CINI answer with an OK code, and cleared when a table update
     * starts.
     */
    private boolean updateTables = false;

    /**
     * Passes both arguments to LG; any LGException it raises reaches the caller, and no object is
     * returned.
     */
    public LGTask(VL2ApiConnection apiConnection, String serialPortName) throws LGException {
        super(apiConnection, serialPortName);
    }

    /**
     * Creates a dialog on the primary stage, hands it the task and its label through exec, and
     * returns that dialog so callers can work with it.
     */
    private WorkIndicatorDialog runTask(Task task, String label) {
        WorkIndicatorDialog workIndicatorDialog = new WorkIndicatorDialog(getApp().getPrimaryStage());
        workIndicatorDialog.exec(task, label);
        return workIndicatorDialog;
    }

    /**
     * Same as runTask, but uses execCancellable and also passes the timeout value on to the
     * dialog.
     */
    private WorkIndicatorDialog runCancellableTask(Task task, String label, int timeout) {
        WorkIndicatorDialog workIndicatorDialog = new WorkIndicatorDialog(getApp().getPrimaryStage());
        workIndicatorDialog.execCancellable(task, label, timeout);
        return workIndicatorDialog;
    }

    // task commands
    public WorkIndicatorDialog taskInitializeSube() {
        // The catch only logs when the cause is an LGException or an ApiException, then returns
        // null; other exceptions are dropped without a log line.
        try {
            Task<Integer> task =
                    new Task<Integer>() {
                        @Override
                        protected Integer call() throws LGException, ApiException {
                            // Stores the processed code in result so that later wrappers, such as
                            // taskReconnectLg, can still read it.
                            result = LGTask.super.processSubeResponse(LGTask.super.initializeSube());
                            return result;
                        }
                    };
            return runTask(task, getApp().getResources().getString("main_app.actions.initializing_sube"));
        } catch (Exception e) {
            if (e.getCause() instanceof LGException)
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "LGTask LGException: " + e.getMessage());
            else
                if (e.getCause() instanceof ApiException)
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "LGTask ApiException: " + e.getMessage());
            return null;
        }
    }

    /**
     * Wraps LG.initialize the same way taskInitializeSube wraps initializeSube, with the same
     * logging and null return on failure.
     */
    public WorkIndicatorDialog taskInitialize() {
        try {
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call()  throws LGException, ApiException {
                    result = LGTask.super.processSubeResponse(LGTask.super.initialize());
                    return result;
                }
            };
            return runTask(task, getApp().getResources().getString("main_app.actions.initializing"));
        } catch (Exception e) {
            if (e.getCause() instanceof LGException)
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "LGTask LGException: " + e.getMessage());
            else
                if (e.getCause() instanceof ApiException)
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "LGTask ApiException: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs the initialization handshake directly so that diffusion tables are not loaded; a
     * successful run only sets updateTables, leaving the load to taskUpdateDiffusionTables.
     */
    public WorkIndicatorDialog taskInitializeWithoutUpdate() {
        try {
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call()  throws LGException, ApiException {
                // Order of steps: OID, then INI, then the subeTILG API call, then CINI; each step
                // runs only when the previous device answer carries an OK code.
                LGMessage oidMessage;
                INIMessage iniMessage;
                CINIMessage ciniMessage;
                try {
                    // check oid
                    oidMessage = new OIDMessage();
                    serialPortConnection.send(oidMessage);
                    OIDMessageResponse oidResponse = (OIDMessageResponse)serialPortConnection.getResponse();
                    // If the OID code is not OK, no further step runs and the task returns this
                    // code as it is.
                    lastCar = oidResponse.getCar();
                    if (oidResponse.isCarOk()) {
                        // check ini
                        iniMessage = new INIMessage();
                        iniMessage.setPosId(posId);
                        serialPortConnection.send(iniMessage);
                        INIMessageResponse iniResponse = (INIMessageResponse)serialPortConnection.getResponse();
                        // The INI data is kept in lastDataSw because later calls send it to
                        // subeTILG here and to subeTDIF in the table update.
                        lastDataSw = iniResponse.getDataSw();
                        lastCar = iniResponse.getCar();
                        if (iniResponse.isCarOk()) {
                            // subeTILG
                            SubeTILGResponse subeTILGResponse = apiConnection.subeTILG(getToken(), lastDataSw);
                            if (!subeTILGResponse.isOk()) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.subeTILG: %s: %s", subeTILGResponse.getCode(), subeTILGResponse.getMessage()));
                                // lastCar is set to 0 so the task's return value is not mistaken
                                // for a device code, and the API code and message go into
                                // lastMessage for display.
                                lastCar = 0;
                                lastMessage = String.format("No se pudo inicializar el dispositivo.%n%s: %s", subeTILGResponse.getCode(), subeTILGResponse.getMessage());
                                throw new LGException("No se pudo inicializar el dispositivo.");
                            }
                            // send cini
                            ciniMessage = new CINIMessage();
                            ciniMessage.setPosId(posId);
                            ciniMessage.setDataLg(subeTILGResponse.getDatalg());
                            ciniMessage.setContextoId(subeTILGResponse.getIdContext());
                            serialPortConnection.send(ciniMessage);
                            CINIMessageResponse ciniResponse = (CINIMessageResponse)serialPortConnection.getResponse();
                            lastCar = ciniResponse.getCar();
                            if (!ciniResponse.isCarOk()) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.CINI: 0x%02X", ciniResponse.getCar()));
                                lastMessage = "No se pudo inicializar el dispositivo.";
                                throw new LGException("No se pudo inicializar el dispositivo.");
                        }
                            // Only reached when OID, INI, the API call and CINI all succeed.
                            updateTables = true;
                        }
                    }
                } catch (ApiException e) {
                    // API failures and interrupted waits are both turned into LGException, with
                    // lastCar set to 0 and a message in lastMessage, so the task fails with that
                    // exception.
                    lastCar = 0;
                    lastMessage = "Error al inicializar.";
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.apiException: %s", e.getMessage()));
                    throw new LGException("Problemas al recuperar Error al inicializar.", e);
                } catch (InterruptedException e) {
                    lastCar = 0;
                    lastMessage = "Problemas al recuperar la respuesta del comando.";
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Lg.initialize: %s", e.getMessage()));
                    throw new LGException("Problemas al recuperar la respuesta del comando.", e);
                }
                // Returns the last device code, not the result field, so result keeps its earlier
                // value.
                return lastCar;
                }
            };
            return runTask(task, getApp().getResources().getString("main_app.actions.initializing"));
        } catch (Exception e) {
            if (e.getCause() instanceof LGException)
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "LGTask LGException: " + e.getMessage());
            else
                if (e.getCause() instanceof ApiException)
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "LGTask ApiException: " + e.getMessage());
                return null;
        }
    }

    /**
     * Uses the cancellable dialog with cancelNewsTimeout; the other wrappers use a dialog without
     * a timeout.
     */
    public WorkIndicatorDialog taskCheckNews() throws LGException, ApiException {
        Task<Integer> task =
                new Task<Integer>() {
                    @Override
                    protected Integer call() throws LGException, ApiException {
                        result = LGTask.super.processSubeResponse(LGTask.super.checkNews());
                        return result;
                    }
                };
        return runCancellableTask(task, getApp().getResources().getString("main_app.actions.checking_news"), cancelNewsTimeout);
    }

    /**
     * Both arguments are captured by the task and passed unchanged to LG.chargeCardsCredit when
     * the task runs.
     */
    public WorkIndicatorDialog taskChargeCardsCredit(String tarjetaId, double amount) throws LGException, ApiException {
        Task<Integer> task =
                new Task<Integer>() {
                    @Override
                    protected Integer call() throws LGException, ApiException {
                        result = LGTask.super.processSubeResponse(LGTask.super.chargeCardsCredit(tarjetaId, amount));
                        return result;
                    }
                };
        return runTask(task, getApp().getResources().getString("main_app.actions.charging_card"));
    }

    /**
     * Passes the card id, amount and transaction count unchanged to LG.rollbackChargeCardsCredit
     * inside the task.
     */
    public WorkIndicatorDialog taskRollbackChargeCardsCredit(String tarjetaId, double amount, int transactionsCount) throws LGException, ApiException {
        Task<Integer> task =
                new Task<Integer>() {
                    @Override
                    protected Integer call() throws LGException, ApiException {
                        result = LGTask.super.processSubeResponse(LGTask.super.rollbackChargeCardsCredit(tarjetaId, amount, transactionsCount));
                        return result;
                    }
                };
        return runTask(task, getApp().getResources().getString("main_app.actions.rollbacking_charge_card"));
    }

    /**
     * Wraps LG.openTurn and stores its processed code in result.
     */
    public WorkIndicatorDialog taskOpenTurn() throws LGException, ApiException {
        Task<Integer> task =
                new Task<Integer>() {
                    @Override
                    protected Integer call() throws LGException, ApiException {
                        result = LGTask.super.processSubeResponse(LGTask.super.openTurn());
                        return result;
                    }
                };
        return runTask(task, getApp().getResources().getString("main_app.actions.opening_turn"));
    }

    /**
     * Wraps LG.closeTurn and stores its processed code in result.
     */
    public WorkIndicatorDialog taskCloseTurn() throws LGException, ApiException{
        Task<Integer> task =
                new Task<Integer>() {
                    @Override
                    protected Integer call() throws LGException, ApiException {
                        result = LGTask.super.processSubeResponse(LGTask.super.closeTurn());
                        return result;
                    }
                };
        return runTask(task, getApp().getResources().getString("main_app.actions.closing_turn"));
    }

    /**
     * Reconnects through LG.reconnectLg with 20 as its argument.
     */
    public WorkIndicatorDialog taskReconnectLg() throws LGException, ApiException {
        Task<Integer> task =
                new Task<Integer>() {
                    @Override
                    protected Integer call() throws LGException, ApiException {
                        LGTask.super.reconnectLg(20);
                        // reconnectLg's outcome is not processed, so the task returns whatever
                        // result holds from an earlier task, or 0 if none ran.
                        return result;
                    }
                };
        return runTask(task, getApp().getResources().getString("main_app.actions.updating_firmware"));
    }

    /**
     * Loads diffusion tables into the device: VTD asks for the table state, and while the answer
     * is 0xF003 the tables are fetched through subeTDIF and sent as ATD chunks, and then VTD is
     * asked again.
     */
    public WorkIndicatorDialog taskUpdateDiffusionTables() throws LGException, ApiException {
        Task<Integer> task =
                new Task<Integer>() {
                    @Override
                    protected Integer call() throws Exception {
                        // Cleared first, so a failed or interrupted update does not leave the flag
                        // set from the earlier initialization.
                        updateTables = false;
                        try {
                            VTDMessage vtdMessage = new VTDMessage();
                            vtdMessage.setPosId(posId);
                            serialPortConnection.send(vtdMessage);
                            VTDMessageResponse vtdResponse = (VTDMessageResponse)serialPortConnection.getResponse();
                            lastCar = vtdResponse.getCar();
System.out.println("taskUpdateDiffusionTables_2");
                            int updateTries = 0;
                            // Stops when VTD no longer answers 0xF003, when
                            // updateDiffusionTablesRetries rounds have run, or when the device
                            // answers 0x9009. If subeTDIF fails, vtdResponse is unchanged and the
                            // loop keeps calling the API until the retries run out.
                            while ((vtdResponse.getCar() == 0xF003) && (updateTries < updateDiffusionTablesRetries) && (lastCar != 0x9009)) {
                                updateTries++;
                                // subeTDIF
                                SubeTDIFResponse subeTDIFResponse = apiConnection.subeTDIF(getToken(), lastDataSw);
                                if (subeTDIFResponse.isOk()) {
                                    List<String> dataLgs = subeTDIFResponse.getDatalgs();
                                    // Each data string is sent in pieces of at most 560
                                    // characters.
                                    int maxBlockLength = 560;
                                    int numeroSecuencia = 0;
                                    for (int iData = 0; (iData < dataLgs.size()) && (lastCar != 0x9009); iData++) {
                                        String data = dataLgs.get(iData);
                                        // The \G lookbehind splits after every 560 characters,
                                        // keeping the remainder; a string of 1200 characters gives
                                        // pieces of 560, 560 and 80, and a string of 300 gives one
                                        // piece.
                                        String chunks[] = data.split("(?<=\\G.{" + maxBlockLength + "})");
                                        Logger.getLogger(getClass().getName()).log(Level.INFO, "nSecuencia_" + (numeroSecuencia / chunks.length) + "/" + dataLgs.size());
                                        for (int iDataPart = 0; (iDataPart < chunks.length) && (lastCar != 0x9009); iDataPart++) {
                                            String dataPart = chunks[iDataPart];

                                            // The sequence number runs across all pieces of all
                                            // data strings in one round and restarts at 0 in the
                                            // next round: two strings of 1200 and 300 characters
                                            // are sent as 1, 2, 3 and then 4.
                                            numeroSecuencia++;
                                            ATDMessage atdMessage = new ATDMessage();
                                            atdMessage.setPosId(posId);
                                            atdMessage.setNumeroSecuencia(numeroSecuencia);
                                            atdMessage.setDataLg(dataPart);
                                            serialPortConnection.send(atdMessage);
                                            ATDMessageResponse atdResponse = (ATDMessageResponse) serialPortConnection.getResponse();
                                            lastCar = atdResponse.getCar();
                                            int tries = 0;
                                            // A chunk is resent at most three more times, and only
                                            // while the answer is valid, not OK and not 0x9009;
                                            // after that the loop moves on to the next chunk
                                            // whatever the code.
                                            while ((tries < 3) && !atdResponse.isCarOk() && (lastCar != 0x9009) && atdResponse.isValid()) {
                                                tries++;
                                                // A retry resends the chunk with its own sequence
                                                // number; the counter stays where it is.
                                                atdMessage.setNumeroSecuencia(numeroSecuencia);
                                                serialPortConnection.send(atdMessage);
                                                atdResponse = (ATDMessageResponse) serialPortConnection.getResponse();
                                                lastCar = atdResponse.getCar();
                                            }
                                        }
                                        // Work done is the number of chunks sent, and the total is
                                        // the number of data strings.
                                        updateProgress(numeroSecuencia, dataLgs.size());
                                    }

                                    // After 0x9009 no VTD is sent; continue returns to the loop
                                    // test, which fails because lastCar is 0x9009, so the round
                                    // ends there.
                                    if (lastCar == 0x9009) {
                                        Logger.getLogger(getClass().getName()).log(Level.INFO, "Lg.updateDiffusionTables.ATD: 0x9009, actualizaci\u00f3n de firmware necesaria.");
                                        continue;
                                    }
                                    Logger.getLogger(getClass().getName()).log(Level.INFO, String.format("Lg.updateDiffusionTables.ATD: 0x%02X - %s", lastCar, lastMessage));
                                    // send vtd
                                    vtdMessage = new VTDMessage();
                                    vtdMessage.setPosId(posId);
                                    serialPortConnection.send(vtdMessage);
                                    vtdResponse = (VTDMessageResponse) serialPortConnection.getResponse();
                                    lastCar = vtdResponse.getCar();
                                } else
                                    lastMessage = subeTDIFResponse.getMessage();
                            }
                            // Both 0x9000 and 0x9009 count as a finished update here; any other
                            // final code only logs a warning and sets lastMessage, and the task
                            // still returns normally.
                            if ((lastCar != 0x9000) && (lastCar != 0x9009)) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Lg.updateDiffusionTables.VTD: 0x%02X", lastCar));
                                lastMessage = "No se pudieron actualizar las tablas de difusi\u00f3n (" + lastMessage + ")";
                            }
                        } catch (InterruptedException e) {
                            // Only an interrupted wait makes the task fail; it is rethrown as
                            // LGException, and initialized is not set.
                            lastCar = 0;
                            lastMessage = "Problemas al recuperar la respuesta del comando.";
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format("Lg.updateDiffusionTables: %s", e.getMessage()));
                            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
                        }
                        // Set on every normal return, even when the final code was a failure code.
                        initialized = true;
                        return lastCar;
                    }
                };
        // The dialog is returned to the caller together with the listener below, so progress
        // updates reach that same dialog.
        WorkIndicatorDialog workIndicatorDialog = runTask(task, getApp().getResources().getString("main_app.actions.updating_firmware"));
        // Each progress change from updateProgress rewrites the dialog text with the new progress
        // value.
        task.progressProperty().addListener((obs, oldProgress, newProgress) ->
                workIndicatorDialog.updateText("Actualizando tablas de difusi\u00f3n "+newProgress));

        return workIndicatorDialog;
    }

    /**
     * Reports whether the last taskInitializeWithoutUpdate reached a successful CINI since the
     * last table update began.
     */
    public boolean hasToUpdateTables() {
        return updateTables;
    }
}
