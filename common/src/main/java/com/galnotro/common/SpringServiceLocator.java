/*
 * Resolves services as Spring beans from one of two sources: the root web application context of a
 * servlet context, or a bean factory built from XML resource locations. The servlet context is
 * held statically, so once any instance is built from one, the no-argument constructor reuses it.
 * getService delegates to whichever factory the constructor set.
 */
package com.galnotro.common;

import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.web.context.support.WebApplicationContextUtils;

class SpringServiceLocator implements ServiceLocator
{
    /**
     * Static, so it is shared by every instance, and the last ServletContext passed in wins.
     */
    private static ServletContext servletContext = null;
    private BeanFactory ctx = null;

    /**
     * Works only after some instance was built with a ServletContext; otherwise it throws
     * IllegalStateException.
     */
    SpringServiceLocator() {
        if (servletContext == null) {
            throw new IllegalStateException("ServletContext not set");
        }
        retrieveApplicationContext();
    }

    SpringServiceLocator(Object o) {
        // A String is one resource location and a String[] is several. A ServletContext is stored
        // statically, then its web context is looked up. Anything else, including null, throws
        // IllegalArgumentException.
        if (o instanceof String) {
            ctx = loadBeanFactory(new String[] {(String) o });
        } else if (o instanceof String[]) {
            ctx = loadBeanFactory((String[]) o);
        } else if (o instanceof ServletContext) {
            servletContext = (ServletContext) o;
            retrieveApplicationContext();
        } else {
            throw new IllegalArgumentException("Constructor arg not supported");
        }
    }

    /**
     * Loads the bean definitions, then registers the BeanPostProcessors they declare so later bean
     * creation uses them. It then resolves placeholders, leaving unresolvable ones as written
     * instead of failing. Finally it runs any BeanFactoryPostProcessors declared in the XML.
     */
    private BeanFactory loadBeanFactory(String[] resources) {
        PropertyPlaceholderConfigurer pch = new PropertyPlaceholderConfigurer();
        pch.setIgnoreUnresolvablePlaceholders(true);

        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
        reader.loadBeanDefinitions(resources);
        Map<String, BeanPostProcessor> postProcessors = factory
                .getBeansOfType(BeanPostProcessor.class, true, false);
        for (BeanPostProcessor proc : postProcessors.values()) {
            factory.addBeanPostProcessor(proc);
        }
        pch.postProcessBeanFactory(factory);

        Map<String, BeanFactoryPostProcessor> factoryPostProcessors = factory
                        .getBeansOfType(BeanFactoryPostProcessor.class, true,
                                false);
        for (BeanFactoryPostProcessor proc : factoryPostProcessors.values()) {
            proc.postProcessBeanFactory(factory);
        }
        return factory;
    }

    private void retrieveApplicationContext() {
        // Throws IllegalStateException when no root web application context is registered in the
        // servlet context.
        ctx = WebApplicationContextUtils
                .getRequiredWebApplicationContext(servletContext);
    }

    public Object getService(String id) {
        return ctx.getBean(id);
    }
}
