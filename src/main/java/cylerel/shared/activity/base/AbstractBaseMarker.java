/*
 * Empty abstract class with no members; subclasses gain only its type.
 */
package cylerel.shared.activity.base;

public abstract class AbstractBaseMarker {

}
