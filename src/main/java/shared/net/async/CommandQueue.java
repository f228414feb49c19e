/*
 * Blocking FIFO of Command objects kept on a circular array. put() never blocks and grows the
 * array by growStep slots when full, while take() waits until an item is present. Every public
 * method synchronizes on the queue, so threads can put and take concurrently.
 */
package shared.net.async;

public class CommandQueue {

    private int growStep = 50;

    private int writeIndex = 0;
    private int readIndex = 0;
    private int count = 0;

    private int capacity = 50;
    private Command[] items = new Command[capacity];

    public CommandQueue() {
    }

    public synchronized void put(Command item) throws InterruptedException {
        if (count == capacity) {
            grow();
        }

        items[writeIndex] = item;
        ++writeIndex;

        if (writeIndex == capacity) {
            writeIndex = 0;
        }

        // Takers wait only while count is 0, so only the empty-to-nonempty step needs a wakeup;
        // woken takers cannot run before this method releases the monitor, when count is already
        // 1.
        if (count == 0) {
            notifyAll();
        }

        ++count;
    }

    public synchronized Command take() throws InterruptedException {
        while (count == 0) {
            wait();
        }

        Command item = items[readIndex];

        ++readIndex;

        if (readIndex == capacity) {
            readIndex = 0;
        }

        --count;

        return item;
    }

    public synchronized void clear() {
        readIndex = 0;
        writeIndex = 0;
        count = 0;
    }

    private void grow() {
        Command[] newItems = new Command[capacity + growStep];

        // Unrolls the ring in read order: with capacity 50 and readIndex 20, slots 20..49 then
        // 0..19 land at 0..49, so readIndex becomes 0, writeIndex 50 and capacity 100.
        for (int i = 0; i < capacity; ) {
            newItems[i++] = items[readIndex];
            ++readIndex;

            if (readIndex == capacity) {
                readIndex = 0;
            }
        }

        readIndex = 0;
        writeIndex = capacity;

        capacity += growStep;

        items = newItems;
    }
}
