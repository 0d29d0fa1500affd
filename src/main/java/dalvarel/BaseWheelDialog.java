/*
 * Base for themed, centered popup dialogs that host a single value wheel panel. The constructor
 * picks the dark or light style, inflates the view from createContentView, lets setupContentView
 * bind the wheel into the content container, then calls initWheel. These calls run before any
 * subclass field is assigned, so subclass overrides can't rely on their own fields yet. Confirming
 * goes through commit, which pushes pending panel edits with applyChanges before handing off to
 * the subclass's onCommit.
 */
package dalvarel;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cylerel.shared.app.AppDialog;
import cylerel.shared.ui.component.PriceBase;
import cylerel.shared.util.DarkThemeChecker;

import resources.StyleIds;
import resources.ViewIds;

public abstract class BaseWheelDialog extends AppDialog {

    public final Intent intent;
    public final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmFrom(BaseWheelDialog.this);
        }
    };

    public BaseWheelDialog(Context context, Intent intent) {
        super(context, DarkThemeChecker.isDarkTheme(context) ? StyleIds.darkTheme : StyleIds.lightTheme);

        // Touching outside the dialog cancels it.
        setCanceledOnTouchOutside(true);
        this.intent = intent;
        ViewGroup dialogView = createContentView(getContext());
        setView(dialogView);
        setupContentView();
        initWheel(dialogView);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public static void confirmFrom(BaseWheelDialog dialog) {
        dialog.commit();
    }

    public abstract PriceBase getWheelPanel();

    public abstract ViewGroup createContentView(Context context);

    public void setupContentView() {
        ViewGroup contentView = (ViewGroup) getDialogView().findViewById(ViewIds.contentContainer);
        bindWheel(contentView);
    }

    public abstract void bindWheel(ViewGroup coreContainer);

    public abstract void initWheel(ViewGroup mainLayoutContainer);

    /**
     * Final so the order holds in every subclass: the panel applies its pending changes first,
     * then onCommit reads an up-to-date value.
     */
    public final void commit() {
        getWheelPanel().applyChanges();
        onCommit();
    }

    public abstract void onCommit();

    public Intent getIntent() {
        return intent;
    }

    @Override
    public void show() {
        super.show();
        if (isShowing()) {
            // once shown, let the dialog content wrap its height
            getDialogView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
