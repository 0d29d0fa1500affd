/*
 * Provides the table column for the "see all" row of the contract details orders section. Its
 * holder wires a button that opens the full orders page for that section's contract. The click
 * listener is set again on each update that carries a real section model, so a recycled holder
 * opens the page of the section it currently shows.
 */
package app.contractdetails.orders;

import android.content.Intent;
import android.view.View;

import cylerel.app.R;
import cylerel.shared.valredex.ValreDexPageType;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.util.ValreDexIntentBuilder;

import model.BaseColumnModel;

public class SeeAllRowAdapter extends TableColumn {

  public static class SeeAllViewHolder extends RowHolder {

    public final View seeAllButton;

    public SeeAllViewHolder(View itemView) {
      super(itemView);
      seeAllButton = itemView.findViewById(R.id.see_all_btn);
    }

    @Override public void update(final BaseColumnModel model) {
      if (!model.isPlaceholder() && model instanceof ContractDetailsOrdersSection) {
        final ContractDetailsOrdersSection section = (ContractDetailsOrdersSection) model;
        // The lambda captures this section and replaces any listener left from an earlier bind.
        seeAllButton.setOnClickListener(view -> openOrdersPage(section, view));
      }
    }

    public final void openOrdersPage(ContractDetailsOrdersSection section, View view) {
      // Builds an orders-page intent with the contract's conid-exchange, the contract data and the
      // symbol, then starts it from the button's context.
      Intent intent = new ValreDexIntentBuilder(ValreDexPageType.ORDERS)
          .setConidExchange(section.getCdData().conidEx())
          .setContract(section.getCdData())
          .setSymbol(section.getCdData().getSymbol())
          .build(seeAllButton.getContext());
      seeAllButton.getContext().startActivity(intent);
    }
  }

  @Override
  public RowHolder createViewHolder(View v) {
    return new SeeAllViewHolder(v);
  }
}
