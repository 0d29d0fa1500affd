package cylerel.activity.ibkey.directdebit;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cylerel.activity.ibkey.IbKeyBaseFragment;
import cylerel.activity.ibkey.IbKeyHostFragment;
import cylerel.app.R;

import o3.IbKeyBaseController;

/**
 * The IB Key banking requests page (direct debits, or the check history): the requests come from
 * the IB Key SDK, which is not part of this build, so the page lists none. The arguments say which
 * list (ARG_LIST_TYPE: 1 direct debits, 2 check history), which request to open (ARG_REQUEST_ID)
 * and whether to show the info first (ARG_SHOW_INFO).
 */
public class IbKeyDdHostFragment extends IbKeyHostFragment<IbKeyDdHostFragment.Controller, Bundle> {
    public static final String ARG_REQUEST_ID = "cylerel.ibkey.dd.requestId";
    public static final String ARG_FROM_LIST = "cylerel.ibkey.dd.fromList";
    public static final String ARG_SHOW_INFO = "cylerel.ibkey.dd.showInfo";
    public static final String ARG_LIST_TYPE = "cylerel.ibkey.dd.listType";

    private View m_configBtn;

    public static Bundle createBundle(int requestId, boolean fromList, boolean showInfo) {
        Bundle b = new Bundle();
        b.putInt(ARG_REQUEST_ID, requestId);
        b.putBoolean(ARG_FROM_LIST, fromList);
        b.putBoolean(ARG_SHOW_INFO, showInfo);
        return b;
    }

    /** The arguments of the two list pages, for the two list types given. */
    public static Bundle[] createBundles(boolean fromList, boolean showInfo, int firstListType, int secondListType) {
        Bundle first = createBundle(0, fromList, showInfo);
        first.putInt(ARG_LIST_TYPE, firstListType);
        Bundle second = createBundle(0, fromList, showInfo);
        second.putInt(ARG_LIST_TYPE, secondListType);
        return new Bundle[]{first, second};
    }

    /** The screen's configure button, which the list page may use for its settings. */
    public void setConfigBtn(View configBtn) {
        m_configBtn = configBtn;
    }

    @Override
    public Controller createController(Bundle savedInstanceState, int containerId) {
        return new Controller(savedInstanceState, this, containerId);
    }

    /** Shows the (empty) request list. */
    public static class Controller extends IbKeyBaseController {
        public Controller(Bundle savedState, IbKeyHostFragment hostFragment, int containerId) {
            super(savedState, hostFragment, containerId);
        }

        @Override
        public Fragment createFragment() {
            return new EmptyListPage();
        }
    }

    /** The page of a request list without requests. */
    public static class EmptyListPage extends IbKeyBaseFragment {
        @Override
        public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setGravity(Gravity.CENTER);
            text.setText(R.string.IBKEY_DD_NO_REQUESTS);
            return text;
        }
    }
}
