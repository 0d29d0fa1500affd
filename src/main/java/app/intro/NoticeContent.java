package app.intro;

/**
 * What an FYI notice shows (FyiNotice.getContent).
 */
public class NoticeContent {
}
