/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package cylerel.activity.webdrv;

public abstract class WebDrivenStubS1 {
}
