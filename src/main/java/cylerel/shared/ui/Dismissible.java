/*
 * Declares one no-argument, no-result method, dismiss, for implementers.
 */
package cylerel.shared.ui;

public interface Dismissible {
    void dismiss();
}
