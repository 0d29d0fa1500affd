package codec;

/** State that can be saved as one string (read back through Decodable). */
public interface Encodable {

    String encode();
}
