/*
 * Empty abstract type with no members, state or behavior.
 */
package cylerel.shared.ui.tooltip;

public abstract class TooltipAnchor {
}
