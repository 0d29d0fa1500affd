package cylerel.activity.base;

import cylerel.app.R;
import cylerel.shared.cqe.BaseCqePendingTasksBottomSheetFragment;

/**
 * The pending portal tasks sheet (AsyncToastPresenter.showPendingPortalTask): the server's message
 * and a button that opens the tasks page.
 */
public class CqePendingTasksBottomSheetFragment extends BaseCqePendingTasksBottomSheetFragment {
    @Override
    public int layoutId() {
        return R.layout.cqe_pending_tasks_bottom_sheet;
    }
}
