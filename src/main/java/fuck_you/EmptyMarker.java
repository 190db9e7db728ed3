/*
 * Declares an empty package-private class with no fields or methods.
 */
package fuck_you;

class EmptyMarker {}
