/*
 * Order panel base that tracks whether it is loaded and passes the account to its logic. onStart
 * sets the loaded flag, while onStop and resetState clear it. setAccount hands the account to the
 * logic and then calls onStart again. Every cast of getLogic() assumes the logic is a
 * LiveOrdersLogic.
 */
package orderlist;

import account.Account;

import app.orders.LiveOrdersLogic;
import app.orders.OrderRow;

import model.BaseColumnModel;

import orders.OrderRecord2;

import res.StringIds;

import strings.ResourceStrings;

import utils.BaseDataRecord;

public abstract class AbstractOrderPanel extends OrderPanelBase{

   public boolean loaded = false;

   @Override
   public String getTitle() {
      return ResourceStrings.get(StringIds.kh);
   }

   @Override
   public String getErrorText() {
      return ResourceStrings.getString(cylerel.app.R.string.LOADING_FAILED);
   }

   @Override
   public String getLoadingText() {
      return ResourceStrings.getString(cylerel.app.R.string.LOADING);
   }

   @Override
   public void onStart() {
      super.onStart();
      loaded = true;
   }

    @Override
    public void onStop() {
       ((LiveOrdersLogic) getLogic()).setAccount(null);
       super.onStop();
       loaded = false;
    }

   @Override
   public OrderRow createRow(BaseDataRecord orderData, BaseColumnModel row) {
      // The record must be an OrderRecord2 and the row an OrderRow, otherwise the casts throw
      // ClassCastException.
      return new LiveOrderRow((OrderRecord2) orderData, (OrderRow) row);
   }

   @Override
   public void onText(String s) {

   }

   public void resetState(){
      ((LiveOrdersLogic) getLogic()).refresh();
      // refresh is requested first, then the panel is marked not loaded until the next onStart.
      loaded = false;
   }

   public boolean isLoaded(){
      return loaded;
   }

   public long getDefaultId() {
      return 123145914683231L;
   }

   public String getEmptyMessage() {
      return null;
   }

   public void setAccount(Account account) {
      ((LiveOrdersLogic) getLogic()).setAccount(account);
      // onStart runs on every account change, so the loaded flag becomes true again even if the
      // panel was already started.
      onStart();
   }

}
