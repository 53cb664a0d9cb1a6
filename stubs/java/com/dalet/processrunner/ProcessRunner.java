/*
 * Stand-in for the missing outside process-runner library: runs a command, hands each line of its
 * standard output through an analyzer to a listener, and fails when the command can't start or
 * exits non-zero.
 */
package com.dalet.processrunner;

import com.dalet.processrunner.outputmessages.LineOutputMessage;
import com.dalet.processrunner.outputmessages.OutputMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.function.Function;

public class ProcessRunner {

    /** Turns each output line into a LineOutputMessage. */
    public static final Function<String, OutputMessage> DEFAULT_OUTPUT_MASSAGE_ANALYZER = LineOutputMessage::new;

    public void executeCmd(Function<String, OutputMessage> analyzer, List<String> cmd, DefaultEventListener listener)
            throws Exception {
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                listener.onOutputMessage(analyzer.apply(line));
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException(cmd + " exited with code " + exitCode);
        }
    }
}
