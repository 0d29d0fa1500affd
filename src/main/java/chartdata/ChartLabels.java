package chartdata;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels drawn over a chart (the periods or bar sizes it can switch to), the one now shown,
 * and where the painted labels end, so touches below or right of them go to the chart.
 */
public class ChartLabels {
    private final List<String> m_labels;
    private String m_selectedLabel;
    private int m_bottom;
    private int m_right;

    public ChartLabels(List<String> labels, String selectedLabel) {
        m_labels = labels == null ? null : new ArrayList<>(labels);
        m_selectedLabel = selectedLabel;
    }

    /** The labels to draw; null when only the selected one is shown. */
    public List<String> getLabels() {
        return m_labels;
    }

    public String getSelectedLabel() {
        return m_selectedLabel;
    }

    public void setSelectedLabel(String selectedLabel) {
        m_selectedLabel = selectedLabel;
    }

    public int getBottom() {
        return m_bottom;
    }

    public void setBottom(int bottom) {
        m_bottom = bottom;
    }

    public int getRight() {
        return m_right;
    }

    public void setRight(int right) {
        m_right = right;
    }

    /** True when a point lies over the painted labels. */
    public boolean isOverLabels(float x, float y) {
        return x < m_right && y < m_bottom;
    }
}
