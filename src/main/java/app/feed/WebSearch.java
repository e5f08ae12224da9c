/*
 * Gathers short text sources for a question and returns them as a JSON array of objects with
 * title, url and text. searchWeb reads DuckDuckGo's HTML results, then Wikipedia's search and
 * extract API, then matching headlines from the given list; all three stages share one set of seen
 * URLs, so no URL is added twice. A failure in either web stage is swallowed and the sources
 * gathered so far are kept. fetchText performs each download with fixed timeouts and a size cap,
 * stripHtml reduces markup to plain text, and extractRelevant scores a long page's sentences
 * against the query and keeps the best ones.
 */
package app.feed;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebSearch {

    // Reads the response body, stopping once about maxBytes have been read.
    public static String fetchText(String pageUrl, int maxBytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130 Mobile Safari/537.36 Yug/1.4");
        connection.setRequestProperty("Accept-Language", "en-IN,en;q=0.9");
        // Any status other than 200 is thrown as an exception carrying the code, so callers never
        // receive the body of an error page.
        if (connection.getResponseCode() != 200) {
            throw new Exception("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // The size check runs before each write, so the text can exceed maxBytes by up to
                // one 16384-byte buffer.
                if (output.size() >= maxBytes) break;
                output.write(buffer, 0, read);
            }
            // The bytes are always decoded as UTF-8, whatever charset the response declares.
            return output.toString("UTF-8");
        }
    }

    /**
     * Filled by the static block at the end; extractRelevant uses the first title, in this order,
     * that the query contains.
     */
    public static final String[] ROLE_TITLES;

    // Picks the sentences of text that best answer the query, up to about limit
    // characters, and returns them in their original order.
    public static String extractRelevant(String text, String query, int limit) {
        HashSet<String> keys = FeedParser.extractKeywords(query);
        String q = query.toLowerCase(Locale.ROOT);
        String role = null;
        for (String r : ROLE_TITLES) {
            if (!q.contains(r)) continue;
            role = r;
            break;
        }
        // True when the query itself names a qualifier, which turns off the qualifier penalty
        // below.
        boolean qualifier = q.matches("(?s).*\\b(deputy|vice|former|acting)\\b.*");
        // Splits after ., ! or ? followed by whitespace, except after a single capital letter and
        // a period, so "J. Smith" stays inside one sentence.
        String[] sentences = text.split("(?<=[.!?])(?<!\\b\\p{Lu}\\.)\\s+");
        double[] score = new double[sentences.length];
        for (int i = 0; i < sentences.length; ++i) {
            HashSet<String> overlap = FeedParser.extractKeywords(sentences[i]);
            overlap.retainAll(keys);
            boolean qWantsCurrent = q.matches("(?s).*\\b(current|now|latest|present|incumbent)\\b.*");
            boolean sCurrent = sentences[i].matches("(?is).*\\b(incumbent|current|currently|since|sworn in|took office)\\b.*");
            // Each shared keyword adds 2. A sentence matching the recency pattern (words such as
            // currently or took office, "since 20xx", or a year from 2024 to 2039) adds 9 when the
            // query asks for current facts and the sentence uses a current-type word, and 3
            // otherwise. For example, two shared keywords plus "currently", for a query containing
            // "current", score 4 + 9 = 13.
            score[i] = overlap.size() * 2.0 + (sentences[i].matches("(?is).*\\b(incumbent|current|currently|since 20\\d\\d|sworn in|took office|20(2[4-9]|3\\d))\\b.*") ? ((qWantsCurrent && sCurrent) ? 9.0 : 3.0) : 0.0);
            // A sentence with at least three line breaks, so more than three lines, loses 6.
            if (sentences[i].split("\n", -1).length > 3) score[i] = score[i] - 6.0;
            if (role != null) {
                boolean hit = false;
                String s = sentences[i].toLowerCase(Locale.ROOT);
                int k = s.indexOf(role);
                // Each occurrence is checked against the 14 characters before it; every qualified
                // mention costs 4, while any number of unqualified ones add 6 only once. For
                // example, "former president A met president B" nets -4 + 6 = +2 from this step.
                while (k >= 0) {
                    String before = s.substring(Math.max(0, k - 14), k);
                    // A mention right after a qualifier such as "deputy" or "former"
                    // counts against the sentence, unless the query has a qualifier too.
                    if (qualifier || !before.matches("(?s).*\\b(deputy|vice|former|ex|assistant|acting|interim)[\\s-]+$")) {
                        hit = true;
                    } else {
                        score[i] = score[i] - 4.0;
                    }
                    k = s.indexOf(role, k + 1);
                }
                if (hit) score[i] = score[i] + 6.0;
            }
            String[] words = sentences[i].trim().split("\\s+");
            int caps = 0;
            for (String w : words) if (!w.isEmpty() && Character.isUpperCase(w.charAt(0))) caps++;
            // A sentence of more than 12 words with over half of them capitalized loses 6; 14
            // words with 8 capitalized gives 16 > 14 and is penalised.
            if (words.length > 12 && caps * 2 > words.length) score[i] = score[i] - 6.0;
            // For role questions or who-questions, a sentence with two adjacent capitalized words,
            // such as a person's name, gains 3.
            if ((role != null || q.matches("(?s)^(who|whom|whose)\\b.*")) && sentences[i].matches("(?s).*\\b\\p{Lu}[\\p{L}.]+\\s+\\p{Lu}[\\p{L}.]+.*")) score[i] = score[i] + 3.0;
        }
        Integer[] order = new Integer[sentences.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Indices are ordered by IndexScoreComparator over the scores, which sets the order in
        // which sentences are offered to the budget below.
        Arrays.sort(order, new IndexScoreComparator(score));
        // A TreeSet keeps the picked indices sorted, so the output follows the text's order rather
        // than the score order.
        TreeSet<Integer> picked = new TreeSet<>();
        int used = 0;
        for (int i = 0; i < order.length; i++) {
            // Sentences over 450 characters are never picked, and picking stops once used reaches
            // limit; because the check comes before adding, the last pick can overshoot. With
            // limit 900 and used at 850, a 400-character sentence is still taken, making used 850
            // + 1 + 400 = 1251.
            if (used >= limit || sentences[order[i]].length() > 450) continue;
            picked.add(order[i]);
            used = used + 1 + sentences[order[i]].length();
        }
        StringBuilder out = new StringBuilder();
        for (int idx : picked) out.append(sentences[idx]).append(' ');
        return out.toString().trim();
    }

    public static String stripHtml(String fragment) {
        // Removes script, style, noscript, svg, header, footer and nav blocks together with their
        // content, converts the rest through Html.fromHtml, and collapses whitespace and
        // object-replacement characters into single spaces.
        return Html.fromHtml(fragment.replaceAll("(?is)<(script|style|noscript|svg|header|footer|nav)[^>]*>.*?</\\1>", " "), Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("[\\uFFFC\\s]+", " ").trim();
    }

    /**
     * Network failures in the two web stages are caught inside; only encoding or JSON-building
     * errors can escape to the caller.
     */
    public static JSONArray searchWeb(String query, List<FeedItem> news) throws UnsupportedEncodingException, JSONException {
        JSONArray sources = new JSONArray();
        HashSet<String> seen = new HashSet<String>();
        String encoded = URLEncoder.encode(query, "UTF-8");
        try {
            String html = fetchText("https://html.duckduckgo.com/html/?q=" + encoded, 400000);
            // With DOTALL the lazy .*? can span newlines between the link and the snippet.
            Matcher result = Pattern.compile("class=\"result__a\" href=\"([^\"]+)\"[^>]*>(.*?)</a>.*?class=\"result__snippet\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(html);
            int taken = 0;
            // At most four results are kept, and skipped links do not count toward the four.
            while (result.find() && taken < 4) {
                String url = result.group(1);
                if (url.contains("uddg=")) {
                    // A link that carries its target in a uddg parameter is unwrapped by
                    // extracting that parameter's value and URL-decoding it.
                    url = URLDecoder.decode(url.replaceAll(".*uddg=([^&]+).*", "$1"), "UTF-8");
                }
                if (!url.startsWith("https://") || url.contains("duckduckgo.com/y.js") || !seen.add(url)) continue;
                String snippet = stripHtml(result.group(3));
                String body = "";
                // Only the first two accepted results have their pages downloaded; a failed
                // download leaves just the snippet.
                if (taken < 2) {
                    try { body = stripHtml(fetchText(url, 600000)); } catch (Exception ignored) {}
                }
                // Up to about 900 characters of the page's best-matching sentences are appended to
                // the snippet.
                if (!body.isEmpty()) snippet = snippet + " " + extractRelevant(body, query, 900);
                sources.put(new JSONObject().put("title", stripHtml(result.group(2))).put("url", url).put("text", snippet));
                ++taken;
            }
        }
        catch (Exception exception) {
            // Web results are optional; keep what was collected.
        }
        try {
            // Asks for at most three hits; any exception below ends this stage and keeps the hits
            // already added.
            String json = fetchText("https://en.wikipedia.org/w/api.php?action=query&list=search&srsearch=" + encoded + "&srlimit=3&format=json&formatversion=2", 200000);
            JSONArray hits = new JSONObject(json).getJSONObject("query").getJSONArray("search");
            for (int i = 0; i < hits.length(); ++i) {
                String title = hits.getJSONObject(i).getString("title");
                // The article URL is built from the title with spaces turned into underscores and
                // then URL-encoded, and it also serves as the duplicate key.
                String url = "https://en.wikipedia.org/wiki/" + URLEncoder.encode(title.replace(' ', '_'), "UTF-8");
                if (!seen.add(url)) continue;
                String extractJson = fetchText("https://en.wikipedia.org/w/api.php?action=query&prop=extracts&explaintext=1&exsectionformat=plain&titles=" + URLEncoder.encode(title, "UTF-8") + "&format=json&formatversion=2", 1500000);
                String extract = new JSONObject(extractJson).getJSONObject("query").getJSONArray("pages").getJSONObject(0).optString("extract");
                // The text is the first 300 characters of the plain extract, an ellipsis, and then
                // up to about 1200 characters of the sentences that best match the query.
                String intro = extract.length() > 300 ? extract.substring(0, 300) : extract;
                sources.put(new JSONObject().put("title", title + " \u2013 Wikipedia").put("url", url).put("text", intro + " \u2026 " + extractRelevant(extract, query, 1200)));
            }
        }
        catch (Exception ignored) {
            // Wikipedia results are optional; keep what was collected.
        }
        if (news != null) {
            HashSet<String> keys = FeedParser.extractKeywords(query);
            int used = 0;
            // The loop runs over a copy of the list.
            for (FeedItem article : new ArrayList<FeedItem>(news)) {
                HashSet<String> overlap = FeedParser.extractKeywords(article.title);
                overlap.retainAll(keys);
                // A headline needs at least min(2, keyword count) of the query's keywords in its
                // title: one when the query yields a single keyword and two otherwise. A query
                // with no keywords adds no headlines, and URLs already used are skipped.
                if (overlap.size() < Math.min(2, keys.size()) || keys.isEmpty() || !seen.add(article.url)) continue;
                sources.put(new JSONObject().put("title", article.title + " \u2013 " + article.source).put("url", article.url).put("text", "Headline (" + article.source + "): " + article.title));
                ++used;
                // At most three headlines are added.
                if (used >= 3) break;
            }
        }
        return sources;
    }

    static {
        // Longer titles come before the shorter ones inside them, such as "vice president" before
        // "president" and "chief minister" before "minister", so the first title found is the most
        // specific one.
        String[] roles = { "chief minister", "prime minister", "vice president", "president", "governor", "chief justice", "speaker", "mayor", "ceo", "chief executive", "chairman", "captain", "director", "minister" };
        ROLE_TITLES = roles;
    }
}
