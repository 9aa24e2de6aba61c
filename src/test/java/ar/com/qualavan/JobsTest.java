/*
 * Drives the whole program end to end through its screens with TestFX. startProgram links two
 * pseudo-terminals with socat and runs stubs.lg.DeviceStandIn in a second JVM on one end. It then
 * starts the ApiServer from stubs.api on a free port and writes the user settings so MainApp talks
 * to both. The tests run in @Order sequence against one shared MainApp, and later tests depend on
 * state left by earlier ones: open turns, the recorded transaction, saved tickets and which card
 * is in CARD. Helpers do UI work on the FX thread through onFx and poll for results with waitFor.
 */
package ar.com.qualavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.qualavan.api.responses.BalancesApiResponse;
import ar.com.qualavan.lg.LGProperties;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import stubs.api.ApiServer;

/**
 * The jobs of the program, each through its screens, in the order a person would go: the program
 * is started once, against the API stand-in (in this JVM) and the device stand-in (behind socat).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * Holds the two pty links, the card file and device.log; made absolute because these paths go
     * to other processes as arguments.
     */
    private static final Path LG_DIR = Paths.get("target", "lg").toAbsolutePath();
    /**
     * Its content is the card on the reader for the device process: empty means no card, and tests
     * write CARD_A or CARD_B to swap cards.
     */
    private static final Path CARD = LG_DIR.resolve("card");
    private static final Path SETTINGS_DIR = Paths.get(System.getProperty("user.home"), ".angras_vl");
    /**
     * The balances the tests expect follow the card in CARD; for example, 450.00 after charging
     * 100 with this one.
     */
    private static final String CARD_A = "04A1B2C3D4E5F6";
    private static final String CARD_B = "0411223344556A";

    /**
     * Static because JUnit makes a new JobsTest for each test method, while the program, the
     * processes and recordedTransaction must last through all the ordered tests.
     */
    private static HttpServer api;
    private static Process socat;
    private static Process device;
    private static MainApp app;
    private static ResourceBundle texts;
    /**
     * Set by the sale in test 13 and read in test 14.
     */
    private static String recordedTransaction;
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void startProgram() throws Exception {
        Files.createDirectories(LG_DIR);
        // Removed first so the wait below sees the link socat makes now, not one left from an
        // earlier run.
        Files.deleteIfExists(LG_DIR.resolve("vltestdev"));
        // Two raw, non-echoing ptys joined to each other: vltestlg becomes the program's
        // port_name, and vltestdev goes to the device process.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + LG_DIR.resolve("vltestlg"),
                "pty,raw,echo=0,link=" + LG_DIR.resolve("vltestdev")).inheritIO().start();
        // The device process can only open its end once this link exists.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.exists(LG_DIR.resolve("vltestdev")));
        Files.writeString(CARD, "");
        // A new JVM with this test's classpath, given its pty end, its data file and the card
        // file.
        device = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "stubs.lg.DeviceStandIn",
                LG_DIR.resolve("vltestdev").toString(), "stubs/lg-data.properties", CARD.toString())
                .redirectErrorStream(true).redirectOutput(LG_DIR.resolve("device.log").toFile()).start();
        // Port 0 lets the system pick a free port, which is read back below.
        api = ApiServer.start(0, Paths.get("stubs", "api-data.json"));

        // The user's own settings point at the stand-ins; no ticket is saved yet.
        Files.createDirectories(SETTINGS_DIR);
        // Drops files from earlier runs, saved tickets included, so test 12 finds none.
        for (File old : SETTINGS_DIR.toFile().listFiles()) {
            old.delete();
        }
        String settings = new String(JobsTest.class.getResourceAsStream("/.angras_vl_lg_config.properties").readAllBytes())
                .replaceAll("(?m)^api_url=.*$", "api_url=http://localhost:" + api.getAddress().getPort())
                .replaceAll("(?m)^port_name=.*$", "port_name=" + LG_DIR.resolve("vltestlg"));
        Files.writeString(SETTINGS_DIR.resolve("angras_vl_lg_config.properties"), settings);

        // The stage must be registered before setupApplication launches MainApp; texts is the
        // program's own bundle, so the expected strings match its language.
        FxToolkit.registerPrimaryStage();
        app = (MainApp) FxToolkit.setupApplication(MainApp.class);
        texts = app.getResources();
    }

    @AfterAll
    static void stop() {
        // The null checks cover a startProgram that failed partway; the device connection is
        // closed before the processes behind it are destroyed.
        if (app != null && app.getLg() != null) {
            app.getLg().disconnect();
        }
        if (device != null) device.destroy();
        if (socat != null) socat.destroy();
        if (api != null) api.stop(0);
    }

    @Test
    @Order(1)
    void startShowsTheLoginWithTheVersion() {
        assertEquals(LGProperties.getVersionId(), this.<Label>node("#versionLabel").getText());
    }

    @Test
    @Order(2)
    void logInKeepsTheTokenAndOpensTheMainScreen() {
        // The login button is the first node with style class button in the password field's
        // scene.
        Button login = robot.lookup("#passwordField").query().getScene().getRoot().lookupAll(".button").stream()
                .map(Button.class::cast).findFirst().get();
        // With both fields empty, the error label stays empty; text turns a null label text into
        // "".
        fire(login);
        assertEquals("", text("#errorMessage"));
        type("#usernameField", "cajero");
        type("#passwordField", "mala");
        fire(login);
        // The rejection arrives asynchronously, so the test polls for it.
        waitFor(() -> !text("#errorMessage").isEmpty());
        type("#passwordField", "cajero123");
        fire(login);
        waitFor(() -> app.getUser() != null && app.getCurrentScreen() != null);
        assertFalse(app.getToken().isEmpty());
        assertTrue(app.lgIsSet());
    }

    @Test
    @Order(3)
    void deviceStartUpRegistersInitializesAndShowsTheSubeLinks() {
        Hyperlink subeTurn = node("#subeTurnLink");
        // The link's container shows once device start-up is done; a dialog that is still open
        // means start-up is not done.
        waitFor(() -> subeTurn.getParent().isVisible() && !anyWindow(DialogPane.class));
        assertEquals(texts.getString("sidebar_menu.sube.open_turn"), subeTurn.getText());
        assertTrue(app.getLg().isRegistered());
        assertTrue(app.getLg().isOperative());
    }

    @Test
    @Order(4)
    void sidebarListsProductsByCategoryAndConsultsWithoutSube() {
        // Sidebar entry texts in screen order, taken from the container two levels above the SUBE
        // link.
        List<String> sidebar = ((Pane) this.<Hyperlink>node("#subeTurnLink").getParent().getParent()).getChildren().stream()
                .filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText()).collect(Collectors.toList());
        int transport = sidebar.indexOf("Transporte");
        // The SUBE product must come right after its category; for example, Transporte at 4 and
        // Carga SUBE at 5.
        assertTrue(transport >= 0 && sidebar.indexOf("Carga SUBE") == transport + 1);
        assertEquals(List.of("Recargas y servicios", "Recarga de celular", "Pago de servicios"),
                sidebar.subList(sidebar.indexOf("Recargas y servicios"), sidebar.indexOf("Recargas y servicios") + 3));
        assertTrue(sidebar.contains("Recargas de un teléfono"));
        assertFalse(sidebar.contains("Cargas SUBE de una tarjeta"));
    }

    @Test
    @Order(5)
    void homeLinkShowsTheMainContent() {
        // Leaves home first, so finding emailLink proves the home link brought it back.
        click(texts.getString("sidebar_menu.balances"));
        click(texts.getString("sidebar_menu.home"));
        Hyperlink email = waitForNode("#emailLink");
        assertEquals(texts.getString("main_app.email"), email.getText());
        fire(email);
    }

    @Test
    @Order(6)
    void habilitationsTable() {
        click(texts.getString("sidebar_menu.habilitations"));
        TableView<?> table = waitForNode("#habilitationsTable");
        // The data file gives two habilitations.
        waitFor(() -> table.getItems().size() == 2);
        assertFalse(((TableColumn<?, ?>) table.getColumns().get(0)).getCellData(0).toString().isEmpty());
    }

    @Test
    @Order(7)
    void balancesTableSortsByAmount() throws Exception {
        click(texts.getString("sidebar_menu.balances"));
        TableView<BalancesApiResponse.BalanceApiResponse> table = waitForNode("#balancesTable");
        waitFor(() -> table.getItems().size() == 3);
        TableColumn<BalancesApiResponse.BalanceApiResponse, ?> amount = table.getColumns().get(1);
        // Added to the sort order on the FX thread; a column's sort type is ascending by default.
        onFx(() -> table.getSortOrder().setAll(amount));
        List<BigDecimal> amounts = onFx(() -> table.getItems().stream()
                .map(b -> new BigDecimal(b.getAmount().replace(",", ""))).collect(Collectors.toList()));
        // Strictly increasing, so the three amounts must differ; the failure message lists them.
        assertTrue(amounts.get(0).compareTo(amounts.get(1)) < 0 && amounts.get(1).compareTo(amounts.get(2)) < 0, amounts.toString());
    }

    @Test
    @Order(8)
    void storeInformation() {
        click(texts.getString("sidebar_menu.store_information"));
        waitFor(() -> "Kiosco La Esquina".equals(text("#nameLabel")));
    }

    @Test
    @Order(9)
    void promotionsFromTheSidebarAndFromTheMainScreen() {
        click(texts.getString("sidebar_menu.promotions"));
        ListView<?> fromSidebar = waitForNode("#promotionsList");
        waitFor(() -> fromSidebar.getItems().size() == 2);
        click(texts.getString("sidebar_menu.home"));
        fire(waitForNode("#emailLink").getParent().lookupAll(".hyperlink").stream()
                .map(Hyperlink.class::cast).filter(l -> l.getText().equals(texts.getString("promotions.promotions"))).findFirst().get());
        // Looked up on the current screen, since the earlier list belonged to the screen that was
        // replaced.
        waitFor(() -> app.getCurrentScreen().lookup("#promotionsList") != null
                && ((ListView<?>) app.getCurrentScreen().lookup("#promotionsList")).getItems().size() == 2);
    }

    @Test
    @Order(10)
    void termsOfServicePage() throws Exception {
        click(texts.getString("sidebar_menu.home"));
        fire(waitForNode("#termsOfServiceLabel").getParent().lookupAll(".hyperlink").stream()
                .map(Hyperlink.class::cast).filter(l -> l.getText().equals(texts.getString("terms_of_service.terms_of_service"))).findFirst().get());
        WebView page = waitForNode("#webView");
        // The WebEngine is read on the FX thread inside the poll; the wait ends once the loaded
        // page has text.
        waitFor(() -> onFx(() -> page.getEngine().getDocument() != null
                && !page.getEngine().getDocument().getDocumentElement().getTextContent().isBlank()));
    }

    @Test
    @Order(11)
    void openCashboxAndTurn() {
        click(texts.getString("sidebar_menu.open_cashbox"));
        waitFor(() -> this.<Hyperlink>node("#closeCashboxLink").isVisible());
        click(texts.getString("sidebar_menu.open_turn"));
        waitFor(() -> this.<Hyperlink>node("#closeTurnLink").isVisible());
        // The close cashbox link stays hidden while a turn is open.
        assertFalse(this.<Hyperlink>node("#closeCashboxLink").isVisible());
        assertTrue(app.isCashboxOpen() && app.isTurnOpen());
    }

    @Test
    @Order(12)
    void reprintWithNoSavedTicketSaysSo() {
        // startProgram deleted the saved tickets, so both reprints report none.
        fire(node("#reprintOperationTicketLink"));
        assertEquals("Ticket no encontrado.", closeDialog(ButtonType.OK));
        fire(node("#reprintCloseTurnTicketLink"));
        assertEquals("Ticket no encontrado.", closeDialog(ButtonType.OK));
    }

    @Test
    @Order(13)
    void sellAProductThatIsNotSube() {
        click("Recarga de celular");
        Button submit = waitForNode(".button");
        ComboBox<Object> company = waitForNode("#company");
        // Kept so the choice can be restored after the empty-field check.
        Object chosen = company.getValue();
        onFx(() -> {
            company.setValue(null);
            return null;
        });
        // With company empty, the message must name Compañía among the empty fields.
        fire(submit);
        waitFor(() -> firstMessage().startsWith(texts.getString("main_app.messages.empty_fields")) && firstMessage().contains("Compañía"));
        onFx(() -> {
            company.setValue(chosen);
            return null;
        });
        type("#phone", "1155550000");
        type("#customer", "Ana");
        type("#amount", "250.50");
        fire(submit);
        waitFor(() -> firstMessage().startsWith("Transacción"));
        // Keeps every digit of the message; for example, "Transacción 57 aprobada" gives "57", so
        // the id must be the message's only number.
        recordedTransaction = firstMessage().replaceAll("\\D", "");
    }

    @Test
    @Order(14)
    void transactionInformationById() {
        click(texts.getString("sidebar_menu.transaction_information"));
        // A non-numeric id is refused with a message.
        type("#transactionIdField", "12a");
        fire(waitForNode(".button"));
        waitFor(() -> texts.getString("transaction_information.messages.invalid_transaction_id").equals(firstMessage()));
        // pressed again with the field cleared: nothing is asked
        Button lookUp = waitForNode(".button");
        onFx(() -> {
            lookUp.fire();
            return null;
        });
        // The id recorded in test 13 must resolve.
        type("#transactionIdField", recordedTransaction);
        fire(waitForNode(".button"));
        waitFor(() -> recordedTransaction.equals(text("#transactionIdLabel")));
        assertEquals("Aprobada", text("#stateLabel"));
    }

    @Test
    @Order(15)
    void consultsWithAndWithoutFields() {
        click("Recargas de un teléfono");
        Button submit = waitForNode(".button");
        // A consult with fields refuses to run while they are empty.
        fire(submit);
        waitFor(() -> firstMessage().startsWith(texts.getString("main_app.messages.empty_fields")));
        type("#phone", "1155550000");
        fire(submit);
        // The wait ends once any label on the screen contains 250.
        waitFor(() -> centerLabels().stream().anyMatch(l -> l.contains("250")));
        // A consult without fields answers as soon as it opens.
        click("Resumen de transacciones");
        waitFor(() -> centerLabels().stream().anyMatch(l -> l.startsWith("Transacciones aprobadas")));
    }

    @Test
    @Order(16)
    void openSubeTurn() {
        click(texts.getString("sidebar_menu.sube.open_turn"));
        // The balance check link appears only while the SUBE turn is open; test 23 checks that it
        // goes away.
        waitFor(() -> app.getLg().isTurnOpen() && linkShown(texts.getString("sidebar_menu.sube.check_cards_credit")));
        assertEquals(texts.getString("sidebar_menu.sube.close_turn"), this.<Hyperlink>node("#subeTurnLink").getText());
    }

    @Test
    @Order(17)
    void chargeCards() throws Exception {
        click("Carga SUBE");
        // Zero counts as an empty amount.
        type("#amount", "0");
        fire(waitForNode(".button"));
        waitFor(() -> firstMessage().startsWith(texts.getString("main_app.messages.empty_fields")));

        // No card on the reader: the program asks to retry; declining goes back home.
        type("#amount", "100");
        // CARD is still empty, so the program asks to retry; CANCEL declines, and the home screen,
        // known by emailLink, returns.
        fire(waitForNode(".button"));
        assertTrue(closeDialog(ButtonType.CANCEL).contains("tarjeta"));
        waitForNode("#emailLink");

        Files.writeString(CARD, CARD_A);
        // Card A charged 100 shows 450.00; card B charged 50 shows 85.50.
        charge("100");
        waitFor(() -> shows("450.00"));
        Files.writeString(CARD, CARD_B);
        charge("50");
        waitFor(() -> shows("85.50"));
        // The charge saved its ticket for test 18.
        assertTrue(Files.exists(SETTINGS_DIR.resolve("angras_vl_ultimo_ticket.ser")));
    }

    @Test
    @Order(18)
    void reprintTheLastOperationTicket() {
        click(texts.getString("sidebar_menu.home"));
        fire(node("#reprintOperationTicketLink"));
        // The last operation is the 50 charge on card B.
        waitFor(() -> shows("85.50"));
    }

    @Test
    @Order(19)
    void rollBackACharge() {
        click(texts.getString("sidebar_menu.sube.rollback_charge_cards_credit"));
        // CARD still holds card B: 85.50 minus 50 leaves 35.50.
        type("#amount", "50");
        fire(waitForNode(".button"));
        waitFor(() -> shows("35.50"));
    }

    @Test
    @Order(20)
    void checkACardsBalance() throws Exception {
        // Card A again; its 450.00 from test 17 is unchanged.
        Files.writeString(CARD, CARD_A);
        click(texts.getString("sidebar_menu.sube.check_cards_credit"));
        waitFor(() -> shows("450.00"));
    }

    @Test
    @Order(21)
    void consultTheLgCredit() {
        click(texts.getString("sidebar_menu.sube.consult_lg_credit"));
        waitFor(() -> shows("400.00"));
    }

    @Test
    @Order(22)
    void chargeTheLgCredit() {
        click(texts.getString("sidebar_menu.sube.charge_lg_credit"));
        closeDialog(ButtonType.OK);
        // shows accepts a dot or a comma at each dot, so 20,400.00 matches too.
        waitFor(() -> shows("Saldo actual: 20.400.00"));
    }

    @Test
    @Order(23)
    void closeSubeTurnShowsAndSavesItsTicket() {
        click(texts.getString("sidebar_menu.sube.close_turn"));
        // The title names the close information screen, whose ticket labels stay on screen for
        // test 24.
        waitFor(() -> !app.getLg().isTurnOpen() && app.getPrimaryStage().getTitle().endsWith(texts.getString("sube.close_turn_information")));
        assertFalse(centerLabels().isEmpty());
        assertTrue(Files.exists(SETTINGS_DIR.resolve("angras_vl_ultimo_cierre.ser")));
        assertFalse(linkShown(texts.getString("sidebar_menu.sube.check_cards_credit")));
    }

    @Test
    @Order(24)
    void reprintTheCloseTurnTicket() {
        // Still test 23's close ticket; the reprint must show every one of its labels.
        List<String> closeTicket = centerLabels();
        click(texts.getString("sidebar_menu.home"));
        fire(node("#reprintCloseTurnTicketLink"));
        waitFor(() -> centerLabels().containsAll(closeTicket));
    }

    @Test
    @Order(25)
    void closeTurnAndCashbox() {
        click(texts.getString("sidebar_menu.close_turn"));
        // Closing the turn brings the close cashbox link back.
        waitFor(() -> this.<Hyperlink>node("#closeCashboxLink").isVisible());
        click(texts.getString("sidebar_menu.close_cashbox"));
        waitFor(() -> this.<Hyperlink>node("#openCashboxLink").isVisible());
        assertFalse(app.isCashboxOpen() || app.isTurnOpen());
    }

    @Test
    @Order(26)
    void closingTheWindowStoresSettingsAndAsksTheUser() throws Exception {
        Path settings = SETTINGS_DIR.resolve("angras_vl_lg_config.properties");
        // Emptied so that a non-empty file afterwards proves the close request wrote the settings.
        Files.writeString(settings, "");
        Stage stage = app.getPrimaryStage();
        // Queued, not awaited, since the confirm dialog it raises is answered by closeDialog
        // below.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // CANCEL keeps the program running, yet the settings are still written.
        assertEquals(texts.getString("main_app.messages.confirm_exit"), closeDialog(ButtonType.CANCEL));
        waitFor(() -> Files.size(settings) > 0);
        assertTrue(Files.readString(settings).contains("api_url="));
        assertTrue(stage.isShowing());
    }

    @Test
    @Order(27)
    void logOutGoesBackToTheLogin() {
        click(texts.getString("sidebar_menu.exit"));
        waitForNode("#usernameField");
        // Logout drops both the user and the device connection.
        assertTrue(app.getUser() == null && !app.lgIsSet());
    }

    private void charge(String amount) {
        click("Carga SUBE");
        type("#amount", amount);
        fire(waitForNode(".button"));
    }

    /**
     * The parent must be visible too: a hidden parent hides the link on screen while the link's
     * own flag stays true.
     */
    private boolean linkShown(String text) {
        return robot.lookup((Node n) -> n instanceof Hyperlink && text.equals(((Hyperlink) n).getText()) && n.isVisible()
                && n.getParent().isVisible()).tryQuery().isPresent();
    }

    private void click(String linkText) {
        waitFor(() -> linkShown(linkText));
        fire(robot.lookup((Node n) -> n instanceof Hyperlink && linkText.equals(((Hyperlink) n).getText()) && n.isVisible()).query());
    }

    /**
     * Fires as a click would, then waits until the FX thread has run the handler (or is waiting
     * in a dialog the handler opened).
     */
    private static void fire(Node button) {
        Platform.runLater(((ButtonBase) button)::fire);
        // Queued after the fire, so its return means the handler ran; a modal dialog's nested
        // event loop still runs it.
        onFx(() -> null);
    }

    private void type(String field, String text) {
        TextField input = waitForNode(field);
        // Replaces the whole text in one FX call, never mixing old and new.
        onFx(() -> {
            input.clear();
            input.appendText(text);
            return null;
        });
    }

    private String text(String query) {
        String text = this.<Label>node(query).getText();
        return text == null ? "" : text;
    }

    private String firstMessage() {
        Node first = app.getCurrentScreen().getChildren().get(0);
        // Screens put their message label first; any other first child means no message.
        return first instanceof Label && ((Label) first).getText() != null ? ((Label) first).getText() : "";
    }

    private List<String> centerLabels() {
        Pane screen = app.getCurrentScreen();
        // Read on the FX thread; labels without text are dropped.
        return onFx(() -> screen.lookupAll(".label").stream().map(n -> ((Label) n).getText())
                .filter(t -> t != null).collect(Collectors.toList()));
    }

    /** Answers the dialog that shows up and gives back its text. */
    private String closeDialog(ButtonType answer) {
        waitFor(() -> anyWindow(DialogPane.class));
        // Restricted to a showing window, the one awaiting an answer.
        DialogPane dialog = robot.lookup((Node n) -> n instanceof DialogPane && n.getScene().getWindow().isShowing()).query();
        Window window = dialog.getScene().getWindow();
        // Fired later on the FX thread; the dialog must have that button, or lookupButton gives
        // null.
        Platform.runLater(((ButtonBase) dialog.lookupButton(answer))::fire);
        waitFor(() -> !window.isShowing());
        return dialog.getContentText();
    }

    private boolean anyWindow(Class<? extends Node> type) {
        return robot.lookup((Predicate<Node>) n -> type.isInstance(n) && n.getScene().getWindow().isShowing()).tryQuery().isPresent();
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String query) {
        // query fails when nothing matches; waitForNode suits nodes that appear later.
        return (T) robot.lookup(query).query();
    }

    /** The node on the current screen, or anywhere when the screen has none (the login). */
    @SuppressWarnings("unchecked")
    private <T extends Node> T waitForNode(String query) {
        waitFor(() -> find(query) != null);
        return (T) find(query);
    }

    private Node find(String query) {
        // The current screen is searched first, so a node with the same id elsewhere is not
        // chosen; the login has no current screen.
        Node onScreen = app.getCurrentScreen() == null ? null : app.getCurrentScreen().lookup(query);
        return onScreen != null ? onScreen : robot.lookup(query).tryQuery().orElse(null);
    }

    private boolean shows(String amount) {
        // Each dot matches a dot or a comma; for example, 85.50 becomes .*85[.,]50.*, which
        // matches 85,50 too.
        String pattern = ".*" + amount.replace(".", "[.,]") + ".*";
        return centerLabels().stream().anyMatch(l -> l.matches(pattern));
    }

    private static <T> T onFx(Callable<T> call) {
        try {
            // Waits at most 60 seconds; any failure, a timeout included, is rethrown as
            // IllegalStateException.
            return WaitForAsyncUtils.asyncFx(call).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Polls for up to 90 seconds; a RuntimeException such as a missing node counts as not
            // yet, so checks may start before the screen exists.
            WaitForAsyncUtils.waitFor(90, TimeUnit.SECONDS, () -> {
                try {
                    return condition.call();
                } catch (RuntimeException e) {
                    return false;
                }
            });
        } catch (Exception e) {
            throw new AssertionError("condition not met in time", e);
        }
    }
}
