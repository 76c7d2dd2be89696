package coldfusion.runtime;

/**
 * Stand-in for the host server's class of this name: a CFML boolean that keeps its value.
 */
public class CFBoolean {

    public final boolean value;

    public CFBoolean(boolean value) {
        this.value = value;
    }

    public String toString() {
        return value ? "YES" : "NO";
    }
}
