package ar.com.qualavan.lg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Started when the port opens. Commands are written by SerialPortConnection.send itself, so this
 * only flushes what the stream may hold and writes nothing of its own.
 */
public class SerialWriter implements Runnable {
    private final OutputStream out;

    public SerialWriter(OutputStream out) {
        this.out = out;
    }

    @Override
    public void run() {
        try {
            // Runs once and returns. A flush failure is only logged, so the caller never sees it.
            out.flush();
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "SerialWriter.run", e);
        }
    }
}
