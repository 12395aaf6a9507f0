/*
 * A servlet filter that hands requests with no matching file in the web application to a
 * Dispatcher, and passes anything the dispatcher does not handle down the chain. The dispatcher is
 * found in init by the name in the mvcDispatcherName init parameter, through the ServiceLocator,
 * and receives this filter's servlet context.
 */
package com.galnotro.common.web;

import com.galnotro.common.ServiceLocator;
import com.galnotro.common.ServiceLocatorFactory;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherFilter implements Filter {
    
    private static final String DIRSEP = "/";
    public static final String MVC_DISPATCHER_PARAM = "mvcDispatcherName";
    private ServletContext servletContext;
    private ServiceLocator locator;
    private Dispatcher dispatcher;
    
    public void destroy() {
    }
    
    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
        locator = ServiceLocatorFactory.getLocator(servletContext);
        
        String name = filterConfig.getInitParameter(MVC_DISPATCHER_PARAM);
        dispatcher = (Dispatcher)locator.getService(name);
        dispatcher.setServletContext(servletContext);
    }
    
    public void doFilter(ServletRequest sreq, ServletResponse sresp,
        FilterChain chain) throws ServletException, IOException {
        boolean handled = false;
        
        // Non-HTTP requests are never dispatched and go straight down the chain.
        if ((sreq instanceof HttpServletRequest) &&
            (sresp instanceof HttpServletResponse)) {
            HttpServletRequest req = (HttpServletRequest)sreq;
            HttpServletResponse resp = (HttpServletResponse)sresp;
            
            String uri = req.getRequestURI().substring(req.getContextPath().length());
            
            // A request for the context root, such as URI "/app" under context "/app", leaves an
            // empty string, which becomes "/".
            if ((uri == null) || ("".equals(uri))) {
                uri = DIRSEP;
            }

            String realPath = servletContext.getRealPath(uri);
            File file = realPath == null ? null : new File(realPath);

            // Directories also go to the dispatcher, so "/" can be mapped to a controller. Without
            // a real path (an unexpanded archive) every path goes to it.
            if ((file == null) || (!file.exists()) || (file.isDirectory())) {
                handled = dispatcher.dispatch(req, resp);
            }
        }
        
        // A request the dispatcher handled never reaches later filters or the target servlet.
        if (!handled) {
            chain.doFilter(sreq, sresp);
        }
    }
}
