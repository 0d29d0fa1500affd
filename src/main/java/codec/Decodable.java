package codec;

/** State that can be read back from the string it was saved as. */
public interface Decodable {

    void decode(String encoded);
}
