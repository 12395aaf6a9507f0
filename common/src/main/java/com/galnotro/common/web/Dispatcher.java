/*
 * Routes an HTTP request to a Controller by matching its context-relative path. An exact match in
 * the handler mappings comes first; failing that, keys ending in "*" are tried as prefixes,
 * longest first. Whatever follows a wildcard prefix is split on "/" into the arguments for
 * handleRequest. Around that call the controller gets the request, the response and, if it has a
 * SessionContext, the session state, and a finally block clears them again. The returned View is
 * then forwarded to a mapped resource with the model copied into request attributes, redirected to
 * with ${...} placeholders filled from the model, or sent as an HTTP error status.
 */
package com.galnotro.common.web;

import com.galnotro.common.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ognl.Ognl;
import ognl.OgnlException;

/**
 * The class is its own Comparator so that the wildcard prefix set iterates longest first (see
 * compare).
 */
public class Dispatcher implements Comparator<String> {
    private static final String WILDCARD = "*";
    private static final String DIRSEP = "/";
    private ServletContext servletContext;
    private Map<String, String> viewMappings;
    private Map<String, Controller> handlerMappings;
    /**
     * Built lazily on the first wildcard lookup and then kept, so handler mappings set after that
     * point do not change it.
     */
    private Set<String> handlerMappingSet;
    private AuthorizationHandler authorizationHandler;
    private ExceptionHandler exceptionHandler;
    /**
     * When true, dispatch stores its start time in milliseconds as a Long request attribute, named
     * by jspTimeAttribute, before rendering a view.
     */
    private boolean insertStartTime;
    private String jspTimeAttribute;
    
    public void setHandlerMappings(Map<String, Controller> m) {
        handlerMappings = m;
    }
    
    public Map<String, Controller> getHandlerMappings() {
        return handlerMappings;
    }
    
    public void setViewMappings(Map<String, String> m) {
        viewMappings = m;
    }
    
    public Map<String, String> getViewMappings() {
        return viewMappings;
    }
    
    public void setInsertStartTime(boolean b) {
        insertStartTime = b;
    }
    
    public boolean getInsertStartTime() {
        return insertStartTime;
    }

    public void setJspTimeAttributeName(String s) {
        jspTimeAttribute = s;
    }

    public String getJspTimeAttributeName() {
        return jspTimeAttribute;
    }
    
    /**
     * Return a <code>Set</code> containing all handler mapping keys
     * that end with a "*".  The "*" is removed from the key.
     */
    private synchronized Set<String> getHandlerMappingSet() {
        if (handlerMappingSet == null) {
            handlerMappingSet = new TreeSet<String>(this);
            for (Iterator<String> i = getHandlerMappings().keySet().iterator();
                i.hasNext(); ) {
                String key = i.next();
                if (key.endsWith(WILDCARD)) {
                    key = key.substring(0, key.length() - 1);
                    handlerMappingSet.add(key);
                }
            }
         }
        return handlerMappingSet;
    }

    private Logger log = LogUtil.getLogger(this);
    
    /**
     * Returns false only when no controller matches, so the caller can let others handle the
     * request. Otherwise it returns true, including when authorization is refused or an exception
     * is handled and nothing is rendered.
     */
    public boolean dispatch(HttpServletRequest req,
        HttpServletResponse resp) throws ServletException, IOException {
        long startTime = System.currentTimeMillis();
        String uri = req.getRequestURI();
        log.log(Level.FINEST, String.format("URI: %s", uri));
        // Example: URI "/app/users/5" with context path "/app" gives "/users/5".
        String path = uri.substring(req.getContextPath().length(), uri.length());
        if (path == null) {
            path = DIRSEP;
        }
        log.log(Level.FINEST, String.format("Path: %s", path));
        // An exact key always wins over any wildcard key.
        Controller ctlr = getHandlerMappings().get(path);
        String servicePath = null;
        if (ctlr == null) {
            for (Iterator<String> i = getHandlerMappingSet().iterator();
                servicePath == null && i.hasNext(); ) {
                String key = i.next();
                String altKey = null;
                if (key.endsWith(DIRSEP)) {
                    // Map "foo/" to "foo/*" and "foo"
                    altKey = key.substring(0, key.length() - 1);
                }
                // Path "/users" matches key "/users/" only through altKey, since it has no
                // trailing slash.
                if ((path.startsWith(key)) || (path.equals(altKey))) {
                    servicePath = key + WILDCARD;
                    log.log(Level.FINEST,
                        String.format("Checking for match: %s <= %s",
                        servicePath, path));
                }
            }
            
            if (servicePath != null) {
                // servicePath is rebuilt from a key that came from the mapping keys, so this
                // lookup finds the wildcard controller.
                ctlr = getHandlerMappings().get(servicePath);
            }
        } else {
            servicePath = path;
        }
        
        log.log(Level.FINEST, String.format("Matched: %s => %s", path, servicePath));
        if (ctlr == null) {
            // Return false to indicate dispatching can be handled
            // by other entities
            return false;
        }
        
        ctlr.setRequest(req);
        ctlr.setResponse(resp);
        // Clears any model left on this shared controller by an earlier request, because the model
        // is read back after handleRequest.
        ctlr.setModel(null);
        // Binds the remote address, the principal and the session map to the controller's
        // thread-local SessionContext. uninitializeContext undoes this in the finally block.
        initializeContext(req, ctlr);
        String pathInfo = null;
        
        if ((servicePath.endsWith(WILDCARD)) && (servicePath.length() <= path.length())) {
            // "/path/*".length() == "/path/".length()
            pathInfo = path.substring(servicePath.length() - 1);
        }
        
        log.log(Level.FINEST, String.format("Path: %s, Info: %s", path, pathInfo));
        String[] args = null;
        
        // "5/edit" splits into ["5", "edit"], and "5/" gives just ["5"] because split drops
        // trailing empty strings. A null or empty pathInfo gives an empty argument array.
        if ((pathInfo != null) && (!"".equals(pathInfo))) {
            args = pathInfo.split(DIRSEP);
        } else {
            args = new String[0];
        }

        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, String.format("Path: %s, ArgC: %d, Args: %s", path, args.length,
                Arrays.toString(args)));
        }
        
        // Stays null when authorization is refused or an exception is handled, and then no view is
        // processed.
        View mv = null;
        try {
            // Process request via controller
            if (checkAuthorization(ctlr)) {
                // Defaults to UTF-8 only when the client named no encoding. It has to happen
                // before the controller reads parameters, because the servlet API ignores the
                // setting after that.
                if (req.getCharacterEncoding() == null) {
                    req.setCharacterEncoding("utf-8");
                }
                 mv = ctlr.handleRequest(args);
            }
        } catch (ServletException e) {
            // A handled exception is swallowed and dispatch still returns true. An unhandled one
            // is rethrown after the finally block has cleared the controller.
            if (!handleException(e, ctlr)) {
                throw e;
            }
        } catch (IOException e) {
            if (!handleException(e, ctlr)) {
                throw e;
            }
        } catch (RuntimeException e) {
            if (!handleException(e, ctlr)) {
                throw e;
            }
        } finally {
            // Runs on every exit from the try block, so the shared controller keeps no reference
            // to this request, and the thread keeps no context values.
            ctlr.setRequest(null);
            ctlr.setResponse(null);
            uninitializeContext(ctlr);
        }
        
        // Read after the finally block, which leaves the model in place.
        Map<String, Object> model = ctlr.getModel();
        if (mv != null) {
            if (insertStartTime) {
                req.setAttribute(jspTimeAttribute, new Long(startTime));
            }
            processModelAndView(mv, model, req, resp);
        }
        
        log.log(Level.FINE,
            String.format("Elapsed Time: %s = %dms", path, (System.currentTimeMillis() - startTime)));
        return true;
    }
    
    /**
     * The session map lives under SessionContext.SESSION_KEY and is created on first use.
     * getSession() creates an HTTP session if none exists, so any controller with a context causes
     * one.
     */
    private void initializeContext(HttpServletRequest req, Controller ctlr) {
        SessionContext ctx = ctlr.getContext();
        
        if (ctx != null) {
            Map<Object, Object> state = (Map<Object, Object>)req.getSession().getAttribute(
                SessionContext.SESSION_KEY);
            
            if (state == null) {
                state = new HashMap<Object, Object>();
                req.getSession().setAttribute(SessionContext.SESSION_KEY, state);
            }
            
            ctx.setRemoteAddress(req.getRemoteAddr());
            ctx.setCallerPrincipal(req.getUserPrincipal());
            ctx.setSessionState(state);
        }
    }
    
    /**
     * Resets the thread-local values so that a reused container thread does not carry them into a
     * later request.
     */
    private void uninitializeContext(Controller ctlr) {
        SessionContext ctx = ctlr.getContext();
        
        if (ctx != null) {
            ctx.setRemoteAddress(null);
            ctx.setCallerPrincipal(null);
            ctx.setSessionState(null);
        }
    }
    
    /**
     * Replaces each "${expr}" with the OGNL value of expr against the model. For example,
     * "/item?id=${id}" with model {id=42} gives "/item?id=42". Null values and failed lookups
     * become "". An unclosed "${" ends processing. The scan resumes after the replacement, so a
     * value that itself contains "${...}" is kept as it is.
     */
    private String processRedirectTarget(String uri, Map model) {
        String result = uri;
        if (result == null) {
            return result;
        }
        int startIndex = 0;
        while ((startIndex = result.indexOf("${", startIndex)) != -1) {
            int pos = result.indexOf("}", startIndex + 1);
            if (pos == -1) {
                return result;
            }
            
            // The expression ends at the first "}" after "${", so it cannot itself contain a
            // closing brace.
            String name = result.substring(startIndex + 2, pos);
            Object val = null;
            try {
                val = Ognl.getValue(name, model);
                log.finest(String.format("Resolving [%s] to [%s]", name, val));
            } catch (OgnlException e) {
                log.log(Level.WARNING, String.format(
                    "Unable to resolve View variable '%s'", name));
                log.log(Level.WARNING, "Associated exception", e);
            }
            String repl = val != null ? val.toString() : "";
            result = result.substring(0, startIndex) + repl + result.substring(pos + 1);
            startIndex += repl.length();
        }
        return result;
    }
    
    /**
     * A named view mapped to an existing resource is forwarded to. A mapped name with no such
     * resource is treated as a redirect URL. A View without a name sends its code as an HTTP
     * error.
     */
    private void processModelAndView(View mv, Map<String, Object> model,
        HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        String target = null;
        String view = mv.getView();
        String uri = req.getRequestURI();
        
        if (view != null) {
            // Process view
            target = getViewMappings().get(view);

            if (target == null) {
                throw new ServletException("No view configured for " + view);
            } else {
                // Without a real path (an unexpanded archive) the target is looked up as a resource.
                String realPath = getServletContext().getRealPath(target);
                File path = realPath == null ? null : new File(realPath);
                // With a real path the target must be an existing regular file; without one it
                // must start with "/" and be found by getResource. A mapping like
                // "/WEB-INF/list.jsp" is forwarded to, while a path with no file behind it, or an
                // absolute URL, is redirected.
                if (path == null ? target.startsWith(DIRSEP)
                        && getServletContext().getResource(target) != null
                        : path.exists() && path.isFile()) {
                    // View exists, forward to view
                    if (model != null) {
                        // Copy model data to attributes
                        for (String key : model.keySet()) {
                            // Each model entry becomes a request attribute, so the forwarded
                            // resource reads it by the same key.
                            req.setAttribute(key, model.get(key));
                        }
                    }

                    log.log(Level.FINER,
                        String.format("Mapping URI: %s to View: %s", uri, target));
                    RequestDispatcher rd = req.getRequestDispatcher(target);
                    rd.forward(req, resp);
                } else {
                    // View does not exist, redirect
                    target = processRedirectTarget(target, model);
                    log.log(Level.FINER,
                        String.format("Redirecting URI: %s to URI: %s", uri, target));
                    // encodeRedirectURL may add the session ID when the client does not use
                    // cookies.
                    resp.sendRedirect(resp.encodeRedirectURL(target));
                }
            }
        } else {
            int code = mv.getCode();
            // A View with neither a name nor a status code other than -1 is rejected.
            if (code == -1) {
                throw new ServletException("No view specified for " + uri);
            } else {
                // HTTP error
                resp.sendError(code);
            }
        }
    }
    
    /**
     * For "/a/" and "/b/" the lengths tie and "/b/" sorts first. Zero comes back only for equal
     * strings, so the TreeSet never merges distinct keys.
     */
    public int compare(String o1, String o2) {
        int rc = 0;
        
        // Order by length descending so longer strings come first, then
        // reverse alphabetically to break ties
        rc = o2.length() - o1.length();
        
        if (rc == 0) {
            rc = o2.compareTo(o1);
        }
        
        return rc;
    }
    
    public ServletContext getServletContext() {
        return servletContext;
    }
    
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * With no ExceptionHandler configured, every exception counts as unhandled and is rethrown.
     */
    private boolean handleException(Exception e, Controller c) {
        boolean handled = false;
        if (getExceptionHandler() != null) {
            handled = getExceptionHandler().handle(e, c);
        }
        return handled;
    }

    /**
     * With no AuthorizationHandler every controller is allowed. A refusal skips handleRequest, but
     * dispatch still returns true.
     */
    private boolean checkAuthorization(Controller c)
        throws IOException, ServletException {
        boolean authorized = true;
        if (getAuthorizationHandler() != null) {
            authorized = getAuthorizationHandler().isAuthorized(c);
        }
        return authorized;
    }
    
    public void setAuthorizationHandler(AuthorizationHandler handler) {
        this.authorizationHandler = handler;
    }

    public void setExceptionHandler(ExceptionHandler handler) {
        this.exceptionHandler = handler;
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public AuthorizationHandler getAuthorizationHandler() {
        return authorizationHandler;
    }

}
