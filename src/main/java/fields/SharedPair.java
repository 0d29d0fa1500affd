package fields;

/** A field as orders share it between requests: its key (the tag) and value. */
public interface SharedPair extends AccountField {

    default int getKey() {
        return getTag();
    }
}
