package shared.net.async;

/**
 * Unblocking circular pool of reusable commands. poll() on an empty pool returns null.
 */
public class MessageQueue {

    private int growStep = 50;

    private int writeIndex = 0;
    private int readIndex = 0;
    private int count = 0;

    private int capacity = 50;
    private Command[] items = new Command[capacity];

    public MessageQueue() {
    }

    public synchronized void add(Command item) {
        if (count == capacity) {
            grow();
        }

        items[writeIndex] = item;
        ++writeIndex;

        if (writeIndex == capacity) {
            writeIndex = 0;
        }

        ++count;
    }

    public synchronized Command poll() {
        if (count == 0) {
            return null;
        }

        Command item = items[readIndex];

        ++readIndex;

        if (readIndex == capacity) {
            readIndex = 0;
        }

        --count;

        return item;
    }

    public synchronized int size() {
        return count;
    }

    private void grow() {
        Command[] newItems = new Command[capacity + growStep];

        // Copies in read order starting at readIndex. Growth happens only when the pool is full,
        // and the old order is kept with readIndex reset to 0.
        System.arraycopy(items, readIndex, newItems, 0, capacity - readIndex);
        System.arraycopy(items, 0, newItems, capacity - readIndex, readIndex);
        readIndex = 0;
        writeIndex = capacity;

        capacity += growStep;

        items = newItems;
    }
}
