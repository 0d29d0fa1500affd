package cylerel.activity.navmenu

import android.view.View
import androidx.fragment.app.FragmentManager
import cylerel.activity.ibkey.debitcard.BitmapFragment
import account.AccountButtonsBase
import navigation.AccountNavigator

/**
 * Account buttons controller for the nav menu.
 */
internal class AccountButtonsController(
    private val holder: ImpactAccountSummaryViewHolder,
    private val adapter: NavMenuItemsAdapter,
    manager: FragmentManager?
) :
    AccountButtonsBase(manager!!) {

    /**
     * Buttons whose holder flag is off become GONE, so they take no layout space; clicks on either
     * button rerun the base class refresh.
     */
    override fun refreshButtons() {
        holder.firstButton.visibility = if (holder.isFirstButtonVisible) View.VISIBLE else View.GONE
        holder.secondButton.visibility = if (holder.isSecondButtonVisible) View.VISIBLE else View.GONE
        //default behaviour
        holder.firstButton.setOnClickListener {
            super.refreshButtons()
        }
        //default behaviour
        holder.secondButton.setOnClickListener {
            super.refreshButtons()
        }
    }

    override fun hideButtons() {
        // hide both buttons
        holder.firstButton.visibility = View.GONE
        holder.secondButton.visibility = View.GONE
    }

    /**
     * Replaces any listeners set by refreshButtons: the first button opens the deposit screen, the
     * second the withdraw screen, both from the adapter's activity.
     */
    public override fun bindDepositWithdrawButtons() {
        holder.firstButton.visibility = if (holder.isFirstButtonVisible) View.VISIBLE else View.GONE
        holder.secondButton.visibility = if (holder.isSecondButtonVisible) View.VISIBLE else View.GONE
        holder.firstButton.setOnClickListener {
            AccountNavigator.navigateTo(adapter.activity, "account_deposit")
        }
        holder.secondButton.setOnClickListener {
            AccountNavigator.navigateTo(adapter.activity, "account_withdraw")
        }
    }
}

/**
 * Defers fragment creation to the adapter until the function is invoked.
 */
internal class BitmapFragmentFactory(private val receiver: NavMenuItemsAdapter) : () -> BitmapFragment {
    override fun invoke(): BitmapFragment = receiver.crateBitmapFragment()
}
