/*
 * Holds one post's title, display date, featured image URL and HTML content as strings that never
 * change after construction; being Serializable lets ShowPost put it into an Intent extra for
 * SinglePostActivity.
 */
package com.ixdelin.app.model;

import java.io.Serializable;

public class Post implements Serializable {
    private String title;
    private String humanDate;
    private String featuredImage;
    private String content;

    /**
     * Nothing here checks for null; the tests pass a null featured image whenever none is wanted.
     */
    public Post(String title, String humanDate, String featuredImage, String content) {
        this.title = title;
        this.humanDate = humanDate;
        this.featuredImage = featuredImage;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getHumanDate() {
        return humanDate;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public String getContent() {
        return content;
    }
}
