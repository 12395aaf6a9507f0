/*
 * Contract a controller meets so callers can drive it: set the request, response and model, call
 * handleRequest with the url strings, then use the returned View. AbstractController.forward sets
 * that state before the call and clears it after. AbstractController implements everything except
 * handleRequest.
 */
package com.galnotro.common.web;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Controller
{
    View handleRequest(String[] url) throws ServletException, IOException;
    void setRequest(HttpServletRequest request);
    public void setResponse(HttpServletResponse response);
    HttpServletRequest getRequest();
    HttpServletResponse getResponse();
    Map<String, Object> getModel();
    public void setModel(Map<String, Object> model);
    List<String> getErrors();
    SessionContext getContext();
    void setContext(SessionContext context);
    /**
     * Returns false when binding or validation produced errors.
     */
    boolean bind(Object bean);
}
