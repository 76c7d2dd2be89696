package coldfusion.xml.rpc;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * Stand-in for the host server's class of this name: the parameter names of a stub class's
 * methods, read by reflection.
 */
public class MethodParam {

    final Class<?> stubClass;

    public MethodParam(Class<?> stubClass) {
        this.stubClass = stubClass;
    }

    /** The method whose name equals methodName ignoring case and that takes argsLength parameters. */
    Method getMethod(String methodName, int argsLength) {
        for (Method method : stubClass.getMethods()) {
            if (method.getName().equalsIgnoreCase(methodName) && method.getParameterCount() == argsLength) {
                return method;
            }
        }
        return null;
    }

    public String[] getParamNames(String methodName, int argsLength) {
        Method method = getMethod(methodName, argsLength);
        if (method == null) {
            return null;
        }
        Parameter[] parameters = method.getParameters();
        String[] names = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            names[i] = parameters[i].getName();
        }
        return names;
    }
}
