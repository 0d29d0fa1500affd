package utils;

/** An item of a list model (BaseListModel); it needs no members of its own. */
public interface ListItem {
}
