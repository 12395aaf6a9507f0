package com.galnotro.common;

import javax.servlet.ServletContext;

public abstract class ServiceLocatorFactory
{
    /**
     * Static, so one context is shared by all callers in this class loader.
     */
    private static ServletContext context = null;

    /**
     * Returns a new ServiceLocator. It uses the servlet context set by
     * {@link #setServletContext} if there is one.
     * 
     * @return new ServiceLocator
     */
    public static ServiceLocator getLocator() {
        // Without a context, the no-arg locator throws IllegalStateException unless some earlier
        // locator was built from a ServletContext.
        if (context != null) {
            return new SpringServiceLocator(context);
        }
        return new SpringServiceLocator();
    }

    /**
     * Accepts a String, a String[] or a ServletContext; anything else throws
     * IllegalArgumentException.
     */
    public static ServiceLocator getLocator(Object o) {
        return new SpringServiceLocator(o);
    }

    /**
     * Sets the servlet context used by {@link #getLocator()}.
     * 
     * @param ctx
     *            servlet context
     */
    public static void setServletContext(ServletContext ctx) {
        context = ctx;
    }

    public static ServletContext getServletContext() {
        return context;
    }
}
