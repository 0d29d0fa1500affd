package notices;

/** Which notices the user has already seen this session (by notice id). */
public class NoticeConfig {
}
