/*
 * Callback for a card arriving, a success flag, and card removal.
 */
package com.drarara.czpos.auxlib;

public interface FindCard {
    void cardIn();
    void result(boolean isSuccess);
    void cardOut();
}
