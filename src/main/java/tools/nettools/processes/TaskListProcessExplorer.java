/*
 * Looks up local process ids by running Windows tasklist, filtered either by image name or by
 * loaded module, and passes the text to TaskListOutputParser. Every query goes through
 * exec(String). It sends the command's stdout and stderr to a new file in the working directory,
 * reads the file back whole and deletes it. A static counter gives those files distinct names
 * within one JVM; there is no other state across calls.
 */
package tools.nettools.processes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;

import tools.nettools.processes.internal.TaskListOutputParser;

public class TaskListProcessExplorer {
    /**
     * Watchdog limit in milliseconds: 40000 ms, or 40 s, for each tasklist run.
     */
    private static final int TIMEOUT = 40000;
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(TaskListProcessExplorer.class);
    /**
     * Shared by all instances and starting at 0 in each JVM. A file left from an earlier run with
     * the same number is touched and then overwritten.
     */
    private static AtomicInteger outputfileCounter = new AtomicInteger();
    private TaskListOutputParser outputParser = new TaskListOutputParser();

    public Set<Long> getProcessIdsByProcessName(String proccessName) throws IOException {

        // The name goes inside the filter's quotes: "notepad.exe" gives tasklist /fi "IMAGENAME eq
        // notepad.exe".
        String cmd = "tasklist /fi \"IMAGENAME eq " + proccessName + "\"";
        String output = exec(cmd);
        Set<Long> pids = outputParser.getProcessesIdsByName(output);
        return pids;
    }

    public Set<Long> getProcessIdsByProcessNames(String[] proccessNames) throws IOException {
        // The results form a union. A pid found by several names appears once, and an empty array
        // gives an empty set.
        Set<Long> res = new HashSet<>();
        for (String proccessName : proccessNames) {
            Set<Long> processIds = getProcessIdsByProcessName(proccessName);
            res.addAll(processIds);
        }

        return res;
    }

    public boolean exists(String processName) throws IOException {
        Set<Long> processIdsByProcessName = getProcessIdsByProcessName(processName);
        return !processIdsByProcessName.isEmpty();
    }

    public Set<Long> getProcessIdsByDll(String dllPattern) throws IOException {
        // /m lists processes that have loaded a module matching the pattern, and the parser reads
        // the pids from that output.
        String commandStr = "tasklist /m " + dllPattern;
        String output = exec(commandStr);
        Set<Long> processesIds = outputParser.getProcessesIdsByDll(output);
        return processesIds;
    }

    private String exec(String commandStr) throws IOException {
        File outFile = createRandomOutputFile();
        try {
            exec(commandStr, outFile);
        } catch (IOException e) {
            // On a failed or timed-out run the file is removed before rethrowing, and no output is
            // read.
            FileUtils.forceDelete(outFile);
            throw e;
        }
        // The file is read with the platform default charset, because no encoding is given.
        String output = FileUtils.readFileToString(outFile);
        FileUtils.forceDelete(outFile);
        return output;
    }

    /**
     * create a file named tasklistOutPut_<counter>.txt to store the output of the tasklist command
     */
    private File createRandomOutputFile() throws IOException {
        String filename = "tasklistOutPut_" + outputfileCounter.getAndIncrement() + ".txt";
        File file = new File(filename);
        FileUtils.touch(file);
        return file;
    }

    /**
     * executes a command while logging all output to the given file (as well as the error stream), with timeout of #TIMEOUT milliseconds
     *
     * @param outFile - file to write to should be empty before run
     */
    private void exec(String commandStr, File outFile) throws IOException {
        // Touching lets this run even if the file has since been removed; FileOutputStream then
        // truncates it.
        FileUtils.touch(outFile);
        DefaultExecutor executor = new DefaultExecutor();
        FileOutputStream outAndErr = new FileOutputStream(outFile);
        PumpStreamHandler streamHandler = new PumpStreamHandler(outAndErr);
        executor.setStreamHandler(streamHandler);
        // On timeout the watchdog kills the process and execute throws, which the caller handles
        // like any other IOException.
        ExecuteWatchdog watchDog = new ExecuteWatchdog(TIMEOUT);
        executor.setWatchdog(watchDog);
        CommandLine command = CommandLine.parse(commandStr);
        logger.debug("running cmd: " + commandStr);

        try {
            executor.execute(command);
        } finally {
            // Closing in finally flushes the output before the caller reads the file, even when
            // execute throws.
            outAndErr.close();
        }
    }


}//TaskListProcessExplorer
