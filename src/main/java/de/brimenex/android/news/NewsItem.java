/*
 * Holds one news entry, created either from given values or by reading the child elements of an
 * XML item node. The node constructor copies the text of known child names. It takes publishDate
 * from a uxt seconds value and otherwise from a pubDate string tried against several date formats.
 * getDateTextForListView and getUrlString turn the stored date and link into list text and a
 * tagged URL.
 */
package de.brimenex.android.news;

import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsItem {

    /**
     * The three parsers share one pattern and differ only in locale, so month names are tried as
     * German, then English, then the device locale; being static, they are shared by every
     * NewsItem.
     */
    private static SimpleDateFormat germanDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.GERMAN);
    private static SimpleDateFormat englishDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static SimpleDateFormat defaultDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.getDefault());

    public final static SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm");
    public final static SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM");



    private String guid;
    private String title;
    private String subtitle;
    private String link;
    private String location;
    private String pubDateText;
    private String uxt;

    /**
     * Result of parsing the pubDate text; used only as the publishDate fallback when no usable uxt
     * value was read.
     */
    private Date parsedPubDate;
    private Date publishDate;

    public NewsItem(String guid, String l, String t, String s, String link, Date pubDate) {
        this.guid = guid;
        location = l;
        title = t;
        this.subtitle = s;
        this.link = link;
        this.publishDate = pubDate;
    }


    /**
     * Shows the time as HH:mm when publishDate falls on today per DateUtils.isSameDay, so a
     * same-day item at 14:05 shows "14:05"; any other day shows day and month as dd/MM.
     */
    public String getDateTextForListView(){
        if (DateUtils.isSameDay(new Date(), publishDate)){
            return sdfHour.format(publishDate);
        } else {
            return sdfDate.format(publishDate);
        }

    }

    /**
     * @return the guid
     */
    public String getGuid() {
        return guid;
    }

    public String getLocation() {
        return location;
    }

    /**
     * @return the publishDate
     */
    public Date getPublishDate() {
        return publishDate;
    }

    /**
     * @return the subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Removes the first five characters whenever "news-" occurs in the guid, so "news-4711"
     * becomes "4711". A guid without it is returned as is, and a null or empty guid gives an empty
     * string.
     */
    public String getTrackingGuid() {
        if (guid != null && !guid.isEmpty()) {
            if (guid.contains("news-")) {
                return guid.substring(5);
            } else {
                return guid;
            }
        } else {
            return "";
        }
    }

    /**
     * Trims the link and appends the utm_source parameter, using & if the link already holds ? or
     * &, else ?; "x/page" becomes "x/page?utm_source=App_Pfalz-Ticker". link must be non-null
     * because trim is called on it.
     */
    public String getUrlString() {
        String urlString = link.trim();
        if(urlString.contains("&") || urlString.contains("?")) {
            urlString = urlString + "&utm_source=App_Pfalz-Ticker";
        } else {
            urlString = urlString + "?utm_source=App_Pfalz-Ticker";
        }
        return urlString;
    }

    /**
     * @param publishDate the publishDate to set
     */
    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    /**
     * Child names not listed below are skipped, and when a name repeats, the later child
     * overwrites the earlier value.
     */
    public NewsItem(Node item) {

        NodeList nl = item.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node kid = nl.item(i);
            if (kid.getNodeName() == null) {
                kid.toString().length();
            } else {
                if (kid.getNodeName().equals("guid")) {
                    guid = kid.getTextContent();
                } else if (kid.getNodeName().equals("location")) {
                    location = kid.getTextContent();
                } else if (kid.getNodeName().equals("title")) {
                    title = kid.getTextContent();
                } else if (kid.getNodeName().equals("description")) {
                    subtitle = kid.getTextContent();
                } else if (kid.getNodeName().equals("link")) {
                    link = kid.getTextContent();
                } else if (kid.getNodeName().equals("pubDate")) {
                    pubDateText = kid.getTextContent();
                    // Each failed parse falls through to the next attempt: German, English,
                    // default locale, then the deprecated Date(String) parser; if all fail,
                    // parsedPubDate is null.
                    try {
                        parsedPubDate = germanDateFormat.parse(pubDateText);
                    } catch (Throwable e) {
                        try {
                            parsedPubDate = englishDateFormat.parse(pubDateText);
                        } catch (Throwable xx) {
                            try {
                                parsedPubDate = defaultDateFormat.parse(pubDateText);
                            } catch (Throwable xxx) {
                                try {
                                    parsedPubDate = new Date(pubDateText);
                                } catch (Throwable xxxx) {
                                    parsedPubDate = null;
                                }
                            }
                        }
                    }

                } else if (kid.getNodeName().equals("uxt")) {
                    try {
                        uxt = kid.getTextContent();
                        // uxt holds seconds since the epoch, so it is multiplied by 1000 for
                        // Date's milliseconds, e.g. "1000" gives 1000000 ms; non-numeric text
                        // leaves publishDate null.
                        publishDate = new Date(Long.valueOf(uxt) * 1000);
                    } catch (Throwable ex) {
                        publishDate = null;
                    }
                }
            }
        }
        // Runs after the loop, so the order of uxt and pubDate among the children does not matter:
        // a valid uxt wins, otherwise the parsed pubDate is used, which can itself be null.
        if (publishDate == null) {
            //Fallback auf pubDate
            publishDate = parsedPubDate;
        }
    }

}
