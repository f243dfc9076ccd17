// Stand-in for the maker's library (vyslib): a home screen card (another app to download).
package com.brirato.vyslib.cards;

public class AdCard extends Card {
    public AdCard(String title, String desc, String action, int imageRes, int cardId) {
        super(title, desc, action, imageRes, cardId);
    }
}
