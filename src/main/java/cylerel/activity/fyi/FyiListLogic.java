package cylerel.activity.fyi;

import android.app.Activity;

import cylerel.shared.fyi.BaseFyiListLogic;
import cylerel.shared.fyi.BaseFyiTableModelAdapter;
import cylerel.shared.fyi.FyiLayout;
import cylerel.shared.fyi.FyiListTableModel;
import cylerel.shared.fyi.FyiScreen;

/**
 * The FYI list screen's logic: its adapter shows the subscription's FYI rows in FyiLayout rows; a
 * row the user opens is subscribed, which marks it read.
 */
public class FyiListLogic extends BaseFyiListLogic {

    public FyiListLogic(FyiScreen host) {
        super(host);
    }

    @Override
    public BaseFyiTableModelAdapter createAdapter(Activity activity, FyiListTableModel tableModel) {
        return new BaseFyiTableModelAdapter(activity, this, FyiLayout.ROW_LAYOUT, new FyiLayout(), tableModel) {
            @Override
            public void select(int position) {
                super.select(position);
                subscribeSelectedFyi();
            }
        };
    }
}
