package ar.com.qualavan.lg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The turn session wraps at 255 and every ticket number is handed out once, also across a
 * restart (both are stored in the user's settings file at once).
 */
class LGPropertiesTest {

    @Test
    void sessionWrapsAt255AndEachTicketNumberIsUsedOnce() throws Exception {
        // The settings file sits beside the log location, and its folder must exist before
        // anything is stored.
        File folder = new File(LGProperties.getLogLocation()).getParentFile();
        folder.mkdirs();
        LGProperties.load();

        LGProperties.setSession(254L);
        assertEquals(254L, LGProperties.getSession());
        LGProperties.setSession(255L);
        // Storing 255 wraps to 1, not 0.
        assertEquals(1L, LGProperties.getSession());

        int first = LGProperties.getTicketNumber();
        int second = LGProperties.getTicketNumber();
        assertEquals(first + 1, second);

        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, "angras_vl_lg_config.properties"))) {
            stored.load(in);
        }
        assertEquals("1", stored.getProperty("session"));
        // The next number is stored as soon as one is handed out, so a restart does not hand out
        // second again.
        assertEquals(String.valueOf(second + 1), stored.getProperty("ticket"));
    }
}
