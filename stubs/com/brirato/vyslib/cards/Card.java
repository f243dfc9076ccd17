// Stand-in for the maker's library (vyslib): the fields shared by the home screen cards.
package com.brirato.vyslib.cards;

public abstract class Card {
    public final String title;
    public final String desc;
    public final String action;
    public final int imageRes;
    public final int cardId;

    Card(String title, String desc, String action, int imageRes, int cardId) {
        this.title = title;
        this.desc = desc;
        this.action = action;
        this.imageRes = imageRes;
        this.cardId = cardId;
    }
}
