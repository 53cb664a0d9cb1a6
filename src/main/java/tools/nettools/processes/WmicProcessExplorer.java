/*
 * Finds local process ids by running WMIC's process listing as CSV into a temporary file. It keeps
 * rows whose executable path or command line contains a match for the given patterns.
 * getProcessByExecutablePathPattren runs the whole sequence: build the command, run it under a 40
 * s watchdog, close the stream, parse the file and delete it. On an IOException it logs any output
 * already written, deletes the file and throws a new IOException wrapping the cause.
 */
package tools.nettools.processes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;

public class WmicProcessExplorer {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(WmicProcessExplorer.class);
    /**
     * Watchdog limit in milliseconds: 40000 ms, or 40 s.
     */
    private static final int TIME_OUT = 40000;

    public Set<Long> getProcessByExecutablePathPattren(String processPathPattern, String commandLinePattern) throws IOException {

        // Compiled first, so a bad expression fails with PatternSyntaxException before any file is
        // created.
        Pattern compiledProcessPathPattern = Pattern.compile(processPathPattern);
        Pattern compiledCommandLinePattern = Pattern.compile(commandLinePattern);

        DefaultExecutor executor = new DefaultExecutor();
        File outputFile = null;
        FileOutputStream outAndErr = null;
        try {
            outputFile = createRandomOutputFile();
            outAndErr = new FileOutputStream(outputFile);
            PumpStreamHandler streamHandler = new PumpStreamHandler(outAndErr);
            executor.setStreamHandler(streamHandler);
            ExecuteWatchdog watchDog = new ExecuteWatchdog(TIME_OUT);
            executor.setWatchdog(watchDog);
            executor.execute(buildCommand());
            // Closed before parsing so that all CSV text is on disk when parseOutput reads it.
            outAndErr.close();
            Set<Long> processIds = parseOutput(compiledProcessPathPattern, compiledCommandLinePattern, outputFile);
            FileUtils.forceDelete(outputFile);
            return processIds;

        } catch (IOException e) {
            // Closing here releases the file handle so the file can be read and then deleted.
            if (outAndErr != null) {
                outAndErr.close();
            }
            if (outputFile != null) {
                try {
                    // Any output captured before the failure is logged, because the rethrown
                    // exception carries only the original cause.
                    String cmdOutputText = readFile(outputFile);
                    logger.error("WMIC command output: " + cmdOutputText);
                } catch (Exception e2) {
                    logger.error("failed to read file " + outputFile.getAbsolutePath(), e2);
                    FileUtils.forceDelete(outputFile);
                    // If reading for the log also fails, the file is still deleted, and the new
                    // IOException keeps the original failure as its cause.
                    throw new IOException("Could not read output file to log the actual error (" + e.getMessage() + ").", e);
                }

                FileUtils.forceDelete(outputFile);
            }
            throw new IOException(e);
        }
    }

    public static String readFile(File file) throws IOException {
        StringBuilder res = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String str;
            while ((str = in.readLine()) != null) {
                // Lines are rejoined with "\n" whatever the original line ending was, and the
                // result ends with "\n" whenever the file has at least one line.
                res.append(str);
                res.append("\n");
            }
        }

        return res.toString();
    }

    private Set<Long> parseOutput(Pattern compiledProcessPathPattern, Pattern compiledCommandLinePattern, File outputFile) throws IOException {


        Set<Long> res = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(outputFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // csv lines: Node,CommandLine,ExecutablePath,ProcessId
                if (line.matches(".*,.*,.*,.*")) {
                    // A command line may itself hold commas, so the path and pid are taken from
                    // the end and the command line is everything between them and the node.
                    String[] tokens = line.split(",");
                    // For "HOST,app.exe -a,b,C:\x\app.exe,42" the split gives five tokens and last
                    // is 4. The command line is tokens 1 to 2 rejoined as "app.exe -a,b", the path
                    // is token 3 and the pid is token 4.
                    int last = tokens.length - 1;
                    Matcher commandlineMatcher = compiledCommandLinePattern.matcher(String.join(",", Arrays.copyOfRange(tokens, 1, last - 1)));
                    Matcher pathMatcher = compiledProcessPathPattern.matcher(tokens[last - 1]);

                    // find() accepts a match anywhere in the value, and the text is not
                    // lowercased. DaletInstallerCmdProcessExplorer differs: it lowercases the text
                    // and needs a full match.
                    if (pathMatcher.find() || commandlineMatcher.find()) {
                        String pid = tokens[last];
                        try {
                            // A pid field that is not a number is logged and rethrown as
                            // NumberFormatException, which passes through the caller's IOException
                            // handler.
                            long daletProcessPid = Long.parseLong(pid);
                            res.add(daletProcessPid);
                        } catch (NumberFormatException e) {
                            logger.error(e.getMessage(), e);
                            throw e;
                        }
                    }
                }
            }
        }

        return res;
    }

    private File createRandomOutputFile() throws IOException {
        // Eight characters of a random UUID make it unlikely that two runs use the same file name
        // in the working directory.
        String filename = "wmicProcessExplorerOutPut_" + UUID.randomUUID().toString().substring(0, 8) + ".txt";
        File file = new File(filename);
        FileUtils.touch(file);
        return file;
    }

    private CommandLine buildCommand() {
        // Runs WMIC PROCESS get ExecutablePath,Processid,CommandLine /format:csv with the property
        // list as one argument. The parser relies on the column order Node, CommandLine,
        // ExecutablePath, ProcessId, not on the order in this list.
        CommandLine commandLine = CommandLine.parse("WMIC");
        commandLine.addArgument("PROCESS");
        commandLine.addArgument("get");
        commandLine.addArgument("ExecutablePath,Processid,CommandLine");
        commandLine.addArgument("/format:csv");
        return commandLine;
    }

    /**
     * Sample run that prints every pid whose path or command line matches the sample patterns.
     */
    public static void main(String[] args) {
        WmicProcessExplorer w = new WmicProcessExplorer();
        try {
            Set<Long> processByExecutablePathPattren = w.getProcessByExecutablePathPattren("src\\\\(?i)((bin)|(daletp~\\d))", ".*sname.*");
            for (Long aLong : processByExecutablePathPattren) {
                System.out.println("aLong = " + aLong);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
