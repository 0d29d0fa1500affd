package cylerel.shared.ui.table;

/**
 * A cell holder that indents its content by the extra width each grouped cell gets.
 */
public interface IndentedHolder {
    void setIndent(int indent);
}
