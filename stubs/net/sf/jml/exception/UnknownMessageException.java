/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a message the library
 * cannot read. The in-process network knows every message it carries, so it raises none.
 */
package net.sf.jml.exception;

public class UnknownMessageException extends RuntimeException {
}
