/*
 * A process-wide buffer that counts the photos pushed during a burst, up to a fixed capacity. It
 * keeps a separate set of tracked photos.
 */
package com.jaldario.ap.aiselfie.photo;

import java.util.HashSet;
import java.util.Set;

public class PhotoBuffer {
    private Set<Photo> photos;
    private int capacity;
    private Photo[] slots;
    private int count;
    /**
     * The default shared instance holds four photos.
     */
    private static PhotoBuffer instance = new PhotoBuffer(4);

    private PhotoBuffer(int capacity) {
        this.capacity = capacity;
        slots = new Photo[this.capacity];
        photos = new HashSet<>(4);
    }

    public static PhotoBuffer getInstance() {
        return instance;
    }

    public void push(Photo p) {
        // Pushes past capacity are dropped without notice. isFull becomes true once count reaches
        // capacity.
        if (count < capacity) {
            slots[count++] = p;
        }
    }

    public void reset(int capacity) {
        // This replaces the shared instance, not this object, so a reference fetched earlier keeps
        // its old count and set.
        PhotoBuffer.instance = new PhotoBuffer(capacity);
    }

    public Set<Photo> getPhotos() {
        return photos;
    }

    public boolean isFull() {
        return count >= capacity;
    }

    public Photo track(Photo photo) {
        photos.add(photo);
        return photo;
    }

    public void untrack(Photo photo) {
        photos.remove(photo);
    }
}
