package tools.nettools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainUtilities {
    private static final Logger logger = LoggerFactory.getLogger(DomainUtilities.class);

    /**
     * Get a list of computer listed on the domain.
     *
     * @return A string list that contains list of on the domain
     */
    public List<String> getComputerListFromDomain() throws IOException {


        String command = "net view";

        Runtime rt = Runtime.getRuntime();

        // The empty array gives the child process no environment variables. The working directory
        // is fixed to the system directory.
        Process process = rt.exec(command, new String[]{}, new File("c:\\windows\\system32"));
        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));

        // Standard output is read to the end before waitFor, so the list is complete before the
        // exit code is known.
        List<String> ComputerNames = ParseComputerNamesFromList(outputLines(input));
        try {
            int exitVal = process.waitFor();
            // A non-zero exit code is only logged; the parsed list is still returned.
            logger.debug("Exited with error code " + exitVal);
            return ComputerNames;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            input.close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        }
    }

    /**
     * @param input BufferedReader, a result of executing 'net view'
     * @return A string list that contains list of on the domain
     * @throws IOException
     */
    private List<String> outputLines(BufferedReader input) throws IOException {

        String line = null;
        List<String> ComputerNames = new ArrayList<>();

        while ((line = input.readLine()) != null) {
            ComputerNames.add(line);
        }
        return ComputerNames;
    }

    /**
     * Parse a list of strings, return host names
     *
     * @param lst list of strings
     * @return host names
     */
    private List<String> ParseComputerNamesFromList(List<String> lst) {
        String line = "";
        List<String> ComputerNames = new ArrayList<String>();
        for (int i = 0; i < lst.size(); i++) {
            line = lst.get(i);
            if (line.startsWith("\\\\")) {
                StringTokenizer st = new StringTokenizer(line.substring(2));
                ComputerNames.add(st.nextToken());
            } else if (line.startsWith("**")) {
                ComputerNames.add(line.substring(2));
            }
        }
        return ComputerNames;
    }

    /**
     * Get a list of domains - list of a domain collected from current
     * machine.
     *
     * @return a list of domains
     * @throws IOException
     */
    public List<String> getDomains() throws IOException {
        List<String> domains = new ArrayList<String>();
        List<String> output = netView("", 30000);

        // The checks run in this order so that both the "--" separator line and the completion
        // line are left out. For example, "--", "ALPHA", "The command completed successfully."
        // yields only "ALPHA".
        boolean collectHosts = false;
        for (String line : output) {
            if (line.startsWith("The command completed successfully.")) {
                collectHosts = false;
            }
            if (collectHosts) {
                domains.add(line.trim());
            }
            if (line.startsWith("--")) {
                collectHosts = true;
            }
        }

        return domains;
    }

    /**
     * Get a list of host names from a domain
     *
     * @param domain
     * @return A string list that contains list of on the domain
     * @throws IOException
     */
    public List<String> getComputerListFromDomain(String domain, long timeout) throws IOException {
        return ParseComputerNamesFromList(netView(domain, timeout));
    }

    private List<String> netView(String domain, long timeout) throws IOException {
        CommandLine commandLine = CommandLine.parse("net");
        commandLine.addArgument("view");
        // Null or empty gives "/domain", which lists domains; otherwise it gives "/domain:NAME".
        commandLine.addArgument("/domain" + ((domain == null || domain.isEmpty()) ? "" : (":" + domain)));

        // Kills the process if it runs longer than timeout milliseconds.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);

        DefaultExecutor executor = new DefaultExecutor();
        // Any other exit value makes execute throw ExecuteException, which is logged and rethrown
        // below.
        executor.setExitValue(0);
        BufferStreamHandler output = new BufferStreamHandler();
        executor.setStreamHandler(output);

        executor.setWatchdog(watchdog);
        logger.debug("run the following command:  " + commandLine.toString());
        try {
            int exitValue = executor.execute(commandLine);
            logger.debug(" exited with " + exitValue);
        } catch (IOException e) {
            logger.error("Error occured while executing " + commandLine + " error :" + e, e);
            throw e;
        }

        if (output.outputLines.isEmpty()) {
            return new ArrayList<String>(0);
        } else {
            return output.outputLines;
        }
    }

    /**
     * Collects only the process's standard output, line by line. Input and error streams are left
     * untouched. start() reads on its own thread until end of stream or thread interrupt, so the
     * executor goes on to start its watchdog; stop() waits for that thread, so all lines are
     * collected before execute returns. setProcessOutputStream must run before start() and stop().
     */
    public static class BufferStreamHandler implements ExecuteStreamHandler {
        private BufferedReader reader;
        private Thread readerThread;
        private IOException readFailure;
        ArrayList<String> outputLines = new ArrayList<String>();


        @Override
        public void stop() throws IOException {
            try {
                readerThread.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            try {
                reader.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            if (readFailure != null) {
                throw readFailure;
            }
        }

        @Override
        public void start() throws IOException {
            readerThread = new Thread(() -> {
                try {
                    String line = null;
                    do {
                        line = reader.readLine();
                        if (line != null) {
                            outputLines.add(line);
                        }
                    } while (!isReachEndOfStream(line) && !Thread.currentThread().isInterrupted());
                } catch (IOException e) {
                    readFailure = e;
                }
            });
            readerThread.start();
        }

        @Override
        public void setProcessOutputStream(InputStream inputStream) throws IOException {
            InputStreamReader isr = new InputStreamReader(inputStream);
            reader = new BufferedReader(isr);

        }

        @Override
        public void setProcessInputStream(OutputStream outputStream) throws IOException {
        }

        @Override
        public void setProcessErrorStream(InputStream inputStream) throws IOException {

        }

        private boolean isReachEndOfStream(String line) {
            return (line == null);

        }
    }

    public static void main(String[] args) throws Exception {
        DomainUtilities du = new DomainUtilities();

        ((LoggerContext) LogManager.getContext(false)).reconfigure();

        List<String> domains = du.getDomains();

        for (String domain : domains) {
            System.out.println("domain = " + domain);

            List<String> hosts = du.getComputerListFromDomain(domain, 30000);
            for (String host : hosts) {
                System.out.println("host = " + host);
            }
        }

    }
}
