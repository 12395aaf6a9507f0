/*
 * Serves a prepacked "<jar>.pack.gz" file in place of a requested jar when the request carries the
 * Java archive content type and accepts pack200-gzip encoding. If that file exists, the filter
 * sets the Content-Encoding header. It then passes down the chain a request wrapper whose URI and
 * paths carry the ".pack.gz" suffix, so later handling resolves the packed file. A response
 * wrapper reports the jar content type. In every other case the request and response go down the
 * chain unchanged.
 */
package com.galnotro.common.web;

import com.galnotro.common.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class Pack200Filter implements Filter {
    private Logger log = LogUtil.getLogger(this);
    private ServletContext servletContext;
    private static final String PACK_GZ_EXT = ".pack.gz";
    private static final String JAR_MIME_TYPE = "application/x-java-archive";
    private static final String PACK200_GZ_ENC = "pack200-gzip";
    /**
     * Lower-case header names work because getHeader matches names regardless of case.
     */
    private static final String CONTENT_ENCODING = "content-encoding";
    private static final String ACCEPT_ENCODING = "accept-encoding";
    
    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
    }
    
    public void doFilter(ServletRequest sreq, ServletResponse sresp,
        FilterChain chain) throws ServletException, IOException {
        ServletResponse response = sresp;
        ServletRequest request = sreq;
        
        if ((request instanceof HttpServletRequest) &&
            (response instanceof HttpServletResponse)) {
            HttpServletRequest req = (HttpServletRequest)request;
            HttpServletResponse resp = (HttpServletResponse)response;
            String ae = req.getHeader(ACCEPT_ENCODING);
            String ct = req.getContentType();
            
            // The jar MIME type must equal the request's own Content-Type after lowercasing.
            // pack200-gzip may appear anywhere in Accept-Encoding, for example "gzip,
            // pack200-gzip".
            if ((ae != null) && (ct != null) && 
                ct.toLowerCase().equals(JAR_MIME_TYPE) &&
                (ae.toLowerCase().indexOf(PACK200_GZ_ENC) != -1)) {
                log.finest("Accept-Encoding: " + ae);
                log.finest("Content-type: " + req.getContentType());
                String uri = req.getRequestURI().substring(req.getContextPath().length());
                
                if ((uri != null) && (!"".equals(uri))) {
                    // For example, "/lib/app.jar" is looked up as "/lib/app.jar.pack.gz".
                    // Without a real path (an unexpanded archive) the jar is served as it is.
                    String realPath = servletContext.getRealPath(uri + PACK_GZ_EXT);
                    File file = realPath == null ? null : new File(realPath);
                    // A directory with the packed file's name does not count.
                    if ((file != null) && (file.exists()) && (!file.isDirectory())) {
                        request = new Pack200RequestWrapper(req);
                        // Set on the unwrapped response before the chain runs, so the header is in
                        // place before any body is written.
                        resp.setHeader(CONTENT_ENCODING, PACK200_GZ_ENC);
                        log.finest(file + ": exists");
                        response = new Pack200ResponseWrapper(resp);
                    } else {
                        log.finest(file + ": does not exist");
                    }
                }
            }
        }
        chain.doFilter(request, response);
    }
    
    public void destroy() {}
    
    private static class Pack200RequestWrapper extends HttpServletRequestWrapper {
        public Pack200RequestWrapper(HttpServletRequest r) {
            super(r);
        }
        
        @Override
        public String getRequestURI() {
            // For example, "/app/lib/app.jar" becomes "/app/lib/app.jar.pack.gz".
            return super.getRequestURI() + PACK_GZ_EXT;
        }
        
        /**
         * Context path, servlet path and path info make the rewritten URI: ".pack.gz" goes on the
         * path info when there is one, else on the servlet path.
         */
        public String getServletPath() {
            return super.getPathInfo() == null ? super.getServletPath() + PACK_GZ_EXT
                    : super.getServletPath();
        }
        
        public String getPathInfo() {
            // Stays null whenever the wrapped request has no path info, which matches the suffix
            // being put on getServletPath instead.
            return super.getPathInfo() == null ? null : super.getPathInfo() + PACK_GZ_EXT;
        }
    }
    
    private static class Pack200ResponseWrapper extends HttpServletResponseWrapper {
        public Pack200ResponseWrapper(HttpServletResponse r) {
            super(r);
        }
        
        public String getContentType() {
            // Overrides only getContentType, so it reports the jar MIME type whatever type is set
            // on the wrapped response.
            return JAR_MIME_TYPE;
        }
    }
}
