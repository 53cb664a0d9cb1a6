/*
 * Stand-in for the missing outside process-runner library: receives the messages of a running
 * process and ignores them until a subclass overrides onOutputMessage.
 */
package com.dalet.processrunner;

import com.dalet.processrunner.outputmessages.OutputMessage;

public class DefaultEventListener {

    public void onOutputMessage(OutputMessage message) throws Exception {
    }
}
