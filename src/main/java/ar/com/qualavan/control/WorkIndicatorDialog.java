/*
 * Shows an undecorated, application-modal dialog with a label and a progress indicator while a
 * JavaFX Task runs on its own thread, then hands the task's Integer result to registered
 * consumers. Callers register consumers with addTaskEndNotification and then start the work with
 * one of the exec methods. show() does not block, so exec returns at once and the result arrives
 * later on the FX thread. When the task succeeds, fails or is cancelled, one shared handler closes
 * the dialog, stores the result and adds it to an observable list whose listeners call the
 * consumers.
 */
package ar.com.qualavan.control;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.lg.LGException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class WorkIndicatorDialog {

    private Task<Integer> taskWorker;
    private Thread cancelThread;

    /**
     * Bound to the task's progress in every exec variant, so it spins until the task reports
     * progress.
     */
    private final ProgressIndicator progressIndicator = new ProgressIndicator(ProgressIndicator.INDETERMINATE_PROGRESS);
    private final Stage dialog = new Stage(StageStyle.UNDECORATED);
    private final Label label = new Label();
    private final Group root = new Group();
    private final Scene scene = new Scene(root, 330, 120, Color.WHITE);
    private final BorderPane mainPane = new BorderPane();
    private final VBox vbox = new VBox();

    /**
     * Used only as a signal: each add fires the listeners, which then read resultValue rather than
     * the added element.
     */
    private ObservableList<Integer> resultNotificationList = FXCollections.observableArrayList();
    /**
     * Assigned only when get succeeds, so after a failure or cancellation consumers receive the
     * value of the last success, or null if there was none.
     */
    private Integer resultValue;

    public WorkIndicatorDialog(Window owner) {
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(owner);
        dialog.setResizable(false);
    }

    /**
     * Each call registers a further listener; every add to the list then reaches all of them. The
     * clear inside fires the listeners again with a removal event, which they pass over, so each
     * consumer runs once per result.
     */
    public void addTaskEndNotification(Consumer<Integer> c) {
        resultNotificationList.addListener(
                (ListChangeListener<Integer>) n -> {
                    if (n.next() && n.wasAdded()) {
                        resultNotificationList.clear();
                        c.accept(resultValue);
                    }
                }
        );
    }

    /**
     * timeout is in milliseconds, passed to Thread.sleep before the Cancel button is enabled.
     */
    public void execCancellable(Task task, String title, int timeout) {
        taskWorker = task;
        setupCancellableDialog(timeout);
        setupWorkerThread(title);
    }

    public void exec(Task task, String title) {
        taskWorker = task;
        setupDialog();
        setupWorkerThread(title);
    }

    /**
     * @param task worker to execute
     */
    public void execWithProgressBar(Task task) {
        taskWorker = task;
        this.progressIndicator.progressProperty().bind(taskWorker.progressProperty());
        this.root.getChildren().add(mainPane);
        this.vbox.setSpacing(5);
        this.vbox.setAlignment(Pos.CENTER);
        this.vbox.setMinSize(330, 120);
        this.vbox.getChildren().addAll(label, this.progressIndicator);
        this.mainPane.setTop(vbox);
        this.dialog.setScene(scene);
        this.dialog.setOnHiding(event -> {
        });
        this.dialog.show();
        // The label is empty here unless updateText set it earlier, and that text becomes the
        // title shown and logged on failure.
        setupWorkerThread(this.label.getText());
    }

    private void setupCancellableDialog(int timeout) {
        this.progressIndicator.progressProperty().bind(taskWorker.progressProperty());
        this.root.getChildren().add(mainPane);
        this.vbox.setSpacing(5);
        this.vbox.setAlignment(Pos.CENTER);
        this.vbox.setMinSize(330, 120);
        Button cancelButton = new Button("Cancelar");
        cancelButton.setDisable(true);
        // Cancelling fires onCancelled, where get throws CancellationException.
        cancelButton.setOnAction(actionEvent -> taskWorker.cancel());
        this.vbox.getChildren().addAll(label, this.progressIndicator, cancelButton);
        this.mainPane.setTop(vbox);
        this.dialog.setScene(scene);
        this.dialog.show();
        // the cancel button becomes available only after the timeout
        cancelThread = new Thread(() -> {
            try {
                // An interrupt from the completion handler ends the sleep, which skips enabling
                // the button; the empty catch lets the thread end.
                Thread.sleep(timeout);
                // Runs off the FX thread, so the change to the button goes through runLater.
                Platform.runLater(() -> cancelButton.setDisable(false));
            } catch (InterruptedException e) {}
        });
        cancelThread.start();
    }

    private void setupDialog() {
        this.progressIndicator.progressProperty().bind(taskWorker.progressProperty());
        this.root.getChildren().add(mainPane);
        this.vbox.setSpacing(5);
        this.vbox.setAlignment(Pos.CENTER);
        this.vbox.setMinSize(330, 120);
        this.vbox.getChildren().addAll(label, this.progressIndicator);
        this.mainPane.setTop(vbox);
        this.dialog.setScene(scene);
        this.dialog.setOnHiding(event -> {
        });
        this.dialog.show();
    }

    /**
     * Changes a node of a showing scene, so call it on the FX Application Thread, for example
     * through Platform.runLater from the task.
     */
    public void updateText(String text) {
        this.label.setText(text);
    }

    private void setupWorkerThread(String title) {
        this.label.setText(title);
        try {
            // Task handlers run on the FX Application Thread after the task has finished, so
            // closing the dialog here is allowed and get returns without blocking.
            EventHandler<WorkerStateEvent> callbackEvent = event -> {
                // Stops the timer of the cancellable variant; the field is null for the other
                // variants.
                if (cancelThread != null) {
                    cancelThread.interrupt();
                    cancelThread = null;
                }
                this.dialog.close();
                try {
                    resultValue = taskWorker.get();
                    resultNotificationList.add(resultValue);
                } catch (CancellationException e) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "WorkIndicatorDialog.setupWorkerThread.CancellationException: " + title + " - " + e.getMessage());
                    // The null added here only fires the listeners; consumers still read
                    // resultValue.
                    resultNotificationList.add(null);
                } catch (InterruptedException | ExecutionException e) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "WorkIndicatorDialog.setupWorkerThread.InterruptedException: " + title + " - " + e.getMessage());
                    // An exception thrown inside the task arrives as ExecutionException;
                    // resultValue keeps its earlier value.
                    resultNotificationList.add(resultValue);
                }
            };

            // One handler serves all three end states, so the dialog closes however the task ends.
            taskWorker.setOnSucceeded(callbackEvent);
            taskWorker.setOnFailed(callbackEvent);
            taskWorker.setOnCancelled(callbackEvent);

            // The handlers are set before the thread starts, so even a task that ends at once
            // triggers them.
            new Thread(taskWorker).start();
        } catch (RuntimeException e) {
            // Only runtime exceptions thrown while wiring and starting the thread land here, since
            // the task body runs on the new thread. Causes other than LGException and ApiException
            // are not logged.
            if (e.getCause() instanceof LGException)
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "WorkIndicatorDialog LGException: " + e.getMessage());
            else if (e.getCause() instanceof ApiException)
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "WorkIndicatorDialog ApiException: " + e.getMessage());
        }
    }
}
