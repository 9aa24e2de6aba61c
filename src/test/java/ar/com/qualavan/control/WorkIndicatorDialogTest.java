package ar.com.qualavan.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The dialog that every device job runs its task behind: the task runs, the dialog closes and
 * each consumer of the result hears of it once.
 */
class WorkIndicatorDialogTest {

    @BeforeAll
    static void toolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
        // the dialog is the only window: closing it must not end the toolkit
        Platform.setImplicitExit(false);
    }

    /**
     * Runs a task returning 7, then waits for its consumer and for every window to close.
     */
    private static List<Integer> run(boolean withProgressBar) throws Exception {
        // The consumer adds on the FX thread while the test thread reads.
        List<Integer> results = new CopyOnWriteArrayList<>();
        CountDownLatch ended = new CountDownLatch(1);
        // The dialog is built and started on the FX thread.
        Platform.runLater(() -> {
            WorkIndicatorDialog dialog = new WorkIndicatorDialog(null);
            Task<Integer> task = new Task<>() {
                @Override
                protected Integer call() {
                    return 7;
                }
            };
            if (withProgressBar) {
                dialog.execWithProgressBar(task);
            } else {
                dialog.exec(task, "Trabajando");
            }
            // Registered after the task is started, it still hears of the result.
            dialog.addTaskEndNotification(result -> {
                results.add(result);
                ended.countDown();
            });
        });
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        // Window state is read on the FX thread; a dialog left showing fails here.
        assertTrue(WaitForAsyncUtils.asyncFx(() -> Window.getWindows().stream().noneMatch(Window::isShowing)).get(10, TimeUnit.SECONDS));
        return results;
    }

    @Test
    void theTaskRunsTheDialogClosesAndEachConsumerHearsOnce() throws Exception {
        // A list with exactly one 7 means the consumer ran once, for both kinds of dialog.
        assertEquals(List.of(7), run(false));
        assertEquals(List.of(7), run(true));
    }
}
