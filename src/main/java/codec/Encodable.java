package codec;

/** State that is saved as one string and read back from it. */
public interface Encodable {

    String encode();

    void decode(String encoded);
}
