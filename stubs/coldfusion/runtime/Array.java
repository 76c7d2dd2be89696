package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host server's class of this name: a CFML array, whose get is 1-based.
 */
public class Array implements Iterable<Object> {

    private final List<Object> items = new ArrayList<Object>();

    public boolean add(Object item) {
        return items.add(item);
    }

    public Object get(int index) {
        return items.get(index - 1);
    }

    public int size() {
        return items.size();
    }

    public boolean removeAll(Array other) {
        return items.removeAll(other.items);
    }

    public Iterator<Object> iterator() {
        return items.iterator();
    }

    public String toString() {
        return items.toString();
    }
}
