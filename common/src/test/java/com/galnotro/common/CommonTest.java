/*
 * Tests the common helpers: array joining, an elapsed-time timer, enum lookup by value or ordinal,
 * logger resource bundles, a Spring AOP advice that logs call timings, and service locators built
 * from bean files or from a servlet context's root web application context. Each test builds its
 * own fixtures. The profiler test hangs a capturing handler on the profiler's logger and removes
 * it in finally, because loggers are global and the handler would otherwise outlive the test.
 */
package com.galnotro.common;

import static org.junit.Assert.*;

import com.galnotro.common.web.Dispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class CommonTest {
    enum Plain { A, B }

    /**
     * Implements HasValue, so invertEnum matches a String against value(); Plain does not, and an
     * int given for it is taken as an ordinal (1 gives B).
     */
    enum Coded implements HasValue<String> {
        X("x"), Y("y");
        private final String value;
        Coded(String value) { this.value = value; }
        public String value() { return value; }
    }

    @Test
    public void arrayToString() {
        // The one-argument form wraps the result in brackets and prints null elements as "null";
        // the forms with a separator add no brackets, and a null array gives an empty string.
        assertEquals("[a,null,c]", ArrayUtil.toString(new Object[] {"a", null, "c"}));
        assertEquals("", ArrayUtil.toString((Object[]) null, ","));
        assertEquals("1; 2", ArrayUtil.toString(Arrays.asList(1, 2), "; "));
    }

    @Test
    public void codeTimer() throws Exception {
        CodeTimer t = new CodeTimer();
        Thread.sleep(30);
        assertTrue(t.getDelta() >= 30);
        // The second reading is expected to be under 30 ms right after the first, so each getDelta
        // call is expected to measure from the previous call rather than from construction.
        assertTrue(t.getDelta() < 30);
        // getTime fills the {0} placeholder with the elapsed milliseconds.
        assertTrue(t.getTime("took {0} ms").matches("took \\d+ ms"));
    }

    @Test
    public void invertEnum() {
        assertEquals(Coded.Y, EnumUtil.invertEnum("y", Coded.class));
        // Plain has no value(), so 1 is read as an ordinal and gives B.
        assertEquals(Plain.B, EnumUtil.invertEnum(1, Plain.class));
        assertEquals(Plain.A, EnumUtil.invertEnumOrdinal(0, Plain.class));
        // Both lookups throw IllegalArgumentException instead of returning null: "z" matches no
        // value, and ordinal 2 is past Plain's last constant.
        assertThrows(IllegalArgumentException.class, () -> EnumUtil.invertEnum("z", Coded.class));
        assertThrows(IllegalArgumentException.class, () -> EnumUtil.invertEnumOrdinal(2, Plain.class));
    }

    /**
     * Two separate classes, so each one's logger is first fetched on its own side of the
     * setResourceBundle calls.
     */
    static class Before {}
    static class After {}

    @Test
    public void loggerBundle() {
        assertNull(LogUtil.getLogger(CommonTest.class).getResourceBundleName());
        LogUtil.setResourceBundle("com.galnotro.common.TestMessages");
        assertEquals("com.galnotro.common.TestMessages",
                LogUtil.getLogger(new Before()).getResourceBundleName());
        // A bundle that cannot be loaded throws; the next assertion expects After's logger,
        // fetched afterwards, to carry no bundle name.
        assertThrows(MissingResourceException.class, () -> LogUtil.setResourceBundle("no.such.Bundle"));
        assertNull(LogUtil.getLogger(After.class).getResourceBundleName());
    }

    @Test
    public void methodProfiler() throws Exception {
        final List<String> logged = new ArrayList<String>();
        Logger log = Logger.getLogger(MethodProfiler.class.getName());
        log.setLevel(Level.FINEST);
        // Keeps every message in order, so the test can check both the format and how many lines
        // the profiler wrote.
        Handler h = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        log.addHandler(h);
        try {
            ProxyFactory pf = new ProxyFactory(new StringBuilder("ab"));
            pf.addAdvice(new MethodProfiler());
            CharSequence proxy = (CharSequence) pf.getProxy();
            assertEquals("b", proxy.subSequence(1, 2).toString());
            // Expected format: the interface's simple name, "::", the method name, the arguments
            // in parentheses, then the elapsed milliseconds.
            assertTrue(logged.get(0), logged.get(0).matches("CharSequence::subSequence\\(1, 2\\) executed in \\d+ms"));

            pf = new ProxyFactory((Callable<Object>) () -> {
                throw new IllegalStateException("boom");
            });
            pf.addAdvice(new MethodProfiler());
            Callable<?> failing = (Callable<?>) pf.getProxy();
            // The exception reaches the caller unchanged, and the count staying at 1 shows that a
            // failed call writes no timing line.
            assertThrows(IllegalStateException.class, failing::call);
            assertEquals(1, logged.size());
        } finally {
            log.removeHandler(h);
        }
    }

    @Test
    public void locatorFromBeanFiles() {
        // Set before the beans are loaded; the greeting bean is expected to come out as "hello
        // world" with this property in place.
        System.setProperty("test.who", "world");
        assertEquals("hello world",
                ServiceLocatorFactory.getLocator("com/galnotro/common/beans.xml").getService("greeting"));
        // The same file can also be given as a String[] of classpath: locations; an argument that
        // is neither, such as 42, is rejected.
        ServiceLocator locator = ServiceLocatorFactory.getLocator(
                new String[] {"classpath:com/galnotro/common/beans.xml"});
        assertEquals("hello world", locator.getService("greeting"));
        assertEquals("start", ((Dispatcher) locator.getService("dispatcher")).getJspTimeAttributeName());
        assertThrows(IllegalArgumentException.class, () -> ServiceLocatorFactory.getLocator(42));
    }

    @Test
    public void locatorFromServletContext() {
        // Until a servlet context has been supplied, the no-argument form has nothing to work from
        // and throws.
        assertThrows(IllegalStateException.class, () -> ServiceLocatorFactory.getLocator());
        StaticWebApplicationContext wac = new StaticWebApplicationContext();
        wac.getBeanFactory().registerSingleton("service", "the service");
        wac.refresh();
        MockServletContext sc = new MockServletContext();
        sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);

        assertEquals("the service", ServiceLocatorFactory.getLocator(sc).getService("service"));
        // The no-argument form now succeeds, so getLocator(sc) is expected to remember the context
        // for later calls.
        assertEquals("the service", ServiceLocatorFactory.getLocator().getService("service"));
        // A context with no root web application context attribute fails.
        assertThrows(IllegalStateException.class,
                () -> ServiceLocatorFactory.getLocator(new MockServletContext()));
    }
}
