/*
 * Fetches the news feed once in the background and hands its items to the RssView that created it.
 * The constructor chooses the address and starts the task at once. doInBackground downloads the
 * feed and collects the title, link and pubDate of each item element, and onPostExecute passes the
 * list to the view on the main thread.
 */
package kz.selmetor.mtrade.rss;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kz.selmetor.mtrade.RssView;
import kz.selmetor.mtrade.rss.domain.Article;
import kz.selmetor.mtrade.system.Constants;
import kz.selmetor.mtrade.system.CoreHelper;

/**
 * Loads the news feed (RSS 2.0) from the address in the "storage_rss_url" setting, or
 * Constants.RSS_URL while it is unset, in the background and hands its items to the news screen.
 * Created by RssView on every resume.
 */
public class RssService extends AsyncTask<String, Void, List<Article>> {
    private RssView rssView;

    /**
     * execute runs in the constructor, so each instance fetches once and has to be created on the
     * main thread, as AsyncTask requires.
     */
    public RssService(RssView rssView) {
        this.rssView = rssView;
        // An unset or empty setting falls back to Constants.RSS_URL.
        String url = CoreHelper.getString("storage_rss_url");
        execute(url != null && url.length() > 0 ? url : Constants.RSS_URL);
    }

    @Override
    protected List<Article> doInBackground(String... urls) {
        List<Article> articles = new ArrayList<Article>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Both timeouts use TIME_OUT, so a stalled server stops each phase after 10 s.
            connection.setConnectTimeout(Constants.TIME_OUT);
            connection.setReadTimeout(Constants.TIME_OUT);
            InputStream input = connection.getInputStream();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);

            // Stays null outside item elements, so the feed's own title and link are ignored.
            Article article = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("item")) {
                        article = new Article();
                    } else if (article != null && name.equalsIgnoreCase("title")) {
                        // nextText reads up to the end tag, so only the text of the element is
                        // kept.
                        article.setTitle(parser.nextText().trim());
                    } else if (article != null && name.equalsIgnoreCase("link")) {
                        article.setLink(parser.nextText().trim());
                    } else if (article != null && name.equalsIgnoreCase("pubDate")) {
                        article.setPubDate(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("item") && article != null) {
                    articles.add(article);
                    article = null;
                }
            }
            input.close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "feed not loaded: " + e.getMessage(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        return articles;
    }

    @Override
    protected void onPostExecute(List<Article> articles) {
        // Runs on the main thread with whatever doInBackground returned, possibly an empty list.
        rssView.setRssFeed(articles);
    }
}
