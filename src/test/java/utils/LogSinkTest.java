/*
 * Starts logging against the Robolectric application, logs one error through LogUtils, and reads
 * the main log file until the text appears, expecting an "ERR" mark with it.
 */
package utils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.log.LogInitializer;

/** An error logged through LogUtils reaches the app's log file, marked as an error. */
@RunWith(RobolectricTestRunner.class)
public class LogSinkTest {

    /**
     * Shuts logging down and clears the platform's application, so the next test starts without a
     * running log manager.
     */
    @After
    public void stopLogging() {
        if (LogManager.getInstance() != null) {
            LogManager.shutdown();
        }
        BaseTwsPlatform.s_app = null;
    }

    @Test
    public void errorReachesTheLogFile() throws Exception {
        stopLogging(); // the app's own start (TwsApp) may have started logging in an earlier test
        BaseTwsPlatform.s_app = RuntimeEnvironment.getApplication();
        LogInitializer.init();

        LogUtils.logError("order cache write failed");

        File file = new File(LogInitializer.logDir(), LogInitializer.MAIN_LOG);
        String text = "";
        // The write may land after logError returns, so the file is read again every 100 ms, up to
        // 50 times: about 5 seconds in all.
        for (int i = 0; i < 50 && !text.contains("order cache write failed"); i++) {
            Thread.sleep(100);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("ERR") && text.contains("order cache write failed"));
    }
}
