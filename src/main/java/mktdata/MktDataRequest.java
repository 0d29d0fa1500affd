package mktdata;

import fields.FieldSet;

/** The market data fields a view needs for a contract, asked for before it is shown. */
public class MktDataRequest extends FieldSet {

    public MktDataRequest(Integer... fieldIds) {
        super(fieldIds);
    }
}
