package com.talvalia.anna.tamer.hossny2018;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a Shoutcast server's status page (/7.html) says about its stream.
 */
public class StreamStatus {
    /**
     * Every caller shares this one instance, so its fields must never be written.
     */
    private static final StreamStatus EMPTY = new StreamStatus();
    /**
     * DOTALL lets the body span lines. Only a bare <body> tag matches, and the match is greedy.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Non-zero while the server has a source: the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The result that stands for no status: the screens compare with it. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the page has none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a status page, whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE (the title may hold commas); null when the page is not one.
     */
    static StreamStatus parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas in the title: "3,1,10,100,5,128,Song, Part 2" gives the
        // title "Song, Part 2".
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamStatus info = new StreamStatus();
        try {
            // The page lists current listeners first and status second, unlike the order of the
            // fields.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // Any field that is not a number marks the page as not a status page.
            return null;
        }
        // fromHtml decodes entities such as &amp; and drops tags.
        info.streamTitle = Html.fromHtml(values[6]).toString().trim();
        return info;
    }
}
