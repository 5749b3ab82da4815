/*
 * Stand-in for the game client's crash wrapper: a RuntimeException that carries the error it
 * reports as its cause.
 */
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(final Throwable cause) {
        super(cause);
    }
}
