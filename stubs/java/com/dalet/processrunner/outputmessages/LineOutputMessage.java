/*
 * Stand-in for the missing outside process-runner library: one line of a process's standard output.
 */
package com.dalet.processrunner.outputmessages;

public class LineOutputMessage implements OutputMessage {

    private final String line;

    public LineOutputMessage(String line) {
        this.line = line;
    }

    public String getLine() {
        return line;
    }
}
