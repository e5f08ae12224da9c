/*
 * Turns RSS and Atom feeds, or a JSON array, into FeedItem lists, then picks a short digest of
 * widely reported stories. parseFeed streams XML from one FeedSource, stamps each item with that
 * source's name, id and section, and pins the leading items of feeds flagged top. parseArticles
 * rebuilds items from compact JSON. pickTopStories filters items by age and scores each headline
 * by how many other outlets carry overlapping keywords from extractKeywords. It then drops
 * near-duplicate headlines, using the tuning constants declared here.
 */
package app.feed;

import android.text.Html;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class FeedParser {
  /**
   * Built-in feed list, grouped into news, tech and edu sections. Display names put an en dash
   * before the section, and pickTopStories splits on it to group the sections of one outlet.
   */
  public static final FeedSource[] SOURCES = {
      new FeedSource("hindu_top", "news", "The Hindu \u2013 Top",
          "https://www.thehindu.com/feeder/default.rss", true, true),
      new FeedSource("hindu_nat", "news", "The Hindu \u2013 National",
          "https://www.thehindu.com/news/national/feeder/default.rss", false, true),
      new FeedSource("ie_india", "news", "Indian Express \u2013 India",
          "https://indianexpress.com/section/india/feed/", false, true),
      new FeedSource("toi_top", "news", "Times of India \u2013 Top stories",
          "https://timesofindia.indiatimes.com/rssfeedstopstories.cms", true, true),
      new FeedSource("bbc_india", "news", "BBC \u2013 India",
          "https://feeds.bbci.co.uk/news/world/asia/india/rss.xml", false, true),
      new FeedSource("pib_hi", "news", "PIB press releases (Hindi)",
          "https://www.pib.gov.in/RssMain.aspx?ModId=6&Lang=1&Regid=3", false, false),
      new FeedSource("bbc_top", "news", "BBC \u2013 Top stories", "https://feeds.bbci.co.uk/news/rss.xml", true, true),
      new FeedSource("bbc_world", "news", "BBC \u2013 World", "https://feeds.bbci.co.uk/news/world/rss.xml", false,
          true),
      new FeedSource("hindu_intl", "news", "The Hindu \u2013 International",
          "https://www.thehindu.com/news/international/feeder/default.rss", false, true),
      new FeedSource("guardian_world", "news", "The Guardian \u2013 World", "https://www.theguardian.com/world/rss",
          false, true),
      new FeedSource("aljazeera", "news", "Al Jazeera", "https://www.aljazeera.com/xml/rss/all.xml", false, true),
      new FeedSource("npr", "news", "NPR \u2013 News", "https://feeds.npr.org/1001/rss.xml", false, false),
      new FeedSource("verge", "tech", "The Verge", "https://www.theverge.com/rss/index.xml", false, true),
      new FeedSource("ars", "tech", "Ars Technica", "https://feeds.arstechnica.com/arstechnica/index", false, true),
      new FeedSource("techcrunch", "tech", "TechCrunch", "https://techcrunch.com/feed/", false, true),
      new FeedSource("wired", "tech", "Wired", "https://www.wired.com/feed/rss", false, true),
      new FeedSource("bbc_tech", "tech", "BBC \u2013 Technology",
          "https://feeds.bbci.co.uk/news/technology/rss.xml", false, true),
      new FeedSource("hindu_tech", "tech", "The Hindu \u2013 Technology",
          "https://www.thehindu.com/sci-tech/technology/feeder/default.rss", false, true),
      new FeedSource("mint_tech", "tech", "Mint \u2013 Technology", "https://www.livemint.com/rss/technology", false,
          true),
      new FeedSource("hindu_edu", "edu", "The Hindu \u2013 Education",
          "https://www.thehindu.com/education/feeder/default.rss", false, true),
      new FeedSource("ie_edu", "edu", "Indian Express \u2013 Education",
          "https://indianexpress.com/section/education/feed/", false, true),
      new FeedSource("nasa", "edu", "NASA", "https://www.nasa.gov/news-release/feed/", false, true),
      new FeedSource("mit", "edu", "MIT News", "https://news.mit.edu/rss/feed", false, true),
      new FeedSource("hindu_sci", "edu", "The Hindu \u2013 Science",
          "https://www.thehindu.com/sci-tech/science/feeder/default.rss", false, true),
      new FeedSource("bbc_sci", "edu", "BBC \u2013 Science & Environment",
          "https://feeds.bbci.co.uk/news/science_and_environment/rss.xml", false, true),
      new FeedSource("sciencedaily", "edu", "ScienceDaily", "https://www.sciencedaily.com/rss/top/science.xml", false,
          true),
      new FeedSource("nature", "edu", "Nature", "https://www.nature.com/nature.rss", false, true),
      new FeedSource("wiki_fa", "edu", "Wikipedia \u2013 Featured article",
          "https://en.wikipedia.org/w/api.php?action=featuredfeed&feed=featured&feedformat=atom", false, true),
  };

  // --- News curation ------------------------------------------------------

  public static final String[] DATE_FORMATS = {
      "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz",
      "EEE, dd MMM yyyy HH:mm Z", "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd",
  };

  /**
   * 36 hours, that is 60 × 60 × 1000 × 36 = 129,600,000 ms; stories older than this are dropped
   * before scoring.
   */
  static final long MAX_AGE_MS = 60L * 60 * 1000 * 36;

  /**
   * Only the first 12 kept items of a feed whose top flag is set are pinned, which is worth one
   * priority point.
   */
  static final int TOP_PER_FEED = 12;


  /**
   * Two headlines count as the same story only if they share at least 3 keywords and their Jaccard
   * ratio (shared over union) is at least 0.25.
   */
  static final int CLUSTER_MIN_SHARED = 3;
  static final double CLUSTER_MIN_JACCARD = 0.25;
  /**
   * Minimum priority for keeping a story. Since priority is pinned + 2 × outlets, a value of 1
   * keeps any pinned item and any item with at least one corroborating outlet.
   */
  static final int CLUSTER_MIN_SOURCES = 1;

  /**
   * A candidate sharing this many keywords with any headline already chosen is treated as a
   * duplicate.
   */
  static final int DEDUP_USE_KEYWORDS = 3;

  /**
   * Caps the stories entering pairwise scoring, which then compares at most 300 × 299 ordered
   * pairs.
   */
  static final int MAX_STORIES = 300;

  /**
   * Largest number of stories pickTopStories returns.
   */
  static final int MAX_DIGEST = 40;

  /**
   * Lowercase words that extractKeywords ignores. They are checked before truncation, so long
   * entries such as month names match only in full.
   */
  public static final HashSet STOP_WORDS = new HashSet<>(Arrays.asList("the", "and", "for", "with",
      "from", "that", "this", "after", "over", "into", "about", "will", "have", "has", "are",
      "was", "were", "its", "his", "her", "their", "says", "said", "new", "more", "than", "amid",
      "what", "when", "how", "why", "who", "not", "but", "you", "your", "been", "being", "they",
      "them", "out", "off", "all", "also", "news", "live", "updates", "update", "today", "year",
      "years", "first", "video", "watch", "day", "week", "against", "under", "before", "india",
      "indian", "january", "february", "march", "april", "may", "june", "july", "august",
      "september", "october", "november", "december", "world", "codes", "code", "deal", "deals",
      "best", "sale", "review", "here", "could", "would", "should", "into", "just", "make", "takes",
      "take", "man", "woman", "people", "state", "govt", "government", "calls", "call", "hits", "set", "get",
      "gets", "top", "big", "key"));

  /**
   * Text is gathered between tags and cleared at every start and end tag. An end tag therefore
   * sees only its own element's text when that element has no child elements.
   */
  public static ArrayList parseFeed(InputStream in, FeedSource src)
      throws IOException, XmlPullParserException {
    XmlPullParser p = Xml.newPullParser();
    // With namespaces off, getName returns prefixed tags such as media:content and dc:date with
    // their prefix, and the string comparisons below rely on that.
    p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    // A null encoding lets the parser detect the document's encoding itself.
    p.setInput(in, null);
    ArrayList items = new ArrayList();
    FeedItem cur = null;
    StringBuilder buf = new StringBuilder();
    int ev = p.getEventType();
    while (ev != XmlPullParser.END_DOCUMENT) {
      if (ev == XmlPullParser.START_TAG) {
        String tag = p.getName();
        // An RSS item or Atom entry starts a new item. Tags outside one, such as the channel
        // title, are ignored because cur is null.
        if (tag.equals("item") || tag.equals("entry")) {
          cur = new FeedItem();
          cur.source = src.name;
          cur.id = src.id;
          cur.section = src.section;
        } else if (cur != null) {
          if (tag.equals("link") && p.getAttributeValue(null, "href") != null) {

            String rel = p.getAttributeValue(null, "rel");
            // For Atom links, the first href with no rel or with rel alternate wins, so other link
            // kinds do not replace the article page.
            if (cur.url == null && (rel == null || rel.equals("alternate"))) {
              cur.url = p.getAttributeValue(null, "href");
            }
          } else if ((tag.equals("media:content") || tag.equals("media:thumbnail"))
              && cur.imageUrl == null) {
            String u = p.getAttributeValue(null, "url");
            String medium = p.getAttributeValue(null, "medium");
            String mtype = p.getAttributeValue(null, "type");
            // A media tag supplies the image if it is a thumbnail, if medium or type marks it as
            // an image, or if it has neither attribute; tags with a non-image type are skipped.
            if (u != null && (tag.equals("media:thumbnail") || "image".equals(medium)
                || (mtype != null && mtype.startsWith("image")) || (medium == null && mtype == null))) {
              cur.imageUrl = u;
            }
          } else if (tag.equals("enclosure") && cur.imageUrl == null) {
            String etype = p.getAttributeValue(null, "type");
            if (etype != null && etype.startsWith("image")) cur.imageUrl = p.getAttributeValue(null, "url");
          }
        }
        buf.setLength(0);
      } else if (ev == XmlPullParser.TEXT) {
        buf.append(p.getText());
      } else if (ev == XmlPullParser.END_TAG) {
        String tag = p.getName();
        String txt = buf.toString().trim();
        if (cur != null) {
          if (tag.equals("item") || tag.equals("entry")) {
            if (cur.title != null && cur.url != null && cur.url.startsWith("http")) {

              cur.url = cur.url.replaceFirst("^http://", "https://");
              if (cur.imageUrl != null) cur.imageUrl = cur.imageUrl.replaceFirst("^http://", "https://");
              items.add(cur);
            }
            cur = null;
            // Parsing stops after 30 kept items and leaves the rest of the stream unread.
            if (items.size() >= 30) break;
          } else if (tag.equals("title") && cur.title == null) {

            // Titles may carry entities or markup, so they are rendered to plain text and each run
            // of whitespace becomes one space; only the item's first title is used.
            String t = Html.fromHtml(txt,
                Html.FROM_HTML_MODE_LEGACY).toString()
                .replaceAll("\\s+", " ").trim();
            cur.title = t;
          } else if (tag.equals("link") && cur.url == null && !txt.isEmpty()) {
            cur.url = txt;
          } else if (tag.equals("pubDate") || tag.equals("published") || tag.equals("updated")
              || tag.equals("dc:date")) {
            // The first date tag that parses wins. A failed parse leaves 0, so a later date tag
            // can still fill it.
            if (cur.timestamp == 0) cur.timestamp = parseDate(txt);
          } else if ((tag.equals("description") || tag.equals("content:encoded")
              || tag.equals("summary") || tag.equals("content")) && cur.imageUrl == null) {
            // This fallback image is used only when no media or enclosure tag came earlier in the
            // item. "&amp;" stays encoded inside HTML attribute values, so it is unescaped here.
            Matcher m = Pattern.compile("<img[^>]+src=[\"']([^\"']+)").matcher(txt);
            if (m.find() && m.group(1).startsWith("http")) {
              cur.imageUrl = m.group(1).replace("&amp;", "&");
            }
          }
        }
        buf.setLength(0);
      }
      ev = p.next();
    }
    // Pinning follows position in the kept list, so only the first TOP_PER_FEED items of a top
    // feed are pinned and all others are unpinned.
    for (int i = 0; i < items.size(); i++) {
      ((FeedItem) items.get(i)).pinned = src.top && i < TOP_PER_FEED;
    }
    return items;
  }

  /**
   * Tries DATE_FORMATS in order with English names and returns epoch milliseconds for the first
   * match, or 0 if none fits. Order matters because parse need not consume the whole string: the
   * final yyyy-MM-dd would accept the date part of an ISO timestamp and lose its time.
   */
  private static long parseDate(String s) {
    s = s.trim();
    for (String f : DATE_FORMATS) {
      try {
        DateFormat sdf = new SimpleDateFormat(f, Locale.ENGLISH);
        // A quoted 'Z' is literal text, not a zone, so UTC is set explicitly; without it the
        // default zone would be assumed.
        if (f.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = sdf.parse(s);
        if (d != null) return d.getTime();
      } catch (Exception ig) {
        // try next format
      }
    }
    return 0;
  }

  /**
   * Objects use the keys t, l, s, id, sec, i, tm and top for title, url, source, id, section,
   * image, timestamp and pinned. Missing strings become empty, a missing tm becomes 0, and a
   * missing top becomes false.
   */
  public static ArrayList parseArticles(JSONArray arr) {
    ArrayList out = new ArrayList();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject o = arr.optJSONObject(i);
      FeedItem it = new FeedItem();
      it.title = o.optString("t");
      it.url = o.optString("l");
      it.source = o.optString("s");
      it.id = o.optString("id");
      it.section = o.optString("sec");
      String img = o.optString("i");
      // An empty image string is stored as null, the same as a parsed item that has no image.
      it.imageUrl = img.isEmpty() ? null : img;
      it.timestamp = o.optLong("tm");
      it.pinned = o.optBoolean("top");
      out.add(it);
    }
    return out;
  }

  /**
   * Drops tokens of two or fewer characters, stop words and all-digit tokens. For example, "Rocket
   * launches from Sriharikota today" yields rocket, launch and srihar: "from" and "today" are stop
   * words, and longer tokens are cut to six characters.
   */
  public static HashSet extractKeywords(String value) {
    HashSet words = new HashSet();
    for (String token : value.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
      if (token.length() <= 2 || STOP_WORDS.contains(token) || token.matches("\\d+")) continue;
      // light stemming: long words are cut to their first 6 characters
      if (token.length() > 6) token = token.substring(0, 6);
      words.add(token);
    }
    return words;
  }

  /**
   * Items with timestamp 0 count as recent. The method writes the priority field of every pooled
   * item, and its result is at most MAX_DIGEST stories in SortComparator mode 1 order.
   */
  public static ArrayList pickTopStories(ArrayList recent, long now) {
    // 1. Recency filter + cheap cap to bound the pairwise work below.
    ArrayList pool = new ArrayList();
    for (int i = 0; i < recent.size(); i++) {
      FeedItem it = (FeedItem) recent.get(i);
      if (it.timestamp == 0 || (now - it.timestamp) < MAX_AGE_MS) pool.add(it);
    }

    // Sorting happens before the cap, so SortComparator mode 0 decides which MAX_STORIES items
    // survive.
    pool.sort(new SortComparator(0));
    if (pool.size() > MAX_STORIES) pool = new ArrayList(pool.subList(0, MAX_STORIES));

    // kw.get(i) holds the keywords of pool.get(i); the two lists share indices.
    ArrayList kw = new ArrayList();
    for (int i = 0; i < pool.size(); i++) {
      kw.add(extractKeywords(((FeedItem) pool.get(i)).title));
    }

    // 2. Score each story by the other sources carrying a similar headline.
    ArrayList kept = new ArrayList();
    for (int i = 0; i < pool.size(); i++) {
      HashSet corrobSources = new HashSet();
      for (int j = 0; j < pool.size(); j++) {
        if (i == j) continue;
        // Items from the same feed id never corroborate each other.
        if (((FeedItem) pool.get(i)).id.equals(((FeedItem) pool.get(j)).id)) continue;
        int shared = 0;
        for (String w : (Set<String>) kw.get(i)) if (((Set) kw.get(j)).contains(w)) shared++;
        // For example, keyword sets of 5 and 6 sharing 3 give a union of 8 and a ratio of 0.375,
        // which matches. Sets of 8 and 9 sharing 3 give a union of 14 and about 0.21, which does
        // not.
        int union = ((Set) kw.get(i)).size() + ((Set) kw.get(j)).size() - shared;
        if (shared >= CLUSTER_MIN_SHARED && union > 0
            && (double) shared / union >= CLUSTER_MIN_JACCARD) {
          // Only the outlet name before the en dash is recorded, so two sections of one outlet
          // count once.
          corrobSources.add(((FeedItem) pool.get(j)).source.split(" – ")[0]);
        }
      }
      // The story's own outlet is removed, so matches from its other sections add nothing.
      corrobSources.remove(((FeedItem) pool.get(i)).source.split(" – ")[0]);
      FeedItem it = (FeedItem) pool.get(i);
      // For example, a pinned item confirmed by two other outlets scores 1 + 2 × 2 = 5, while an
      // unpinned item with no confirmation scores 0 and is dropped.
      it.priority = (it.pinned ? 1 : 0) + 2 * corrobSources.size();
      if (it.priority >= CLUSTER_MIN_SOURCES) kept.add(it);
    }

    kept.sort(new SortComparator(1));

    // 3. Skip stories whose headline overlaps one already taken.
    ArrayList out = new ArrayList();
    ArrayList takenKw = new ArrayList();
    for (int i = 0; i < kept.size(); i++) {
      FeedItem it = (FeedItem) kept.get(i);
      // Keywords are rebuilt here because kept is in a new order and kw no longer lines up with
      // it.
      HashSet ws = extractKeywords(it.title);
      boolean dup = false;
      for (int j = 0; j < takenKw.size(); j++) {
        int shared = 0;
        for (String w : (Set<String>) ws) if (((Set) takenKw.get(j)).contains(w)) shared++;
        // Selection is greedy: the higher-ranked headline was taken first, so the later
        // overlapping one is skipped.
        if (shared >= DEDUP_USE_KEYWORDS) { dup = true; break; }
      }
      if (!dup) {
        out.add(it);
        takenKw.add(ws);
      }
      // The loop ends as soon as MAX_DIGEST stories have been chosen.
      if (out.size() >= MAX_DIGEST) break;
    }
    return out;
  }
}
