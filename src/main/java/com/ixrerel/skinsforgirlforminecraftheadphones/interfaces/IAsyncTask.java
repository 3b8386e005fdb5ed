/*
 * Callback contract with a no-argument connection hook and a handler that receives a list of
 * RSSEntry items.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones.interfaces;

import com.ixrerel.skinsforgirlforminecraftheadphones.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onConnectionInternet();
    void onLoadFinished(List<RSSEntry> response);
}
