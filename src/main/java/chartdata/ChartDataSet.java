/*
 * Copies the given points without nulls, sorts them by price and records the price and profit/loss
 * extremes a chart view scales by. The ranges start as NaN, so the first point sets them; with no
 * points they stay NaN.
 */
package chartdata;

import java.util.ArrayList;
import java.util.List;

import performance.ChartPoint;

/**
 * The points of a profit/loss chart (underlying price -> profit or loss), ordered by price, with
 * their price and profit/loss ranges, for a chart view to scale them into its area.
 */
public class ChartDataSet {
    private final List<ChartPoint> m_points;
    private double m_minPrice = Double.NaN;
    private double m_maxPrice = Double.NaN;
    private double m_minPnl = Double.NaN;
    private double m_maxPnl = Double.NaN;

    public ChartDataSet(List<ChartPoint> points) {
        m_points = new ArrayList<>();
        if (points != null) {
            for (ChartPoint p : points) {
                if (p != null) {
                    m_points.add(p);
                }
            }
        }
        // Double.compare orders prices ascending and puts NaN prices last.
        m_points.sort((a, b) -> Double.compare(a.price(), b.price()));
        for (ChartPoint p : m_points) {
            // For example, points (90, -5), (100, 0) and (110, 5) give a price range of 90 to 110
            // and a profit/loss range of -5 to 5.
            m_minPrice = Double.isNaN(m_minPrice) ? p.price() : Math.min(m_minPrice, p.price());
            m_maxPrice = Double.isNaN(m_maxPrice) ? p.price() : Math.max(m_maxPrice, p.price());
            m_minPnl = Double.isNaN(m_minPnl) ? p.pnl() : Math.min(m_minPnl, p.pnl());
            m_maxPnl = Double.isNaN(m_maxPnl) ? p.pnl() : Math.max(m_maxPnl, p.pnl());
        }
    }

    public List<ChartPoint> points() {
        return m_points;
    }

    /**
     * When true, every min and max getter returns NaN.
     */
    public boolean isEmpty() {
        return m_points.isEmpty();
    }

    public double minPrice() {
        return m_minPrice;
    }

    public double maxPrice() {
        return m_maxPrice;
    }

    public double minPnl() {
        return m_minPnl;
    }

    public double maxPnl() {
        return m_maxPnl;
    }
}
