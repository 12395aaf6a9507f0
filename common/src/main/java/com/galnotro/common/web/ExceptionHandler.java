package com.galnotro.common.web;

/**
 * Dispatcher calls this for any ServletException, IOException or RuntimeException thrown while a
 * controller handles a request. Returning false makes Dispatcher rethrow it.
 */
public interface ExceptionHandler {
    /**
     * Return true if the exception was successfully handled
     * @param ex    exception to handle
     * @param ctlr  controller that was handling the request
     * @return      true if the exception was successfully handled
     */
    public boolean handle(Exception ex, Controller ctlr);
}
