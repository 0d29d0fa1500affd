/*
 * Reads a pushed bulletin message into a fixed id, HTML text and plain text.
 */
package messages;

import fields.AccountFields;

/** A bulletin the server pushes (35=BL): its id (KEY), HTML text (MESSAGE_TEXT) and plain text (TEXT). */
public class Bulletin {

    public static final String TYPE = "BL";

    private final int id;
    private final String html;
    private final String text;

    public Bulletin(int id, String html, String text) {
        this.id = id;
        this.html = html;
        this.text = text;
    }

    public static Bulletin fromMessage(AccountMessage m) {
        int id;
        try {
            // String.valueOf turns an absent KEY into the text "null", which fails to parse, so a
            // missing or non-numeric key gives id 0.
            id = Integer.parseInt(String.valueOf(AccountFields.KEY.getString(m)).trim());
        } catch (NumberFormatException e) {
            id = 0;
        }
        String html = AccountFields.MESSAGE_TEXT.getString(m);
        String text = AccountFields.TEXT.getString(m);
        // Without a plain TEXT field the HTML stands in, so getText then returns the markup.
        return new Bulletin(id, html, text != null ? text : html);
    }

    public int id() {
        return id;
    }

    public String html() {
        return html;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "Bulletin[" + id + "]";
    }
}
