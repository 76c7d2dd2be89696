/*
 * invoke picks the first stub method whose name matches the action, ignoring case, and whose
 * parameter count equals the number of map entries. It fills each parameter with the value whose
 * key equals the reflected parameter name, ignoring case; a parameter with no such key stays null.
 * Reflected names are real only when the stub classes were compiled with parameter names kept,
 * otherwise they read arg0, arg1 and so on. Values are converted in the order of the checks in
 * convertParam. A Map result becomes a Struct, a Document becomes an XmlNodeList and a Java array
 * becomes a CFML Array. An exception thrown by the stub becomes a ServiceInvocationException that
 * carries its message.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.SoftPool;
import coldfusion.xml.XmlNodeList;

import jakarta.servlet.jsp.PageContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Stand-in for the host server's class of this name: calls a method of a web service stub by
 * name, with the named CFML values converted to its parameter types, and converts the result.
 */
public class ServiceProxy {

    private final Object service;
    private final MethodParam methodParam;

    public ServiceProxy(Object service, MethodParam methodParam, SoftPool pool) {
        this.service = service;
        this.methodParam = methodParam;
    }

    public Object getService() {
        return service;
    }

    public String[] getOperationParamNames(String action, int argsLength) {
        Method method = methodParam.getMethod(action, argsLength);
        return method == null ? null : methodParam.getParamNames(method.getName(), argsLength);
    }

    public Class[] getOperationParamClasses(String action, int argsLength) {
        Method method = methodParam.getMethod(action, argsLength);
        return method == null ? null : method.getParameterTypes();
    }

    public Object invoke(String action, Map params, PageContext pageContext) {
        Method method = methodParam.getMethod(action, params.size());
        if (method == null) {
            throw createInvocationException(action, "no method takes " + params.size() + " parameters");
        }
        String[] names = getOperationParamNames(action, params.size());
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            for (Object key : params.keySet()) {
                if (names[i].equalsIgnoreCase(String.valueOf(key))) {
                    args[i] = convertParam(params.get(key), types[i]);
                }
            }
        }
        return convertResult(getResult(action, getService(), method, args), method.getReturnType());
    }

    public Object getResult(String name, Object service, Method method, Object[] args) throws ServiceInvocationException {
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            throw createInvocationException(name, e.getTargetException().getMessage());
        } catch (IllegalAccessException e) {
            throw createInvocationException(name, e.getMessage());
        }
    }

    protected ServiceInvocationException createInvocationException(String name, String message) {
        return new ServiceInvocationException(name, message);
    }

    /** The host's casts of a CFML value to a parameter type. */
    protected Object convertParam(Object value, Class type) {
        try {
            if (value == null) {
                return null;
            } else if (isMapType(value, type)) {
                return convertMap(value, type, null);
            } else if (isArray(value, type)) {
                return convertArray(type, (Array) value, null);
            } else if (value instanceof XmlNodeList) {
                return convertXml(value, type, null);
            } else if (isDate(value, type)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) value);
                return calendar;
            } else if (isAssignableBinaryDataType(value, type)) {
                return ((String) value).getBytes(StandardCharsets.UTF_8);
            } else if (type.isInstance(value)) {
                return value;
            } else if (type == String.class) {
                return Cast._String(value);
            } else if (type == boolean.class || type == Boolean.class) {
                return value instanceof CFBoolean ? ((CFBoolean) value).value : Boolean.valueOf(Cast._String(value));
            } else if (type == long.class || type == Long.class) {
                return Cast._long(value);
            } else if (type == int.class || type == Integer.class) {
                return (int) Cast._long(value);
            } else if (type == short.class || type == Short.class) {
                return (short) Cast._long(value);
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(Cast._String(value));
            }
            return value;
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    /** The host's conversion of a result to a CFML value. */
    protected Object convertResult(Object result, Class returnType) {
        if (result instanceof Map) {
            return createStruct(result);
        } else if (result instanceof Document) {
            return createXmlNodeList(result);
        } else if (result != null && result.getClass().isArray()) {
            return handleArray(result, returnType);
        }
        return result;
    }

    protected boolean isMapType(Object obj, Class targetType) {
        return obj instanceof Map && Map.class.isAssignableFrom(targetType);
    }

    protected boolean isCFComponent(Object obj, Class targetType) {
        return false;
    }

    protected boolean isArray(Object obj, Class targetType) {
        return obj instanceof Array && targetType.isArray();
    }

    protected boolean isDate(Object obj, Class targetType) {
        return obj instanceof Date && targetType.isAssignableFrom(Calendar.class);
    }

    public boolean isAssignableBinaryDataType(Object value, Class type) {
        return value instanceof String && checkArrayComponentType(type, byte.class);
    }

    protected boolean checkArrayComponentType(Class type, Class componentType) {
        return type.isArray() && type.getComponentType() == componentType;
    }

    protected Object convertMap(Object source, Class targetType, Class stubClass) {
        return source;
    }

    protected Object convertArray(Class targetType, Array array, Class stubClass) throws Exception {
        Object result = java.lang.reflect.Array.newInstance(targetType.getComponentType(), array.size());
        for (int i = 0; i < array.size(); i++) {
            java.lang.reflect.Array.set(result, i, convertParam(array.get(i + 1), targetType.getComponentType()));
        }
        return result;
    }

    protected Object convertXml(Object obj, Class targetType, Class stubClass) {
        return ((XmlNodeList) obj).getFirstNode();
    }

    protected Object createStruct(Object retval) {
        Struct struct = new Struct();
        struct.putAll((Map) retval);
        return struct;
    }

    protected Object createXmlNodeList(Object retval) {
        return new XmlNodeList((Document) retval, true);
    }

    protected Object handleArray(Object retval, Class returnType) {
        Array array = new Array();
        for (int i = 0; i < java.lang.reflect.Array.getLength(retval); i++) {
            array.add(java.lang.reflect.Array.get(retval, i));
        }
        return array;
    }

    /** A failed call of a web service operation. */
    public static class ServiceInvocationException extends ApplicationException {

        public ServiceInvocationException(String name, String message) {
            super("Cannot perform web service invocation " + name + ": " + message);
        }
    }
}
