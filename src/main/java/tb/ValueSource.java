package tb;

import codec.Encodable;

/** Something that reports its content as one text, which is also how it is saved. */
public interface ValueSource extends Encodable {

    String getValue();

    @Override
    default String encode() {
        return getValue();
    }
}
