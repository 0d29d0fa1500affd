/*
 * Declares a single operation that pops a back stack.
 */
package cylerel.shared.activity.base;

public interface BackStackController {
    void popBackStack();
}
