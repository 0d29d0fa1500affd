/*
 * Empty abstract class declaring no fields, methods or constructors.
 */
package cylerel.activity.webdrv.restapiwebapp;

public abstract class RestWebAppPlaceholderB {
}
