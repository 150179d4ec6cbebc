/*
 * Turns HTML from the API into plain text, into HTML ready for Html.fromHtml, and into absolute
 * media URLs. All the work is regex over strings with precompiled static patterns. stripHtml and
 * prepareStoryHtml both remove script and style blocks first. The extract methods find the first
 * image or video, and normalizeUrl resolves relative links against ApiClient's base URL.
 */
package com.demo.demonews.util;

import com.demo.demonews.data.net.ApiClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

/**
 * Small helpers for the HTML that posts, comments and messages carry. Pure string work, so they
 * can run on any thread.
 */
public final class HtmlUtils {

    /**
     * Matches a whole script or style element, content included. The backreference makes the
     * closing tag match the opening one. The lazy .*? stops at the first close, so two blocks with
     * text between them are removed separately.
     */
    private static final Pattern SCRIPT_STYLE = Pattern.compile("(?is)<(script|style)[^>]*>.*?</\\1\\s*>");
    /**
     * Each match becomes exactly one newline, so "a<br>b" and "a</p>b" both split into two lines.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>");
    /**
     * Matches any tag, even across lines; it is applied after the two patterns above, so it only
     * removes what they left.
     */
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
    /**
     * Group 1 is the number without the &#, for example x41 or 65.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);");
    /**
     * A real tag needs a letter right after < or </, so text such as "a < b" is not taken for
     * HTML.
     */
    private static final Pattern HAS_TAG = Pattern.compile("(?i)</?[a-z][^>]*>");

    /**
     * Group 1 is the src value. Quotes are required, and the value ends at the first quote of
     * either kind.
     */
    private static final Pattern IMG_SRC = Pattern.compile("(?is)<img\\b[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']");
    /** src of a video or source tag, e.g. {@code <video controls src="...">}. */
    private static final Pattern VIDEO_SRC = Pattern.compile("(?is)<(?:video|source)\\b[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']");
    /** Any src/href, or a bare http(s) URL in the text, whose path ends in a video extension. */
    private static final Pattern VIDEO_FILE = Pattern.compile(
            "(?i)(?:(?:src|href)\\s*=\\s*[\"']([^\"']+?\\.(?:mp4|webm|m3u8|mov|mkv|3gp)(?:\\?[^\"']*)?)[\"'])"
                    + "|(https?://[^\\s\"'<>]+?\\.(?:mp4|webm|m3u8|mov|mkv|3gp)(?:\\?[^\\s\"'<>]*)?)(?=[\\s\"'<>]|$)");
    /**
     * A scheme at the very start, such as http: or data:; normalizeUrl uses it to leave such URLs
     * alone.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    private HtmlUtils() {}

    /**
     * Plain text for previews and chat bubbles: tags are dropped, br and closing p/div/li become
     * line breaks, common entities are decoded, and the result is trimmed. Text without tags keeps
     * its own line breaks. Null gives "".
     */
    public static String stripHtml(String html) {
        if (html == null) return "";
        // Script and style go first, together with their content; the tag pattern alone would
        // remove only their tags and leave the code as text.
        String s = SCRIPT_STYLE.matcher(html).replaceAll("");
        // Example: "a<br>b</p>c" becomes "a\nb\nc" here, before the remaining tags are dropped.
        s = LINE_BREAK.matcher(s).replaceAll("\n");
        s = TAG.matcher(s).replaceAll("");
        // Entities are decoded only after tags are removed, so an escaped "&lt;b&gt;" survives as
        // the text "<b>".
        s = decodeEntities(s);
        return s.trim();
    }

    /**
     * Makes a story ready for Html.fromHtml: null gives "", script and style blocks are removed
     * (their contents would otherwise show as text), and a story without any tag gets its line
     * breaks turned into br so they survive. img, video and links are kept, so the extract methods
     * below still work on the result.
     */
    public static String prepareStoryHtml(String html) {
        if (html == null) return "";
        String s = SCRIPT_STYLE.matcher(html).replaceAll("");
        // Example: "one\r\ntwo" with no tags becomes "one<br>two". Any tag at all leaves newlines
        // as written, and Html.fromHtml then treats them as spaces.
        if (!HAS_TAG.matcher(s).find()) {
            s = s.trim().replace("\r\n", "\n").replace("\n", "<br>");
        }
        return s.trim();
    }

    /**
     * The first video in the HTML: a video/source src, or else any src, href or bare http(s) URL
     * that ends in a video extension, whichever comes first in the text. Returned as written (it
     * may be relative or hold {@code &amp;}); pass it through normalizeUrl. Null when none.
     */
    public static String extractFirstVideoUrl(String html) {
        if (html == null || html.isEmpty()) return null;
        String best = null;
        int bestPos = Integer.MAX_VALUE;
        // The video/source match is taken first and its position recorded; a file-extension match
        // replaces it only when it starts earlier.
        Matcher m = VIDEO_SRC.matcher(html);
        if (m.find()) {
            best = m.group(1);
            bestPos = m.start();
        }
        m = VIDEO_FILE.matcher(html);
        // Example: an href="a.mp4" link that comes before a video src="b.webm" tag yields a.mp4,
        // because the href starts at a lower index.
        if (m.find() && m.start() < bestPos) {
            // Group 1 is set for a quoted src or href, group 2 for a bare URL.
            best = m.group(1) != null ? m.group(1) : m.group(2);
        }
        if (best == null || best.trim().isEmpty()) return null;
        return best.trim();
    }

    /**
     * src of the first img tag, as written, or null when there is none.
     */
    public static String extractFirstImageUrl(String html) {
        if (html == null || html.isEmpty()) return null;
        Matcher m = IMG_SRC.matcher(html);
        if (!m.find()) return null;
        // The value may be spaces only; once trimmed to nothing it counts as no image.
        String src = m.group(1).trim();
        return src.isEmpty() ? null : src;
    }

    /**
     * Absolute URL for Glide and the player. Null stays null and blank becomes "". {@code &amp;}
     * is decoded; "//host/x" takes the API's scheme; "/x" and "x" are resolved against the API
     * server's root (scheme, host and port of ApiClient's base URL). A URL with a scheme (http,
     * https, content, file, data...) is returned trimmed and otherwise unchanged.
     */
    public static String normalizeUrl(String url) {
        if (url == null) return null;
        // &amp; is decoded before anything else, so a URL taken from an HTML attribute keeps a
        // working query string.
        String s = url.trim().replace("&amp;", "&");
        if (s.isEmpty()) return "";
        if (SCHEME.matcher(s).find()) return s;

        // The base URL is read on every call and is not cached here.
        HttpUrl base = HttpUrl.parse(ApiClient.getBaseUrl());
        // If the base cannot be parsed, the relative path is returned as it was.
        if (base == null) return s;
        if (s.startsWith("//")) return base.scheme() + ":" + s;
        String origin = base.scheme() + "://" + base.host()
                + (base.port() != HttpUrl.defaultPort(base.scheme()) ? ":" + base.port() : "");
        // "x" and "/x" both end up under the root with exactly one slash between.
        return s.startsWith("/") ? origin + s : origin + "/" + s;
    }

    /**
     * Decodes numeric entities, decimal and hex, by regex, then a fixed list of named ones by
     * plain replacement. Input without any & is returned as is.
     */
    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) return s;
        Matcher m = NUMERIC_ENTITY.matcher(s);
        // A StringBuffer, to suit the appendReplacement/appendTail form used here.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String code = m.group(1);
            String rep;
            try {
                // Example: "&#x41;" and "&#65;" both give "A".
                int cp = code.startsWith("x") || code.startsWith("X")
                        ? Integer.parseInt(code.substring(1), 16)
                        : Integer.parseInt(code);
                // toChars turns code points above 0xFFFF into a surrogate pair.
                rep = new String(Character.toChars(cp));
            } catch (Throwable ignored) {
                // Out of range code points are left as written.
                rep = m.group();
            }
            // quoteReplacement stops a decoded $ or \ from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        // &amp; last, so "&amp;lt;" becomes "&lt;" and not "<".
        return sb.toString()
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&laquo;", "«")
                .replace("&raquo;", "»")
                .replace("&mdash;", "—")
                .replace("&ndash;", "–")
                .replace("&amp;", "&");
    }
}
