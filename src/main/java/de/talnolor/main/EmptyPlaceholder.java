/*
 * Declares an empty package-private class with no members or behaviour.
 */
package de.talnolor.main;

class EmptyPlaceholder {
}
