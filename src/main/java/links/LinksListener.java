package links;

import java.util.Map;

/** Gets links the server pushes (link key to LinkItem), or why they failed. */
public interface LinksListener {

    void onLinks(Map links);

    void onFail(String reason);
}
