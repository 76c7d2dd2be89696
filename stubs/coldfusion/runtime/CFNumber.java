package coldfusion.runtime;

/**
 * Stand-in for the host server's class of this name: a CFML number, shown as its text.
 */
public class CFNumber {

    private final double value;

    public CFNumber(double value) {
        this.value = value;
    }

    public String toString() {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
