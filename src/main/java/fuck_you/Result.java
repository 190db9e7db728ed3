/*
 * Declares an empty public class with no fields or methods.
 */
package fuck_you;

public class Result {}
