/*
 * Queues items and, after each add, runs every registered listener; nothing is handed to
 * listeners, which pull items with poll, so items stay until polled.
 */
package com.belmeza.modules.standard;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class SignalsBuffer<T> {
    private ArrayDeque<T> queue;
    
    private ArrayList<Runnable> listeners;

    public SignalsBuffer() {
        queue = new ArrayDeque<>();
        listeners = new ArrayList<>();
    }
    
    public void add(T t) {
        queue.offer(t);
        // Every listener runs on each add; listeners take the buffered items with poll.
        if(!listeners.isEmpty()) notifyListeners();
    }
    
    public T poll() {
        // Returns null when the buffer is empty.
        return queue.poll();
    }

    public void addListener(Runnable consumer) {
        listeners.add(consumer);
    }
    
    private void notifyListeners() {
        if(queue.isEmpty()) return;
        for (Runnable r : listeners) {
            r.run();
        }
    }
}
