/*
 * Declares one no-argument method, displayElement, for implementing classes to provide.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones.interfaces;

public interface IDisplayElement {

    void displayElement();

}
