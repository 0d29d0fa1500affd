/*
 * Contract for checking input text with a boolean validate. The nested DialogInputHolder keeps a
 * dialog and its EditText together in final fields, assigned once in its constructor.
 */
package cylerel.shared.util;

import android.app.Dialog;
import android.widget.EditText;

public interface InputValidator {
    boolean validate(String inputText);

    /**
     * Holds a dialog together with its input field.
     */
    class DialogInputHolder {
        public final Dialog dialog;
        public final EditText input;

        public DialogInputHolder(Dialog dialog, EditText input) {
            this.dialog = dialog;
            this.input = input;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public EditText getInput() {
            return input;
        }
    }
}
