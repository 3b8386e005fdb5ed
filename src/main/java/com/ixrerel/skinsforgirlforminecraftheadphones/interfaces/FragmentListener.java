/*
 * Callback for switching to a named fragment, given a title, a parent page name and a back-stack
 * flag.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones.interfaces;

public interface FragmentListener {

    void changeFragment(final String fragmentName, final boolean addToBackStack, final String title, final String parentPageName);

}
