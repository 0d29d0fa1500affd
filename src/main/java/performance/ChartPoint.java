package performance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One point of an option strategy's profit/loss chart: the underlying price and the profit or loss
 * at expiry for that price. A CBC reply's JSON_DATA is {"points": [{"price", "pnl"}], "note"}.
 */
public class ChartPoint {
    private final double m_price;
    private final double m_pnl;

    public ChartPoint(double price, double pnl) {
        m_price = price;
        m_pnl = pnl;
    }

    public double price() {
        return m_price;
    }

    public double pnl() {
        return m_pnl;
    }

    /** The points of a chart reply, in order; points without both numbers are skipped. */
    public static List<ChartPoint> fromJson(JSONObject reply) {
        List<ChartPoint> points = new ArrayList<>();
        JSONArray list = reply != null ? reply.optJSONArray("points") : null;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.optJSONObject(i);
                if (p != null && p.has("price") && p.has("pnl")) {
                    double price = p.optDouble("price", Double.NaN);
                    double pnl = p.optDouble("pnl", Double.NaN);
                    if (!Double.isNaN(price) && !Double.isNaN(pnl)) {
                        points.add(new ChartPoint(price, pnl));
                    }
                }
            }
        }
        return points;
    }

    @Override
    public String toString() {
        return m_price + ":" + m_pnl;
    }
}
