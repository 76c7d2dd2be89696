package coldfusion.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the host server's class of this name: an unchecked CFML error. Without a message
 * of its own it shows its public fields, as the server's error page would.
 */
public class ApplicationException extends RuntimeException {

    public ApplicationException() {
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public String getMessage() {
        String message = super.getMessage();
        if (message != null && getCause() == null) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    sb.append(sb.length() == 0 ? "" : ", ").append(field.getName()).append('=').append(field.get(this));
                } catch (IllegalAccessException e) {
                    // a public field is readable
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : message;
    }
}
