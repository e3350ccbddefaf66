/*
 * Pairs a stored value with the wall-clock millisecond time it was wrapped; both are fixed at
 * construction.
 */
package com.ixdevio.stuff_from_passport_lib.model;

public class StoreItem<T> {

    private final T item;
    private final long timeAdded;

    public StoreItem(T item){
        this.item = item;
        timeAdded = System.currentTimeMillis();
    }

    public T getItem() {
        return item;
    }

    public long getTimeAdded() {
        return timeAdded;
    }


}
