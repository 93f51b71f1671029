package ru.torteza.system.sync;

/**
 * Механизм блокировки.
 *
 */
public final class Gate {
    private boolean locked;

    /**
     * Ожидание возможности выполнения
     * @throws InterruptedException При прерывании ожидания
     */
    public synchronized final void acquire() throws InterruptedException {
        while (locked) {
            wait();
        }
        
        locked = true;
    }
    
    /**
     * Освобождение блокировки
     */
    public synchronized final void release() {
        if (locked) {
            locked = false;
            notifyAll();
        }
    }
    
    /** 
     * Блокирование (использование acquire перед этим не требуется)
     */
    public synchronized final void lockNow() throws InterruptedException {
        locked = true;
    }
}
