/*
 * Builds the account chooser inside a fragment's layout and keeps it in step with the globally
 * selected account. bindView must run first. It finds the container and creates the selection
 * listener. It then shows the chooser and creates the allocation panel. When account updates are
 * supported, it also subscribes a task that rebuilds the chooser on the UI thread after each
 * update. showAccountChooser creates the chooser lazily, and only when the allocation display mode
 * allows it, then configures it and calls refreshSelection. release, onPause and onResume pass
 * lifecycle events on to the panel, the update task and the chooser.
 */
package cylerel.activity.base;

import account.Account;
import account.AccountTask;
import account.AllocationDataHolder;

import allocation.AllocationPanel;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import control.Control;

import cylerel.shared.account.ExpandableAllocationDisplayMode;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.ui.component.AccountChoicerView;
import cylerel.shared.ui.component.AccountChooser;
import cylerel.shared.util.BaseUIUtil;

import java.util.Collections;
import java.util.List;

import resources.ColorIds;
import resources.ViewIds;

/**
 * Sets up the account chooser of a fragment.
 */
public class AccountChooserHelper {
    /**
     * Owning fragment; it supplies the activity, the chooser layout and setWatermark.
     */
    public SharedBaseFragment fragment;
    /**
     * Stays null until showAccountChooser first passes the display check; onPause and onResume
     * skip it while null.
     */
    public AccountChooser accountSelector;
    public final boolean respectPrivacy;
    public AllocationPanel allocationPanel;
    /**
     * Null when account updates are unsupported, so release only unsubscribes when a task was
     * created.
     */
    public AccountTask chooserLogic;
    public LinearLayout selectorContainer;
    /**
     * Created in bindView; refreshSelection detaches it for a moment and then attaches it again.
     */
    public AdapterView.OnItemSelectedListener itemSelectedListener;

    public AccountChooserHelper(SharedBaseFragment fragment, boolean respectPrivacy) {
        this.fragment = fragment;
        this.respectPrivacy = respectPrivacy;
    }

    /**
     * Rebuilds the adapter and, if an account is selected, resets to position 0 and then scans
     * every position with equals to select the match. Example: items [A, B, C] with B selected
     * give a reset to 0, then setSelection(1). With no match the chooser stays at 0. With no
     * selected account, only the adapter selection is updated.
     */
    public final void refreshSelection() {
        AccountChoicerView selector = accountSelector.choicerView();
        Account selected = Control.getInstance().getSelectedAccount();

        selector.updateAdapter();

        if (null != selected) {
            // The listener is detached so that the reset to position 0 is not reported as a user
            // pick of that account.
            selector.setOnItemSelectedListener(null);

            selector.setSelected(false);
            selector.setSelection(0, false);

            selector.setOnItemSelectedListener(itemSelectedListener);
            int n = selector.getCount();
            for (int i = 0; i < n; i++) {
                if (selector.getItemAtPosition(i).equals(selected)) {
                    selector.setSelection(i);
                    break;
                }
            }
        }
        selector.updateAdapterSelection();
    }

    /**
     * Does nothing unless the allocations allow the PRIMARY_CHOOSER mode for an empty id list.
     * Later calls, such as those from the update task, reuse the existing chooser and only
     * reconfigure it.
     */
    public void showAccountChooser() {
        List emptyList = Collections.emptyList();
        if (Control.getInstance().allocations().allowsDisplay(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER, emptyList)) {
            if (accountSelector == null) {
                FragmentActivity activity = fragment.getActivity();
                accountSelector = AccountChooser.create(activity, fragment.accountSelectorLayout(), false, true, BaseUIUtil.resolveColor(activity, ColorIds.accountChooserColor), true);
                accountSelector.attachTo(selectorContainer);
            }
            AccountChoicerView choicerView = accountSelector.choicerView();
            choicerView.showAllocations(130L);
            choicerView.changeAccount(true);
            choicerView.respectPrivacyMode(respectPrivacy);
            // With more than one allocation, the current account is preselected if it is an
            // allocation; otherwise Account.DEFAULT is.
            if (AllocationDataHolder.getAllocations(130L).size() > 1) {
                Account currentAccount = Control.getInstance().getSelectedAccount();
                Account selected = (null != currentAccount && currentAccount.isAllocation()) ? currentAccount : Account.DEFAULT;
                choicerView.selectedAccount(selected);
            }
            choicerView.allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
            choicerView.allowedAllocIds(emptyList);
            choicerView.setOnItemSelectedListener(itemSelectedListener);
            refreshSelection();
        }
    }

    /**
     * Must run before showAccountChooser or refreshSelection do any work, since both depend on
     * selectorContainer and itemSelectedListener.
     */
    public void bindView(View contentView) {
        selectorContainer = contentView.findViewById(ViewIds.accountChooserContainer);

        itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Account accountToApply = null;
                // The item is read from the chooser at position i. A non-Account item is looked up
                // by its string form. If nothing resolves, the panel is left unchanged, but the
                // watermark is still refreshed.
                Object object = accountSelector.choicerView().getItemAtPosition(i);
                if (object instanceof Account) {
                    accountToApply = (Account) object;
                } else {
                    accountToApply = AllocationDataHolder.findAccount(object.toString());
                }
                if (null != accountToApply) {
                    allocationPanel.onAccountSelected(accountToApply);
                }
                fragment.setWatermark();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        showAccountChooser();

        allocationPanel = new AllocationPanel(contentView, null);

        // onUpdate posts reloadChooser to the UI thread, because showAccountChooser touches views.
        if (Control.getInstance().capabilities().supportsAccountUpdates()) {
            chooserLogic = new AccountTask("AccountChooserLogic") {
                @Override
                public void onUpdate() {
                    BaseTwsPlatform.runOnUi(() -> reloadChooser());
                }

                public final void reloadChooser() {
                    showAccountChooser();
                }
            };

            chooserLogic.subscribe();
        } else {
            chooserLogic = null;
        }
    }

    public void release() {
        if (null != allocationPanel) {
            allocationPanel.destroy();
        }

        if (null != chooserLogic) {
            chooserLogic.unsubscribe();
        }
    }

    public void onPause() {
        if (null != accountSelector) {
            accountSelector.pause();
        }
    }

    public void onResume() {
        if (null != accountSelector) {
            accountSelector.resume();
        }
    }
}
