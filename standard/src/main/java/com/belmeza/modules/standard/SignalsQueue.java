/*
 * Feeds queued items one at a time to a consumer in serial blocks on a command schedule: each
 * block runs the consumer on one item and then queues executeNext, so the next item starts only
 * after the commands that consumer queued. setConsumer must be called before the first add.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.Commands;

import java.util.ArrayDeque;
import java.util.function.Consumer;

public class SignalsQueue<T> {
    private ArrayDeque<T> queue;
    /**
     * True while a chain of executeNext calls is pending; add starts a new chain only when it is
     * false.
     */
    private boolean running;

    private Commands schedule;
    private Consumer<T> consumer;

    public SignalsQueue(Commands schedule) {
        queue = new ArrayDeque<T>();
        this.schedule = schedule;
    }
    
    public void add(T t) {
        queue.offer(t);
        if(!running) executeNext();
    }
    
    public Consumer<T> getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer<T> consumer) {
        this.consumer = consumer;
    }
    
    private void executeNext() {
        // Ends the chain when the queue is drained, so the next add restarts it.
        if(queue.isEmpty()) {
            running = false;
            return;
        }
        
        running = true;
        
        schedule.startSerial();
        consumer.accept(queue.poll());
        
        schedule.callFunction(this::executeNext);
        
        schedule.end();
        
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
