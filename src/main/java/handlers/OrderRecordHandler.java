package handlers;

import android.app.Activity;

import control.Record;

/**
 * The part of an order screen that shows the order's record (its snapshot): the order logic hands
 * it the record each time it changes (bindRecord) and the screen it draws on (setActivity; null
 * when the screen goes).
 */
public interface OrderRecordHandler {

    void bindRecord(Record record);

    void setActivity(Activity activity);
}
