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
        // Every listener runs on each add; the queue itself is never drained in this class.
        if(!listeners.isEmpty()) notifyListeners();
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
