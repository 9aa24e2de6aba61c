/*
 * Tests LG.processSubeResponse through a subclass whose recovery steps take their CARs from a
 * script and do not talk to a device. Each recovery case checks which steps ran and in what order,
 * the CAR returned, the message left behind, and that every scripted CAR was used. A second test
 * covers informational codes, which keep the previous lastCar, and fallback messages, which only
 * fill a null or empty message. A third test sets the private operative field by reflection and
 * checks which codes take the LG out of service and which ones set the turn state.
 */
package ar.com.qualavan.lg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * LG.processSubeResponse: the message for each kind of CAR, the recovery codes that re-run a
 * device step, and the operative / turnOpen flags. The recovery steps are replaced by scripted
 * CARs, so no port is opened.
 */
class LGProcessSubeResponseTest {

    /** Each recovery step records its name and answers the next scripted CAR, as the real ones set lastCar. */
    static class ScriptedLG extends LG {
        /**
         * Step names in call order, compared as a whole list so that a missing, extra or reordered
         * step fails.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Consumed from the front; pop throws when a step runs more times than the script allows,
         * so an unexpected extra step ends the test with an exception.
         */
        final Deque<Integer> cars;

        ScriptedLG(Integer... cars) {
            this.cars = new ArrayDeque<>(List.of(cars));
        }

        int step(String name) {
            calls.add(name);
            // lastCar must be written because processSubeResponse can return lastCar instead of
            // the CAR it was given, as the informational test shows with 0x9301 returning 0x9000.
            lastCar = cars.pop();
            return lastCar;
        }

        @Override public int register() { return step("register"); }
        @Override public int initialize() { return step("initialize"); }
        @Override public int initializeSube() { return step("initializeSube"); }
        @Override public int exportTransactions() { return step("exportTransactions"); }
    }

    private static void assertRecovery(int car, List<Integer> stepCars, List<String> calls, int result, String message) throws Exception {
        ScriptedLG lg = new ScriptedLG(stepCars.toArray(new Integer[0]));
        // 0x36 is the command sent along with the CAR; it appears in the fallback text "LG_0x36
        // ...".
        int got = lg.processSubeResponse(car, 0x36);
        // The CAR in four hex digits labels every assertion, for example 0x9003, so a failure
        // names the case.
        String code = String.format("0x%04X", car);
        assertEquals(calls, lg.calls, code);
        assertEquals(result, got, code);
        if (message != null) assertEquals(message, lg.getLastMessage(), code);
        // An empty script proves that no scripted step was skipped.
        assertTrue(lg.cars.isEmpty(), code);
    }

    @Test
    void recoveryCodesRunTheirStepAndChainFromInitializationIntoTurnOpening() throws Exception {
        // register, then its own 0x9004 asks for initialize, whose success opens the turn
        assertRecovery(0x9003, List.of(0x9004, 0x9000, 0x9000), List.of("register", "initialize", "initializeSube"), 0x9000, "Identificación requerida.");
        // 0x9007 and 0x9011 run only register; passing null skips the message check for 0x9007.
        assertRecovery(0x9007, List.of(0x9000), List.of("register"), 0x9000, null);
        assertRecovery(0x9011, List.of(0x9000), List.of("register"), 0x9000, "Identificación requerida.");
        assertRecovery(0x9004, List.of(0x9000, 0x9000), List.of("initialize", "initializeSube"), 0x9000, "Inicialización requerida.");
        assertRecovery(0x900A, List.of(0x9000, 0x9000), List.of("initialize", "initializeSube"), 0x9000, "Actualización requerida.");
        // Unlike 0x9004 and 0x900A, the 0x900E message starts with its own code.
        assertRecovery(0x900E, List.of(0x9000, 0x9000), List.of("initialize", "initializeSube"), 0x9000, "0x900E: Límite de horas sin inicializar.");
        // 0xF003 runs the same chain as 0x9004, with no message checked.
        assertRecovery(0xF003, List.of(0x9000, 0x9000), List.of("initialize", "initializeSube"), 0x9000, null);
        // 0x900D goes straight to initializeSube without running initialize.
        assertRecovery(0x900D, List.of(0x9000), List.of("initializeSube"), 0x9000, "Apertura de turno ya efectuada.");
        // a failed initialization does not go on to open the turn, and its CAR is the result
        assertRecovery(0x9004, List.of(0x9306), List.of("initialize"), 0x9306, "Inicialización requerida.");
        // The final message is the text for the failed step's CAR 0x9306 rather than for 0xF011,
        // so a failing step's CAR replaces the message.
        assertRecovery(0xF011, List.of(0x9306), List.of("exportTransactions"), 0x9306, "0x9306: Error de lectura. Vuelva a intentarlo.");
    }

    @Test
    void informationalCodesSetTheirMessageAndKeepTheLastCar() throws Exception {
        ScriptedLG lg = new ScriptedLG();
        lg.lastCar = 0x9000;
        // A card error returns the earlier lastCar 0x9000, not 0x9301, and only sets its message.
        assertEquals(0x9000, lg.processSubeResponse(0x9301, 0x37));
        assertEquals("0x9301: No se ha detectado una tarjeta. Vuelva a intentarlo.", lg.getLastMessage());
        // success of a command other than initialization runs nothing
        assertEquals(0x9000, lg.processSubeResponse(0x9000, 0x37));
        // Neither call ran a recovery step.
        assertTrue(lg.calls.isEmpty());

        // fallbacks only fill an empty message
        lg.lastMessage = null;
        // With a null message, the unlisted CAR 0x6A82 gets a fallback built from the command and
        // the CAR in hex.
        lg.processSubeResponse(0x6A82, 0x36);
        assertEquals("LG_0x36 0x6A82", lg.getLastMessage());
        // A CAR of 0 leaves a non-empty message unchanged; the next call shows it filling an empty
        // one.
        lg.processSubeResponse(0);
        assertEquals("LG_0x36 0x6A82", lg.getLastMessage());
        lg.lastMessage = "";
        lg.processSubeResponse(0);
        assertEquals("Verifique la conexión con el LG.", lg.getLastMessage());
        lg.lastMessage = "";
        // CAR 16 writes its connection-error text only because the message was empty.
        lg.processSubeResponse(16);
        assertEquals("Error de conexión.", lg.getLastMessage());
        lg.lastMessage = null;
        lg.processSubeResponse(1);
        lg.processSubeResponse(0x931C);
        // CARs 1 and 0x931C set no message, so it stays null.
        assertNull(lg.getLastMessage());
    }

    @Test
    void deviceAndSwitchErrorsTakeTheLgOutOfServiceAndTurnCodesSetTheTurnState() throws Exception {
        ScriptedLG lg = new ScriptedLG();
        var operative = LG.class.getDeclaredField("operative");
        operative.setAccessible(true);
        // operative is forced to true first so that the test can watch particular codes clear it.
        operative.setBoolean(lg, true);

        lg.processSubeResponse(0x9301);
        assertTrue(lg.isOperative(), "a card error keeps the LG operative");
        lg.processSubeResponse(0x9995);
        assertFalse(lg.isOperative());
        assertEquals("0x9995: Error al conectar con el switch. Reintente.", lg.getLastMessage());
        // It is set back to true so that 0xF000 is shown to clear it on its own.
        operative.setBoolean(lg, true);
        lg.processSubeResponse(0xF000);
        assertFalse(lg.isOperative());

        // 0x900C marks the turn as open and 0x900B marks it as closed, and each writes its own
        // message.
        lg.processSubeResponse(0x900C);
        assertTrue(lg.isTurnOpen());
        assertEquals("0x900C: Debe cerrar el turno para poder operar.", lg.getLastMessage());
        lg.processSubeResponse(0x900B);
        assertFalse(lg.isTurnOpen());
        assertEquals("0x900B: Debe abrir un turno para poder operar.", lg.getLastMessage());
    }
}
