package com.galnotro.common.web;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Decides whether a controller may be invoked.
 */
public interface AuthorizationHandler
{
    /**
     * Determines if the evaluating controller is authorized to be invoked.
     *
     * @param  controller the controller being evaluated
     * @return true if the controller is authorized to be invoked, false
     * otherwise
     */
    boolean isAuthorized(Controller controller) throws ServletException, IOException;
}
