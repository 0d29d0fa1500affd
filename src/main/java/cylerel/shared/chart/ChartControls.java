package cylerel.shared.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/**
 * What a chart shows instead of the chart: the error text of the last request (no data, no
 * permission) in the chart's place. A tap on the text retries the default period through the
 * toolbar callbacks.
 */
public class ChartControls extends FrameLayout {
    private final TextView m_errorText;
    private ChartToolbarCallbacks m_callbacks;

    public ChartControls(Context context) {
        super(context);
        m_errorText = new TextView(context);
        m_errorText.setGravity(Gravity.CENTER);
        addView(m_errorText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        m_errorText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_callbacks != null) {
                    m_callbacks.onToolbarRefresh();
                }
            }
        });
    }

    public void setLookAndFeel(ChartBitmapInfo lookAndFeel) {
        m_errorText.setTextColor(lookAndFeel.getLabelTextColor());
        if (!lookAndFeel.hasTransparentLabels()) {
            setBackgroundColor(lookAndFeel.getLabelBackgroundColor());
        }
    }

    public void setToolbarCallbacks(ChartToolbarCallbacks callbacks) {
        m_callbacks = callbacks;
    }

    /** Shows the error at the chart's size; the symbol heads the text when known. */
    public void showError(String errorText, int width, int height, List chartDataList, String symbol) {
        setMinimumWidth(width);
        setMinimumHeight(height);
        m_errorText.setText(symbol != null && errorText != null ? symbol + "\n" + errorText : errorText);
    }

    public String getErrorText() {
        CharSequence text = m_errorText.getText();
        return text != null ? text.toString() : null;
    }
}
