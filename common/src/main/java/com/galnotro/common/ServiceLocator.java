package com.galnotro.common;

/**
 * Obtained from ServiceLocatorFactory, which returns the Spring-backed implementation.
 */
public interface ServiceLocator
{
    /**
     * Returns the service registered under the given id.
     * 
     * @param id
     *            id of the service
     * @return service
     */
    public Object getService(String id);
}
