// Stand-in for the maker's library (vyslib): a home screen card (a feature of this app).
package com.brirato.vyslib.cards;

public class FeatureCard extends Card {
    public FeatureCard(String title, String desc, String action, int imageRes, int cardId) {
        super(title, desc, action, imageRes, cardId);
    }
}
