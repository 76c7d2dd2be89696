package coldfusion.runtime;

import jakarta.el.ELContext;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.el.ExpressionEvaluator;
import jakarta.servlet.jsp.el.VariableResolver;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host server's page context: it keeps the page's variables, per scope. There
 * is no request, response, session or servlet behind it.
 */
public class HostPageContext extends PageContext {

    private final Map<Integer, Map<String, Object>> scopes = new HashMap<Integer, Map<String, Object>>();

    private Map<String, Object> scope(int scope) {
        return scopes.computeIfAbsent(scope, k -> new HashMap<String, Object>());
    }

    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    /**
     * Unlike the JSP contract, a null value is stored rather than removing the attribute. A scope
     * number outside the four JSP scopes gets its own map instead of an IllegalArgumentException.
     */
    public void setAttribute(String name, Object value, int scope) {
        scope(scope).put(name, value);
    }

    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    public Object getAttribute(String name, int scope) {
        return scope(scope).get(name);
    }

    public Object findAttribute(String name) {
        int scope = getAttributesScope(name);
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name) {
        for (Map<String, Object> variables : scopes.values()) {
            variables.remove(name);
        }
    }

    public void removeAttribute(String name, int scope) {
        scope(scope).remove(name);
    }

    public int getAttributesScope(String name) {
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
            if (scope(scope).containsKey(name)) {
                return scope;
            }
        }
        return 0;
    }

    public Enumeration<String> getAttributeNamesInScope(int scope) {
        return Collections.enumeration(scope(scope).keySet());
    }

    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
    }

    public void release() {
        scopes.clear();
    }

    public HttpSession getSession() {
        return null;
    }

    public Object getPage() {
        return null;
    }

    public ServletRequest getRequest() {
        return null;
    }

    public ServletResponse getResponse() {
        return null;
    }

    public Exception getException() {
        return null;
    }

    public ServletConfig getServletConfig() {
        return null;
    }

    public ServletContext getServletContext() {
        return null;
    }

    /**
     * A real JSP page context returns the page's writer here, but this one returns null, as it
     * does for the request, response and session.
     */
    public JspWriter getOut() {
        return null;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return null;
    }

    public VariableResolver getVariableResolver() {
        return null;
    }

    public ELContext getELContext() {
        return null;
    }

    public void forward(String relativeUrlPath) {
        throw new UnsupportedOperationException("no pages to forward to");
    }

    public void include(String relativeUrlPath) {
        throw new UnsupportedOperationException("no pages to include");
    }

    public void include(String relativeUrlPath, boolean flush) {
        throw new UnsupportedOperationException("no pages to include");
    }

    public void handlePageException(Exception e) {
        throw new UnsupportedOperationException(e);
    }

    public void handlePageException(Throwable t) {
        throw new UnsupportedOperationException(t);
    }
}
