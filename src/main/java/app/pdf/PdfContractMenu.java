/*
 * Handles the options menu of the contract screen: it inflates the menu, opens the intro for the
 * quick-start item, and hides the about item except in test builds.
 */
package app.pdf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import control.Control;
import cylerel.activity.pdf.PdfContractActivity;
import cylerel.app.R;

public class PdfContractMenu {

    public final Activity activity;

    public PdfContractMenu(Activity activity, int contentViewId)
    {
        this.activity = activity;
        this.activity.findViewById(contentViewId);
    }

    public boolean inflateMenu(Menu menu)
    {
        final MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.pdf_contract_standalone_menu, menu);
        return true;
    }

    public boolean onMenuItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.quick_start:
                PdfContractActivity.showPdfIntro(activity);
                return true;
        }

        // Returning false for other items lets the framework's default menu handling run.
        return false;
    }

    public boolean prepareMenu(Menu menu)
    {
        // Assumes the menu holds an item with this id; findItem returns null otherwise, and
        // setVisible would then throw.
        if (!Control.isTestBuild())
            menu.findItem(R.id.about).setVisible(false);

        return true;
    }
}
