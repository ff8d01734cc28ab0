/*
 * Lists the states the summary panel assigns to folders and accounts, each shown with its own
 * icon.
 */
package app.sendrecv;

public enum SummaryState {NORMAL, INPROGRESS, SUCCESS, WARNING};
