/*
 * Adds a page flag meaning the page was opened from CD.
 */
package cylerel.shared.web;

public class OpenedFromCdFlag extends WebPageFlag {
    public static final OpenedFromCdFlag openedFromCd = new OpenedFromCdFlag("opened_from_cd");

    public OpenedFromCdFlag(String flag) {
        super(flag);
    }
}
