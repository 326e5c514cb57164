package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-cast's MediaMetadata (play-services-cast is not served): the text
 * fields and images of a media item, by key such as "com.google.android.gms.cast.metadata.TITLE".
 * Only the members the app calls.
 */
public class MediaMetadata {

    private final Bundle fields = new Bundle();
    private final List<WebImage> images = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        fields.putString(key, value);
    }

    public String getString(String key) {
        return fields.getString(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }

    public List<WebImage> getImages() {
        return images;
    }
}
