/*
 * Callback that opens a screen by name, optionally adding it to the back stack.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones.interfaces;

public interface NavigationListener {

    void openScreen(final String screenName, final boolean addToBackStack);

}
