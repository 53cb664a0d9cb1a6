/*
 * Ends local processes by running Windows taskkill through Apache Commons Exec, either by pid
 * together with its child tree or by image name. Both public methods go through exec. exec
 * captures the command's combined output in memory, stops the command after TIMEOUT seconds, and
 * swallows a failure whose output contains "not found".
 */
package tools.nettools.processes;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;

public class LocalProcessKiller {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(LocalProcessKiller.class);

    /**
     * Given in seconds and multiplied by 1000 for the watchdog, which gives 30000 ms.
     */
    private static final long TIMEOUT = 30;

    @Inject
    public LocalProcessKiller() {
    }

    private void exec(String commandStr) throws IOException {
        DefaultExecutor executor = new DefaultExecutor();
        StringOutputStream outputStream = new StringOutputStream();
        // The single-stream PumpStreamHandler sends both stdout and stderr into the same buffer,
        // so the "not found" check sees text from either.
        PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(outputStream);
        executor.setStreamHandler(pumpStreamHandler);
        CommandLine command = CommandLine.parse(commandStr);
        logger.debug("running cmd: " + commandStr);

        ExecuteWatchdog watchDog = new ExecuteWatchdog(TIMEOUT * 1000L);
        executor.setWatchdog(watchDog);
        // The start time becomes elapsed milliseconds only on failure, to tell a watchdog stop (at
        // least 30000 ms) from an ordinary error.
        long deltaTimeMillis = System.currentTimeMillis();

        try {
            executor.execute(command);
        } catch (IOException e) {
            deltaTimeMillis = (System.currentTimeMillis() - deltaTimeMillis);
            if(deltaTimeMillis >= TIMEOUT * 1000L) {
                logger.debug("Timeout occurred on psKill (timeout is "+TIMEOUT+" sec., actually took " + (deltaTimeMillis/1000) + " sec )");
            }

            String error = outputStream.getString();
            logger.debug("Output: " + error);
            // A nonzero exit arrives as an IOException. If the captured output contains "not
            // found", the call returns normally; any other failure is rethrown.
            if (!error.contains("not found")) {
                throw e;
            }
        }
    }

    public void killByPid(Long processId) throws IOException{
        // /T also ends the process's child processes, and /F forces termination.
        String cmd = "taskkill /PID " + processId + " /T /F";
        exec(cmd);
    }

    public void killByName(String exeName) throws IOException{
        String cmd = "taskkill /F  /IM " + exeName;
        exec(cmd);
    }

    class StringOutputStream extends OutputStream {
        private StringBuilder mBuf = new StringBuilder();

        @Override
        public void write(int param) throws IOException {
            // Each byte becomes one char, so only single-byte text reads back unchanged.
            mBuf.append((char) param);
        }

        public String getString() {
            return mBuf.toString();
        }
    }

    public static void main(String[] args) {
    }
}//LocalProcessKiller
