/*
 * Base servlet that builds a ServiceLocator during init from its servlet context's Spring web
 * context, so subclasses can look up beans through getServiceLocator.
 */
package com.galnotro.common.web;

import com.galnotro.common.LogUtil;
import com.galnotro.common.ServiceLocator;
import com.galnotro.common.ServiceLocatorFactory;

import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public abstract class AbstractServlet extends HttpServlet
{
    protected Logger log = LogUtil.getLogger(this);
    private ServiceLocator locator = null;

    public void init(ServletConfig cfg) throws ServletException {
        // Passing the ServletContext also stores it statically for later no-argument locators.
        // Init fails if no root web context exists.
        setServiceLocator(ServiceLocatorFactory.getLocator(cfg
                .getServletContext()));
        super.init(cfg);
    }

    public void setServiceLocator(ServiceLocator l) {
        locator = l;
    }

    public ServiceLocator getServiceLocator() {
        return locator;
    }
}
