/*
 * Wraps a single storage item in an event tagged STORAGE for the superclass constructor.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

import com.juphoon.cloud.JCStorageItem;

public class StorageEvent extends JCEvent {
    public JCStorageItem storageItem;

    public StorageEvent(JCStorageItem storageItem) {
        super(EventType.STORAGE);
        this.storageItem = storageItem;
    }
}
