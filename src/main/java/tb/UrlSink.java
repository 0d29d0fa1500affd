package tb;

import codec.Decodable;

/** Takes URL entries ("key=url" lines); reading saved state back feeds them in the same way. */
public interface UrlSink extends Decodable {

    void putUrl(String value);

    @Override
    default void decode(String encoded) {
        putUrl(encoded);
    }
}
