/*
 * Extends WebAppHost with access to an account chooser view and defaults that decide, from
 * Control's state, how the chooser and the watermark show.
 */
package cylerel.activity.webdrv;

import control.Control;

import util.StringUtils;

import cylerel.shared.ui.component.AccountChoicerView;

public interface IAccountChooserContextProvider extends WebAppHost {
  AccountChoicerView getAccountChoicerView();
  void showAccountChooserInGUI(boolean show);

  enum AccountChoicerMode {HIDE, LABEL, DROPDOWN}

  /**
   * Only DROPDOWN or HIDE come from this default; LABEL needs an override.
   */
  default AccountChoicerMode accountChoicerMode() {
    return Control.getInstance().isAllocationDisplayPrimary() ? AccountChoicerMode.DROPDOWN : AccountChoicerMode.HIDE;
  }

  default boolean showWaterMark() {
    return StringUtils.isNotEmpty(Control.getInstance().getDisplayServerName());
  }

  /**
   * Example: in HIDE mode with a non-empty display server name the container still shows, for the
   * watermark.
   */
  default boolean accountChoicerContainerVisible(){
    return accountChoicerMode() != AccountChoicerMode.HIDE || showWaterMark();
  }
}
