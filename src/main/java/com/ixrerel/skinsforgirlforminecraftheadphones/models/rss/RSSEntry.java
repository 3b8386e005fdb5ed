package com.ixrerel.skinsforgirlforminecraftheadphones.models.rss;

/**
 * An entry of an RSS feed, as IAsyncTask hands it back.
 */
public class RSSEntry {
}
