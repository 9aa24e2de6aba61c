/*
 * Runs the JavaFX desktop client and owns its single window. start loads settings and logging,
 * installs a close handler and, if the port check passes, shows the login scene. After login,
 * setUser and setAppParams fill the session: the token, the parameters and the lg task built from
 * them. showMainScreen then builds the border layout, the sidebar menu and the center content, and
 * starts the SUBE check chain whose callbacks enable the menu's SUBE links. Controllers loaded
 * from FXML under /ui/ get a back-reference through setMainApp and use the switch and getter
 * methods here to move between screens and read the shared session state.
 */
package ar.com.qualavan;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.VL2ApiConnection;
import ar.com.qualavan.api.responses.AuthenticateApiResponse;
import ar.com.qualavan.api.responses.ProductInformationApiResponse;
import ar.com.qualavan.controller.AbstractController;
import ar.com.qualavan.controller.SidebarMenuController;
import ar.com.qualavan.lg.LG;
import ar.com.qualavan.lg.LGException;
import ar.com.qualavan.lg.LGProperties;
import ar.com.qualavan.model.User;
import ar.com.qualavan.utils.AlertHandler;
import ar.com.qualavan.utils.UTF8Control;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MainApp extends Application {

    /**
     * The one window of the app; switchScene replaces its whole scene, and switchCenter changes
     * only the center of rootLayout.
     */
    private Stage primaryStage;
    /**
     * Border layout loaded from MainScreen.fxml. It is null until showMainScreen succeeds, so
     * getCurrentScreen returns null before then and both switchCenter methods need it loaded
     * first.
     */
    private BorderPane rootLayout;

    /**
     * Assigned in start to the Spanish bundle read through UTF8Control, then passed to every
     * FXMLLoader so all screens share one bundle.
     */
    @FXML
    private ResourceBundle resources;

    private User user;
    /**
     * Session list filled by addProductInformation and searched by getProductInformation;
     * showLogin empties it.
     */
    private final List<ProductInformationApiResponse> productsInformation = new ArrayList<>();
    /**
     * Image cache keyed by product id. Entries are only ever added, so each image is created once
     * per run.
     */
    private final Map<Long, ImageView> productsImages = new HashMap<>();

    /**
     * One reused ScrollPane that wraps whatever pane is given to switchCenter(Pane); start sets it
     * to fit width and height.
     */
    private final ScrollPane scrollPane = new ScrollPane();

    /**
     * Null means closed. isCashboxOpen and isTurnOpen test only for null, so any number, including
     * 0, counts as open.
     */
    private Integer cashboxNumber = null;
    private Integer turnNumber = null;

    /**
     * Set from the user in setUser or directly through setToken; setAppParams passes it to
     * getMerchantInfo.
     */
    private String token;

    public static final int SUBE_PROTOCOL = 3;
    public static final Integer SUBE_ID = 1;

    private LGTask lg;
    private SidebarMenuController menuController;
    /**
     * Maps parameter name to value from the authentication response. A repeated name keeps the
     * last value, and entries from earlier calls stay in the map.
     */
    private Map<String, String> appParams = new HashMap<>();

    @Override
    public void start(Stage primaryStage) throws Exception {

        // The device detail joins OS name, version and architecture with underscores, for example
        // Linux_5.15_amd64.
        LGProperties.setDeviceDetail(String.format(
                "%s_%s_%s",
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch")
        ));

        resources = ResourceBundle.getBundle("MainApp", new Locale("es"), new UTF8Control());
        this.primaryStage = primaryStage;
        this.primaryStage.getIcons().add(new Image(this.getClass().getClassLoader().getResource("logo.png").toExternalForm()));
        this.primaryStage.setTitle(resources.getString("main_app.title"));
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        this.primaryStage.setMaximized(true);
        // Properties must be loaded before configureLogger, because the log file location comes
        // from them.
        LGProperties.load();
        configureLogger();

        // Properties are stored on every close request, even one the user then cancels. With no
        // user logged in, the window closes without asking.
        primaryStage.setOnCloseRequest(event -> {
            try {
                LGProperties.store();
            } catch (LGException e) {
                AlertHandler.errorMessageAsDialog(e.getMessage()).showAndWait();
            }

            boolean doExit = false;
            if (getUser() == null) {
                doExit = true;
            } else {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.initOwner(getPrimaryStage());
                alert.setTitle(getResources().getString("main_app.messages.confirm"));
                alert.setHeaderText(null);
                alert.setContentText(getResources().getString("main_app.messages.confirm_exit"));
                Optional<ButtonType> closeResponse = alert.showAndWait();
                // Only OK counts as consent. Any other button consumes the event, so the window
                // stays open.
                doExit = (ButtonType.OK == closeResponse.get());
            }
            if (doExit) {
                // lg is disconnected before exit when it exists. System.exit then also ends any
                // threads that Platform.exit alone would leave running.
                if (lg != null) {
                    lg.disconnect();
                }
                Platform.exit();
                System.exit(0);
            } else {
                event.consume();
            }
        });

        // Login is shown only if the port check passes. Otherwise the error is logged and shown,
        // properties are stored again, and no scene is loaded.
        try {
            LG.checkIfAvailable(LGProperties.getPortName());
            showLogin();
        } catch (LGException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "MainApp.start - {0}", new Object[]{e.getMessage()});
            AlertHandler.errorMessageAsDialog(e.getMessage()).showAndWait();
            try {
                LGProperties.store();
            } catch (LGException e2) {
                AlertHandler.errorMessageAsDialog(e2.getMessage()).showAndWait();
            }
        }
    }

    /**
     * Adds a rotating file handler to the root logger, so every Logger in the app writes there. It
     * keeps 2 files of at most 2048 bytes each, appends across runs, and uses SimpleFormatter's
     * text layout.
     */
    private void configureLogger() throws IOException {
        SimpleFormatter simpleFormatter = new SimpleFormatter();
        Handler handler = new FileHandler(LGProperties.getLogLocation(), 2048, 2, true);
        handler.setFormatter(simpleFormatter);
        Logger.getLogger("").addHandler(handler);
    }

    /**
     * Resets the session before showing login: the product list is cleared, lg is disconnected and
     * dropped, and user is nulled. Cashbox, turn, token, appParams and the image cache keep their
     * values.
     */
    public void showLogin() {

        productsInformation.clear();
        if (lg != null) {
            lg.disconnect();
            lg = null;
        }
        user = null;
        switchScene("Login.fxml");
    }

    /**
     * Builds the main screen. It relies on setAppParams having already set lg, since handleSube
     * uses it directly.
     */
    public void showMainScreen() {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getFxmlResource("MainScreen.fxml"));
        loader.setResources(resources);

        try {
            this.rootLayout = loader.load();
            // A null title restores the plain application title.
            setTitle(null);
            this.rootLayout.setPrefHeight(primaryStage.getHeight());
            this.rootLayout.setPrefWidth(primaryStage.getWidth());
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "MainApp.showMainScreen: " + ex.getMessage());
            AlertHandler.errorMessageAsDialog(getResources().getString("main_app.messages.app_loading_error")).showAndWait();
            return;
        }
        // This must run after rootLayout is loaded and after setSidebarMenu, because handleSube
        // calls menuController, at once when the device is not operative.
        setSidebarMenu();
        handleSube();
        // The MainScreen controller gets its back-reference only after handleSube has started, and
        // the scene is set after that.
        AbstractController controller = loader.getController();
        controller.setMainApp(this);

        this.primaryStage.setScene(new Scene(rootLayout));
        primaryStage.setMaximized(true);
        this.primaryStage.show();
        // The center is loaded last because switchCenter places it into the rootLayout just set as
        // the scene root.
        switchCenter("MainScreenContent.fxml");
    }

    /**
     * Loads SidebarMenu.fxml, keeps its controller in menuController for handleSube, and splices
     * the controller's extra nodes into the box before it becomes the left pane.
     */
    private void setSidebarMenu() {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(MainApp.class.getResource("/ui/SidebarMenu.fxml"));
        loader.setResources(resources);
        VBox menuBox = new VBox();
        try {
            menuBox = loader.load();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getMessage());
            AlertHandler.errorMessageAsDialog(getResources().getString("main_app.messages.app_loading_error")).showAndWait();
            return;
        }

        menuController = loader.getController();
        menuController.setMainApp(this);
        List<Node> menuElements = menuController.getMenuElements();
        if (menuElements != null) {
            // Extra nodes go in from index 2, after the first two children from the FXML, in list
            // order. For example, three nodes land at indexes 2, 3 and 4, ahead of any later FXML
            // children. The box needs at least two children for the first insert.
            int addOrder = 2;
            for (Node elem : menuElements) {
                menuBox.getChildren().add(addOrder++, elem);
            }
        }
        this.rootLayout.setLeft(menuBox);
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Unwraps the shared scrollPane when switchCenter(Pane) set it; otherwise returns the center
     * node itself. Both paths cast to Pane.
     */
    public Pane getCurrentScreen() {
        if (rootLayout != null) {
            if (rootLayout.getCenter() instanceof ScrollPane) return (Pane) ((ScrollPane) rootLayout.getCenter()).getContent();
            return (Pane) rootLayout.getCenter();
        }
        return null;
    }

    public ResourceBundle getResources() {
        return resources;
    }

    public String getApiUrl() {
        return LGProperties.getApiUrl();
    }

    /**
     * Also copies the user's token into the token field, replacing any earlier value.
     */
    public void setUser(User user) {
        this.user = user;
        token = user.getToken();
    }

    public User getUser() {
        return user;
    }

    /**
     * For example, a title of Ventas gives the base title followed by " - Ventas".
     */
    public void setTitle(String title) {
        if (title == null) {
            this.primaryStage.setTitle(resources.getString("main_app.title"));
        } else {
            this.primaryStage.setTitle(resources.getString("main_app.title") + " - " + title);
        }
    }

    public String getVersonId() {
        return LGProperties.getVersionId();
    }

    public boolean isCashboxOpen() {
        return cashboxNumber != null;
    }

    public boolean isTurnOpen() {
        return turnNumber != null;
    }

    public void setCashboxNumber(Integer cashboxNumber) {
        this.cashboxNumber = cashboxNumber;
    }

    public void setTurnNumber(Integer turnNumber) {
        this.turnNumber = turnNumber;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public LGTask getLg() {
        return lg;
    }

    public boolean lgIsSet() {
        return lg != null;
    }

    /**
     * Stores the parameters, then builds and configures lg from them. It must run before
     * showMainScreen, since handleSube uses lg. Last, it registers two bundled TrueType fonts with
     * AWT.
     */
    public void setAppParams(List<AuthenticateApiResponse.ParameterApiResponse> parameterApiResponses) {
        for (AuthenticateApiResponse.ParameterApiResponse parameterApiResponse : parameterApiResponses) {
            appParams.put(parameterApiResponse.getName(), parameterApiResponse.getValue());
        }
        try {
            VL2ApiConnection apiConnection = new VL2ApiConnection(getApiUrl(), LGProperties.getConnectionTimeout());
            LGProperties.setMerchantInfo(apiConnection.getMerchantInfo(getToken()));
            lg = new LGTask(apiConnection, LGProperties.getPortName());
            lg.setApp(this);
            // Each sube-* parameter read here must be present and hold text that the matching
            // parse accepts.
            lg.setPosId(Integer.parseInt(appParams.get("sube-posid")));
            lg.setSamId(appParams.get("sube-samid"));
            lg.setSamPin(appParams.get("sube-sampin"));
            // The lg id arrives as hexadecimal text; for example, 1A parses to 26.
            lg.setLgId(Long.parseLong(appParams.get("sube-lgid"), 16));
            lg.setTurnReverseRetries(Integer.parseInt(appParams.get("sube-tatcs-retries")));
            lg.setTurnReverseDelay(Integer.parseInt(appParams.get("sube-tatcs-delay")));
            lg.setInvalidPins(Integer.parseInt(appParams.get("sube-invalid-pins")));
            // Only the text true, in any letter case, enables it; every other value gives false.
            lg.setTctcInit(appParams.get("sube-tctc-init").equalsIgnoreCase("true"));
            lg.setCancelNewsTimeout(Integer.parseInt(appParams.get("sube-time-cancel-news")));

            // prepare runs after every setter, so lg has its full configuration before the
            // identity comparison below.
            lg.prepare();
            // When sameProperties reports a mismatch for the new pos id and lg id, lg and the
            // stored properties are marked unregistered and the new identity, including the red
            // id, is written to LGProperties.
            if (!LGProperties.sameProperties(lg.getPosId(), lg.getLgId())) {
                lg.setRegistered(false);
                LGProperties.setRegistered(false);
                LGProperties.setPosId(lg.getPosId());
                LGProperties.setSamId(lg.getSamId());
                LGProperties.setSamPin(lg.getSamPin());
                LGProperties.setLgId(lg.getLgId());
                LGProperties.setRedId(Integer.parseInt(appParams.get("sube-red-id")));
            }

        } catch (LGException | ApiException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0}", new Object[]{e.getMessage()});
            AlertHandler.errorMessageAsDialog(e.getMessage()).showAndWait();
        }
        // Both font streams are opened in try-with-resources, so they close either way. A failure
        // is logged and the app continues with the default fonts.
        try (InputStream antonio = this.getClass().getResource("/fonts/antonio.regular.ttf").openStream();
             InputStream droidSansMono = this.getClass().getResource("/fonts/droid-sans-mono.regular.ttf").openStream()) {
            GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            graphicsEnvironment.registerFont(Font.createFont(Font.TRUETYPE_FONT, antonio));
            graphicsEnvironment.registerFont(Font.createFont(Font.TRUETYPE_FONT, droidSansMono));
        } catch (IOException | FontFormatException e) {
            e.printStackTrace();
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, String.format("%s: %s", e.getClass(), e.getMessage()));
        }
    }

    /**
     * Checks the device and, when it is operative, starts a SUBE init task. That task's end
     * callback picks the next step from lg's state and from the code returned by getLastCar. A
     * code of 0x9009 starts a reconnect task whose end runs handleSube again from the top. The
     * other branches generally enable the menu's SUBE links, some after showing lg's last message.
     * showMainScreen ignores the returned flag.
     */
    private boolean handleSube() {
        boolean success = false;
        try {
            lg.processSubeResponse(lg.check());
            if (lg.isOperative()) {
                lg.taskInitializeSube().addTaskEndNotification(
                        initSubeResult -> {
                            // Full initialization runs only when no turn is open and lg is not yet
                            // initialized.
                            if (!lg.isTurnOpen() && !lg.isInitialized()) {
                                lg.taskInitialize().addTaskEndNotification(
                                        initResult -> {
                                            // After initialization, a code other than 0x9009
                                            // enables the links, with an error dialog first if lg
                                            // did not report OK.
                                            if(!(lg.getLastCar() == 0x9009)) {
                                                if (lg.isOk()) {
                                                    menuController.setSubeLinks();
                                                } else {
                                                    AlertHandler.errorMessageAsDialog(lg.getLastMessage()).showAndWait();
                                                    menuController.setSubeLinks();
                                                }
                                            } else {
                                                try {
                                                    lg.taskReconnectLg().addTaskEndNotification(reconnectResult -> handleSube());
                                                } catch (LGException | ApiException e2) {
                                                    menuController.setSubeLinks();
                                                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "MainApp.handleSube.reconnectLg - {0}", new Object[]{e2.getMessage()});
                                                    AlertHandler.errorMessageAsDialog(e2.getMessage()).showAndWait();
                                                }
                                            }
                                        }
                                );
                            } else {
                                // This branch is reached when a turn is open or lg was already
                                // initialized.
                                if (lg.getLastCar() == 0x9009) {
                                    try {
                                        lg.taskReconnectLg().addTaskEndNotification(reconnectResult -> handleSube());
                                    } catch (LGException | ApiException e1) {
                                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "MainApp.handleSube.reconnectLg - {0}", new Object[]{e1.getMessage()});
                                        AlertHandler.errorMessageAsDialog(e1.getMessage()).showAndWait();
                                    }
                                } else {
                                    // For 0x900C the links are enabled and the user is told the
                                    // turn must be closed.
                                    if (lg.getLastCar() == 0x900C) {
                                        menuController.setSubeLinks();
                                        AlertHandler.errorMessageAsDialog("Es necesario cerrar el turno.").showAndWait();
                                    } else {
                                        if (lg.isOk()) {
                                            // Even on success, a non-empty last message is still
                                            // shown, in an error dialog, before the links are
                                            // enabled.
                                            if (lg.getLastMessage() != null && lg.getLastMessage().length() > 0) {
                                                AlertHandler.errorMessageAsDialog(lg.getLastMessage()).showAndWait();
                                            }
                                            menuController.setSubeLinks();
                                        } else {
                                            AlertHandler.errorMessageAsDialog(lg.getLastMessage()).showAndWait();
                                            menuController.setSubeLinks();
                                        }
                                    }
                                }
                            }
                        }
                );
                success = lg.isRegistered();
            } else {
                // When the check reports not operative, no task is started; only the message is
                // shown and the links are set.
                AlertHandler.errorMessageAsDialog(lg.getLastMessage()).showAndWait();
                menuController.setSubeLinks();
            }
        } catch (LGException | ApiException e) {
            // Logs lg's last message, not the exception's own message.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "MainApp.handleSube: " + lg.getLastMessage());
            AlertHandler.errorMessageAsDialog(lg.getLastMessage()).showAndWait();
        }
        return success;
    }

    /**
     * Appends to the session list. Duplicates are kept, and getProductInformation returns the
     * first one added.
     */
    public boolean addProductInformation(ProductInformationApiResponse productInformation) {
        boolean success = productInformation.getProtocolId() != SUBE_PROTOCOL || productInformation.getProtocolId() == SUBE_PROTOCOL;
        if (success) productsInformation.add(productInformation);
        return success;
    }

    /**
     * Linear search by protocol id. The loop stops at the first match, so an earlier entry wins
     * over later ones with the same id; it returns null when nothing matches.
     */
    public ProductInformationApiResponse getProductInformation(Long protocolId) {
        int foundIndex = -1;
        for (int i = 0; i < productsInformation.size() && foundIndex < 0; i++) {
            if (productsInformation.get(i).getProtocolId().equals(protocolId)) {
                foundIndex = i;
            }
        }
        if (foundIndex >= 0) return productsInformation.get(foundIndex);
        return null;
    }

    /**
     * Returns the cached view when present. Otherwise it builds the URL from the API base, for
     * example the base followed by /static/img/product-7.png for id 7, and caches the new view.
     */
    public ImageView getProductImage(Long productId) {
        if (productsImages.containsKey(productId)) return productsImages.get(productId);
        try {
            ImageView image = new ImageView(String.format("%s/static/img/product-%d.png", LGProperties.getApiUrl(), productId));
            productsImages.put(productId, image);
            return image;
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "MainApp.getProductImage - logo para {0} not found", new Object[]{productId});
        }
        return null;
    }

    /**
     * Resolves the name under /ui/ on the classpath.
     */
    private URL getFxmlResource(String fxml) {
        return getClass().getResource("/ui/" + fxml);
    }

    /**
     * Replaces the whole scene, so rootLayout is no longer displayed. It returns the new
     * controller after giving it the back-reference, or null if loading fails.
     */
    private AbstractController switchScene(String fxml) {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getFxmlResource(fxml));
        loader.setResources(resources);

        try {
            this.primaryStage.setScene(new Scene(loader.<Parent>load()));
            // The window is sized to the new scene first, then maximized and shown.
            primaryStage.sizeToScene();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getMessage());
            AlertHandler.errorMessageAsDialog(getResources().getString("main_app.messages.app_loading_error")).showAndWait();
            return null;
        }
        primaryStage.setMaximized(true);
        primaryStage.show();

        AbstractController controller = loader.getController();
        controller.setMainApp(this);

        return controller;
    }

    /**
     * Keeps the sidebar and replaces only the center with the loaded node, without the scroll
     * pane. Any Exception while loading gives the error dialog and a null result.
     */
    public AbstractController switchCenter(String fxml) {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getFxmlResource(fxml));
        loader.setResources(resources);

        try {
            this.rootLayout.setCenter(loader.load());
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getMessage());
            AlertHandler.errorMessageAsDialog(getResources().getString("main_app.messages.app_loading_error")).showAndWait();
            return null;
        }

        AbstractController controller = loader.getController();
        controller.setMainApp(this);
        primaryStage.centerOnScreen();

        return controller;
    }

    /**
     * Puts the pane into the shared scrollPane, replacing its previous content. No controller is
     * involved, so nothing receives a back-reference.
     */
    public void switchCenter(Pane pane) {
        scrollPane.setContent(pane);
        this.rootLayout.setCenter(scrollPane);
        primaryStage.centerOnScreen();
    }

    /**
     * Hands control to JavaFX, which creates the application instance and calls start on the UI
     * thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
