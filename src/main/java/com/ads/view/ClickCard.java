package com.ads.view;

/**
 * The page shown when the clickable overlay is tapped: a URL, or HTML.
 */
public class ClickCard {
    public String content;

    public ClickCard(String content) {
        this.content = content;
    }
}
