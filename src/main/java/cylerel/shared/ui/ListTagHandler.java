/*
 * Html.TagHandler that routes opening and closing li and ol tags, in any letter case, to four
 * abstract hooks and ignores every other tag. BulletListTagHandler fills in the ordered-list
 * hooks. When an ol opens, it drops a zero-length ListMarkerSpan at the current end of the text.
 * When the ol closes, it takes the last marker and replaces each BulletSpan starting at or after
 * it with a ListNumberSpan, counting from 1. Its li hooks add nothing, so the numbering only acts
 * on BulletSpans already in the text.
 */
package cylerel.shared.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import resources.DimenResIds;

public abstract class ListTagHandler implements Html.TagHandler {
    public static class ListMarkerSpan {
    }

    public final int indentPx;

    public ListTagHandler(float indent) {
        // The float indent is truncated toward zero.
        indentPx = ( int ) indent;
    }

    public abstract void endListItem(Editable output);
    public abstract void endOrderedList(Editable output);
    public abstract void startListItem(Editable output);
    public abstract void startOrderedList(Editable output);

    public final void handleOpenTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li")) {
            startListItem( output );
        } else if (tag.equalsIgnoreCase("ol")) {
            startOrderedList( output );
        }
    }

    public final void handleCloseTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li")) {
            endListItem( output );
        } else if (tag.equalsIgnoreCase("ol")) {
            endOrderedList( output );
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            handleOpenTag( tag, output );
        } else {
            handleCloseTag( tag, output );
        }
    }

    public static Object findLastSpan( Spanned text, Class<?> kind ) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        }

        return objs[ objs.length - 1 ];
    }

    public static void appendSpan( Editable text, Object what )
    {
        int len = text.length();
        // A zero-length MARK_MARK span stays at its point while text is appended after it, so it
        // records where the list began.
        text.setSpan(what, len, len, Spanned.SPAN_MARK_MARK);
    }

    public static ListTagHandler forActivity( Activity activity ) {
        // The indent is the list_indent dimension converted to whole pixels.
        return new BulletListTagHandler(
                activity.getResources().getDimensionPixelSize( DimenResIds.list_indent )
        );
    }

    public static class BulletListTagHandler extends ListTagHandler {

        public BulletListTagHandler( int indent ) {
            super( indent );
        }

        @Override
        public void endListItem( Editable output ) {
            // nothing

        }

        @Override
        public void startListItem( Editable output ) {
            // nothing
        }

        @Override
        public void endOrderedList( Editable output ) {
            // The marker is removed once used, so the next ol close finds the one before it.
            Object obj = ListTagHandler.findLastSpan( output, ListMarkerSpan.class );
            if (obj != null) {
                int start = output.getSpanStart( obj );
                output.removeSpan( obj );
                // Walks down from the last bullet to the first one starting at or after the
                // marker. Example: with the marker at 10 and bullets starting at 0, 12 and 20, the
                // bullets at 12 and 20 become 1 and 2.
                BulletSpan[] bullets = output.getSpans( 0, output.length(), BulletSpan.class );
                int i = bullets.length - 1;
                while (i >= 0 && output.getSpanStart( bullets[i] ) >= start) {
                    i--;
                }
                int number = 1;
                for (i++; i < bullets.length; i++) {
                    BulletSpan span = bullets[i];
                    int spanStart = output.getSpanStart( span );
                    int spanEnd = output.getSpanEnd( span );
                    output.removeSpan( span );
                    ListNumberSpan number_span = new ListNumberSpan(indentPx);
                    number_span.setNumber( number++ );
                    // EXCLUSIVE_EXCLUSIVE keeps the number span from growing over text inserted at
                    // its edges.
                    output.setSpan( number_span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                }
            }
        }

        @Override
        public void startOrderedList( Editable output ) {
            ListTagHandler.appendSpan( output, new ListMarkerSpan() );
        }
    }
}
