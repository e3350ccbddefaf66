/*
 * Holds an RSS feed's display settings parsed from JSON, plus the articles fetched for it, ordered
 * by date according to the feed's sort setting. The static factory builds a settings JSON with
 * defaults and sends it through the same constructor, so parseJson is the one place the fields are
 * read. setArticles replaces the article list and orders it, unless the feed has been flagged with
 * an invalid URL.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RssFeed extends ModuleContainer<FeedArticle> {

    public enum SORT_TYPE {
        DATE_NEWEST ("desc"), DATE_OLDEST("asc");

        private String text;
        private SORT_TYPE(String text) { this.text = text;}
        /**
         * Matches the wire text case-insensitively, so "DESC" gives DATE_NEWEST. Null or unknown
         * text reaches the throw.
         */
        public static SORT_TYPE fromString(String text) throws IllegalArgumentException {
            if(text!=null) {
                for(SORT_TYPE b : SORT_TYPE.values()) {
                    if(text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
        public String getText() {
            return text;
        }
    }

    private String url;
    private boolean showOriginalFormat;
    private boolean hideLinkToOriginal;
    private boolean parseForThumb;
    private boolean titlesOnly;
    private SORT_TYPE sortType;
    private List<FeedArticle> entries = new ArrayList<>();
    private boolean invalidUrl = false;

    /**
     * Defaults are newest first, original format shown, link not hidden, thumbnails parsed and
     * full articles. It returns null only when building or parsing the JSON fails.
     */
    public static RssFeed newFeedWithTitleandUrl(String title, String url) {
        JSONObject newFeedJSON = new JSONObject();
        try {
            newFeedJSON.put("title", title);
            newFeedJSON.put("url", url);
            newFeedJSON.put("show_original_format", true);
            newFeedJSON.put("hide_link", false);
            newFeedJSON.put("parse_for_thumbs", true);
            newFeedJSON.put("titles_only", false);
            newFeedJSON.put("sort", "desc");
            return new RssFeed(newFeedJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public RssFeed(JSONObject feedJSON) throws JSONException {
        super(feedJSON);
        parseJson(feedJSON);
    }
    @Override
    public void parseJson(JSONObject feedJSON) throws JSONException {
        super.parseJson(feedJSON);
        // A missing url becomes an empty string. The four boolean keys below are required and
        // throw JSONException when absent.
        url = JsonUtils.getStringIfExists(feedJSON, "url", "");
        showOriginalFormat = feedJSON.getBoolean("show_original_format");
        hideLinkToOriginal = feedJSON.getBoolean("hide_link");
        parseForThumb = feedJSON.getBoolean("parse_for_thumbs");
        titlesOnly = feedJSON.getBoolean("titles_only");
        // Turns an unknown sort value into JSONException, so the constructor's declared exception
        // covers every parse failure.
        try {
            String sort = feedJSON.getString("sort");
            sortType = SORT_TYPE.fromString(sort);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new JSONException("Bad sort type");
        }
        // Reparsing clears any earlier invalid-URL flag.
        invalidUrl = false;
    }

    @Override
    public int size() {
        return entries == null ? 0 : entries.size();
    }

    public String getUrl() {
        return url;
    }

    public boolean isShowOriginalFormat() {
        return showOriginalFormat;
    }

    public boolean isHideLinkToOriginal() {
        return hideLinkToOriginal;
    }

    public boolean isParseForThumb() {
        return parseForThumb;
    }

    public boolean isTitlesOnly() {
        return titlesOnly;
    }

    /**
     * The list is stored by reference and then sorted in place, so the caller's list and entries
     * change together.
     */
    public void setArticles(List<FeedArticle> articles) {
        entries = articles;
        // With an invalid URL the articles are kept in the order given.
        if (invalidUrl) {
            return;
        }
        Collections.sort(articles);

        // DATE_OLDEST keeps FeedArticle's natural order and DATE_NEWEST reverses it.
        if (sortType == SORT_TYPE.DATE_NEWEST) {
            Collections.reverse(articles);
        }

    }

    public FeedArticle getArticle(int position) {
        return entries.get(position);
    }

    public boolean isInvalidUrl() {
        return invalidUrl;
    }

    public void setInvalidUrl(boolean invalidUrl) {
        this.invalidUrl = invalidUrl;
    }
}
