/*
 * Launches a web-driven column chooser for a table layout and hosts it, then reports the layout id
 * back to the caller when it finishes. Callers use the startActivityForResult overloads, which put
 * the layout id, the layout type code and an optional sec type and title into the intent extras.
 * createFragment passes those same extras to the fragment as its arguments. finishWebAppIntent
 * reads the layout id back out of the launching intent to build the result.
 */
package cylerel.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import util.StringUtils;

import cylerel.activity.webdrv.WebDrivenFragmentActivity;
import cylerel.app.R;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.util.RequestCodes;

public class WebAppColumnsChooserActivity extends WebDrivenFragmentActivity<WebAppColumnsChooserFragment> {

    /**
     * Convenience overload that passes null for the sec type and, through the next overload, null
     * for the title.
     */
    public static void startActivityForResult(Activity activity, TableLayout layout) {
        startActivityForResult(activity, layout, null);
    }

    public static void startActivityForResult(Activity activity, TableLayout layout, String secType) {
        startActivityForResult(activity, layout, secType, null);
    }

    public static void startActivityForResult(Activity activity, TableLayout layout, String secType, String mainTitle) {
        Intent intent = new Intent(activity, WebAppColumnsChooserActivity.class);
        intent.putExtra("cylerel.layout_id", layout.getLayoutId());
        intent.putExtra("cylerel.layout_type", layout.getLayoutType().getCode());
        // Optional extras are added only when isNotEmpty accepts them, so the fragment and
        // createFragment may find these keys absent.
        if (StringUtils.isNotEmpty(secType)) { 
            intent.putExtra("cylerel.activity.secType", secType);
        }
        if (StringUtils.isNotEmpty(mainTitle)) {
            intent.putExtra("cylerel.activity.title", mainTitle);
        }
        // With CLEAR_TOP and SINGLE_TOP, a chooser already in the task has the activities above it
        // cleared and receives this intent through onNewIntent instead of being created again. The
        // fragment's onNewIntent then reapplies the new layout.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // The caller gets the outcome in onActivityResult under RequestCodes.COLUMNS_CHOOSER, with
        // the intent built by finishWebAppIntent.
        activity.startActivityForResult(intent, RequestCodes.COLUMNS_CHOOSER);
    }

    @Override
    public WebAppColumnsChooserFragment createFragment() {
        WebAppColumnsChooserFragment res = new WebAppColumnsChooserFragment();
        // The fragment reads the layout id, layout type and sec type from these forwarded extras.
        res.setArguments(getIntent().getExtras());
        String mainTitle = getIntent().getExtras().getString("cylerel.activity.title");
        if (StringUtils.isNotEmpty(mainTitle)) {
            setTitle(mainTitle);
        }
        return res;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (getIntent().hasExtra("cylerel.activity.title")) {
            setTitle(getIntent().getStringExtra("cylerel.activity.title"));
        }
    }

    @Override
    public Intent finishWebAppIntent() {
        Intent intent = getIntent();
        // The result carries only the layout id, so the caller can tell which layout was edited.
        // With no id, the base class result is used instead.
        String id = intent != null ? intent.getStringExtra("cylerel.layout_id") : null;
        if (StringUtils.isEmpty(id)) {
            return super.finishWebAppIntent();
        } else {
            Intent res = new Intent();
            res.putExtra("cylerel.layout_id", id);
            return res;
        }
    }
}
