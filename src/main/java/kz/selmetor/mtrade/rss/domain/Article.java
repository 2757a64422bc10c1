/*
 * Holds the title, link and publication date text of one feed item, each null until set;
 * RssService fills it in while parsing.
 */
package kz.selmetor.mtrade.rss.domain;

/**
 * One item of the news feed.
 */
public class Article {
    private String title;
    private String link;
    private String pubDate;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public String getPubDate() {
        return pubDate;
    }
    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }
}
