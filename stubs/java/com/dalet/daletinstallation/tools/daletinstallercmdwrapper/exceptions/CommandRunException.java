/*
 * Stand-in for the missing outside installer command wrapper: the command could not run or exited
 * non-zero.
 */
package com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions;

public class CommandRunException extends Exception {

    public CommandRunException(String message, Throwable cause) {
        super(message, cause);
    }
}
