/*
 * Stand-in for the missing outside installer command wrapper: the command's output is not the
 * expected XML.
 */
package com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions;

public class XMLparsingException extends Exception {

    public XMLparsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
