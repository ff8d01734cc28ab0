/*
 * Declares an empty package-private class with no members.
 */
package app.messenger.ui;

class EmptyPlaceholder {
}
