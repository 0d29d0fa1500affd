/*
 * Declares an abstract class with no members, so subclasses inherit no state or behaviour from it.
 */
package app.login;

public abstract class AbstractLoginStep {
}
