/*
 * Empty abstract base type; it declares no state or behavior.
 */
package cylerel.shared.chart;

public abstract class ChartLayerBase {
}
