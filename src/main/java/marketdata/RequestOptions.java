package marketdata;

import fields.FieldSet;

/** The fields a detail request asks for (a FieldSet), and whether to stream updates. */
public class RequestOptions {

    private final FieldSet fields;
    private final boolean streaming;

    public RequestOptions(FieldSet fields, boolean streaming) {
        this.fields = fields == null ? new FieldSet() : fields;
        this.streaming = streaming;
    }

    public FieldSet getFields() {
        return fields;
    }

    public boolean isStreaming() {
        return streaming;
    }
}
