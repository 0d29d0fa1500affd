/*
 * Empty abstract class with no fields, methods or constructors of its own.
 */
package cylerel.activity.debug;

public abstract class DebugStubC {}
