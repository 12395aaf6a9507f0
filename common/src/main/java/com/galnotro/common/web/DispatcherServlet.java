/*
 * A servlet that passes every GET and POST to a Dispatcher, found in init by the mvcDispatcherName
 * init parameter through the service locator.
 */
package com.galnotro.common.web;

import com.galnotro.common.ServiceLocator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherServlet extends AbstractServlet {
    public static final String MVC_DISPATCHER_PARAM = "mvcDispatcherName";
    private ServiceLocator locator;
    private Dispatcher dispatcher;
    
    public void init() {
        locator = getServiceLocator();
        String name = getServletConfig().getInitParameter(MVC_DISPATCHER_PARAM);
        dispatcher = (Dispatcher)locator.getService(name);
        dispatcher.setServletContext(getServletContext());
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // The boolean result is not used, so for an unmatched path this servlet writes nothing.
        // The same applies to doPost.
        dispatcher.dispatch(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        dispatcher.dispatch(req, resp);
    }

}
