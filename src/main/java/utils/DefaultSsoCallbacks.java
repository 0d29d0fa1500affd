package utils;

import java.util.List;

/**
 * The session's sorter until the app installs its own (SsoHost.setListSorter): a stable
 * insertion sort of a List in place; anything that is not a List is left alone.
 */
public class DefaultSsoCallbacks implements ListSorterInterface {

    @Override
    @SuppressWarnings("unchecked")
    public void sortList(Object list, Comparison comparison) {
        if (!(list instanceof List)) {
            return;
        }
        List<Object> items = (List<Object>) list;
        for (int i = 1; i < items.size(); i++) {
            Object item = items.get(i);
            int j = i - 1;
            while (j >= 0 && comparison.compare(items.get(j), item) > 0) {
                items.set(j + 1, items.get(j));
                j--;
            }
            items.set(j + 1, item);
        }
    }
}
