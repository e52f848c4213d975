package org.lorlerix.agent.client;

/**
 * Stand-in for the scanning agent's exception: the vulnerability service could not be reached or
 * answered an error.
 */
public class WssServiceException extends Exception {

    public WssServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
