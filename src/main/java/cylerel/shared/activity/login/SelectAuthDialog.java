/*
 * Shows a bottom sheet that lists saved second-factor tokens, read as a list from the Bundle, so
 * the user can choose one. When the session facade is ready, an extra AuthToken.EMPTY entry is
 * appended, and both the adapter and the click handler treat that entry as the new-method row.
 * Picking a row calls the listener and dismisses the sheet, and cancelling calls the listener's
 * onCancel.
 */
package cylerel.shared.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import auth.AuthToken;

import app.broker.AppServices;

import cylerel.shared.ui.WrappedBottomSheetDialog;
import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

import strings.ResourceStrings;

import resources.ColorIds2;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import util.StringUtils;

import utils.LogUtils;

public class SelectAuthDialog extends WrappedBottomSheetDialog {
    public final SelectAuthListener listener;
    public final AuthMethodAdapter adapter;

    /**
     * Callbacks out of the dialog; context also supplies the dialog's Context before the listener
     * field is assigned.
     */
    public interface SelectAuthListener {
        void onAuthMethodSelected(AuthToken authToken);
        void onNewMethodSelected();
        Context context();

        void onCancel();
    }

    public SelectAuthDialog(SelectAuthListener listener, Bundle arguments) {
        super(listener.context());
        this.listener = listener;

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(LayoutIds.selectAuthDialog, null);
        TextView txtTitle = view.findViewById(ViewIds.title);
        txtTitle.setText(StringIds.selectAuthTitle);

        TextView txtNew = view.findViewById(ViewIds.subtitle);
        txtNew.setText(StringIds.selectAuthSubtitle);

        @SuppressWarnings("unchecked")
        List<AuthToken> tokens = (List<AuthToken>)arguments.getSerializable("cylerel.auth.second_factor.list");
        LogUtils.logInfo("SelectAuthDialog openeing with:" + tokens);
        // Copied so the EMPTY row is never added to the list held in the arguments.
        List<AuthToken> items = new ArrayList<>(tokens);
        if (AppServices.getSessionFacade().isReady()) {
            // an empty token stands for "add a new method"
            items.add(AuthToken.EMPTY);
        }
        adapter = new AuthMethodAdapter(inflater, items);
        ListView authList = view.findViewById(ViewIds.authList);
        authList.setAdapter(adapter);
        authList.setOnItemClickListener(this::onItemClick);
        authList.setDivider(null);
        setOnCancelListener(this::onDialogCancel);

        setContentView(view);

        // Runs after setContentView, because only then does the content sit in the sheet container
        // two levels up whose behavior takes the peek height.
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from((View)view.getParent().getParent());
        int peekHeight = BaseUIUtil.getPeekHeight(view.getContext());
        behavior.setPeekHeight(peekHeight);
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AuthToken token = adapter.getItem(position);
        // Both paths dismiss, and dismiss does not fire the cancel listener, so onCancel is
        // reported only for a real cancel such as back or an outside tap.
        if (StringUtils.equal(token, AuthToken.EMPTY)) {
            listener.onNewMethodSelected();
            dismiss();
            return;
        }
        listener.onAuthMethodSelected(token);
        dismiss();
    }

    public final void onDialogCancel(DialogInterface dialog) {
        listener.onCancel();
    }

    public static class AuthMethodAdapter extends BaseAdapter {
        public final List<AuthToken> items;
        public final LayoutInflater inflater;

        public AuthMethodAdapter(LayoutInflater inflater, List<AuthToken> items) {
            this.items = items;
            this.inflater = inflater;
        }

        @Override
        public AuthToken getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            // Recycled rows are reused, and label and icon are rewritten every time so a reused
            // view shows no stale entry.
            if (view == null) {
                view = inflater.inflate(LayoutIds.selectAuthItem, viewgroup, false);
            }
            TextView label = view.findViewById(ViewIds.authLabel);
            ImageView icon = view.findViewById(ViewIds.authIcon);

            AuthToken item = getItem(i);
            boolean isNew = StringUtils.equal(item, AuthToken.EMPTY);
            label.setText(isNew ? ResourceStrings.get(StringIds.newAuthMethod) : item.getDisplayName());
            icon.setImageResource(isNew ? ColorIds2.newAuthIcon : ColorIds2.authIcon);
            return view;
        }
    }
}
