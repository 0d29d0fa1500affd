package cylerel.shared.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import util.LogSink;
import utils.TaggedLogger;

/**
 * Base of the app's bottom sheets. The content is built in onCreateViewGuarded; a failure there
 * is logged and closes the sheet instead of crashing the app.
 */
public class TwsBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private LogSink m_logger;

    public TwsBottomSheetDialogFragment() {
    }

    /** The name the sheet logs under. */
    public String loggerName() {
        return getClass().getSimpleName();
    }

    /** The sheet's logger, named by loggerName(). */
    public LogSink logger() {
        if (m_logger == null) {
            m_logger = new TaggedLogger(loggerName());
        }
        return m_logger;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return onCreateViewGuarded(inflater, container, savedInstanceState);
        } catch (RuntimeException e) {
            Log.e(getClass().getSimpleName(), "Unable to create bottom sheet content", e);
            dismissAllowingStateLoss();
            return null;
        }
    }

    /**
     * Builds the sheet's content. The default has none.
     */
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
