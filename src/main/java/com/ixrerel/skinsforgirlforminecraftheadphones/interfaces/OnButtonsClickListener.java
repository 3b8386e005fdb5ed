/*
 * Player control callbacks; MusicPlayer implements them and its notification button receiver
 * invokes them.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones.interfaces;

public interface OnButtonsClickListener {
    void back();
    void next();
    void pause();
    void startPlay();
    void stopPlay();
}
