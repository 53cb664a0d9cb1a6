/*
 * Stand-in for the missing outside process-runner library: a message that a running process gave.
 */
package com.dalet.processrunner.outputmessages;

public interface OutputMessage {
}
