package coldfusion.server;

/**
 * Stand-in for the host server's class of this name: the text formatting that is called.
 */
public class StringFormatter {

    /** Escapes the five XML special characters. */
    public static String xmlFormat(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
