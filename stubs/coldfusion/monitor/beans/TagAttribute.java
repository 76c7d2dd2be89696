package coldfusion.monitor.beans;

/**
 * Stand-in for the host server's class of this name: a tag attribute reported to the server's
 * monitor.
 */
public class TagAttribute {

    private final String name;
    private final String value;

    public TagAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String toString() {
        return name + "=" + value;
    }
}
