package ui;

/**
 * Marks a screen on which a pending FYI is not popped up (the screen shows FYIs itself or must
 * not be interrupted).
 */
public interface FyiExempt {
}
