/*
 * Identifies a saved picture either by a file path or by a media store Uri. Each constructor sets
 * only one of the two and leaves the other null.
 */
package com.jaldario.ap.aiselfie.photo;

import android.net.Uri;

import java.util.Objects;

public class Photo {
    private String path;
    private Uri uri;

    public Photo(Uri uri, int w, int h) {
        this.uri = uri;
    }

    public Photo(String path, int width, int height) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Equality and hash use both fields, so a path-based Photo and a Uri-based Photo are never
     * equal, even for the same image.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Photo photo = (Photo) o;
        return Objects.equals(path, photo.path) &&
                Objects.equals(uri, photo.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, uri);
    }
}
