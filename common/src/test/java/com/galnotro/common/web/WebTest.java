/*
 * Tests Dispatcher and its servlet, filter and Pack200 front ends against Spring's mock servlet
 * objects. setUp roots a servlet context in a temporary folder that holds page.jsp and a dir
 * folder, then hands the dispatcher the handlers and views maps. Tests go on editing those maps
 * afterwards and expect the dispatcher to follow the edits. Controllers are Ctl instances whose
 * behaviour is a lambda, so each test states its routing, views and side effects inline. Setting
 * unexpanded makes the context return no real paths, which drives the branches that cannot check
 * files on disk.
 */
package com.galnotro.common.web;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class WebTest {
    /**
     * Lets a lambda serve as a controller's body; it receives the controller so it can reach the
     * model, the request and the context.
     */
    interface Body {
        View run(Ctl c, String[] args) throws ServletException, IOException;
    }

    /**
     * Stores the args of its last call before running the body, so args left null after a request
     * show the dispatcher never called it.
     */
    static class Ctl extends AbstractController {
        Body body;
        String[] args;
        Ctl(Body body) { this.body = body; }
        public View handleRequest(String[] args) throws ServletException, IOException {
            this.args = args;
            return body.run(this, args);
        }
    }

    public static class Form {
        private String name;
        private int age;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    /**
     * Bound in place of Form; it still gets the "required" error, which shows the validator for
     * Form also applies to a subclass.
     */
    public static class SubForm extends Form {}

    public static class FormValidator implements Validator {
        public boolean supports(Class<?> c) { return Form.class.isAssignableFrom(c); }
        public void validate(Object o, Errors e) {
            ValidationUtils.rejectIfEmpty(e, "name", "required");
        }
    }

    @Rule
    public TemporaryFolder webRoot = new TemporaryFolder();
    private MockServletContext sc;
    /** Set to have the context give no real paths, as for an unexpanded archive. */
    private boolean unexpanded;
    private Dispatcher dispatcher;
    /**
     * The dispatcher keeps these map instances: tests add and remove entries after setUp and
     * expect later dispatches to follow.
     */
    private Map<String, Controller> handlers = new HashMap<String, Controller>();
    private Map<String, String> views = new HashMap<String, String>();

    @Before
    public void setUp() throws IOException {
        webRoot.newFile("page.jsp");
        webRoot.newFolder("dir");
        // Real-path lookups resolve against the temporary folder, so page.jsp and dir are found
        // there; while unexpanded is set, the override returns null for every path.
        sc = new MockServletContext("file:" + webRoot.getRoot().getPath()) {
            @Override
            public String getRealPath(String path) {
                return unexpanded ? null : super.getRealPath(path);
            }
        };
        dispatcher = new Dispatcher();
        dispatcher.setServletContext(sc);
        dispatcher.setHandlerMappings(handlers);
        dispatcher.setViewMappings(views);
        views.put("page", "/page.jsp");
        // ${name} and ${n} are filled in from the model when redirecting.
        views.put("redirect", "/done?name=${name}&n=${n}");
    }

    private MockHttpServletRequest request(String method, String uri) {
        // The context path /app is prepended to the URI, and mappings are matched against the part
        // that follows it.
        MockHttpServletRequest req = new MockHttpServletRequest(sc, method, uri);
        req.setContextPath("/app");
        req.setRequestURI("/app" + uri);
        return req;
    }

    private MockHttpServletResponse dispatch(String uri) throws Exception {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // dispatch returns false when no mapping matches, and this helper requires a match.
        assertTrue(dispatcher.dispatch(request("GET", uri), resp));
        return resp;
    }

    private Ctl map(String key, Body body) {
        Ctl c = new Ctl(body);
        handlers.put(key, c);
        return c;
    }

    @Test
    public void pathsAreMatchedExactFirstThenLongestPrefix() throws Exception {
        Ctl exact = map("/a", (c, a) -> null);
        Ctl prefix = map("/a/*", (c, a) -> null);
        Ctl longer = map("/a/b/*", (c, a) -> null);
        Ctl bare = map("/foo*", (c, a) -> null);

        dispatch("/a");
        // The exact mapping wins for "/a" and gets no args.
        assertArrayEquals(new String[0], exact.args);
        dispatch("/a/x/y");
        // The remainder "x/y" after "/a/" is split on slashes into two args.
        assertArrayEquals(new String[] {"x", "y"}, prefix.args);
        dispatch("/a/b/z");
        // Both prefixes match "/a/b/z"; the longer one wins and gets only "z".
        assertArrayEquals(new String[] {"z"}, longer.args);
        handlers.remove("/a");
        prefix.args = null;
        dispatch("/a");
        assertArrayEquals(new String[0], prefix.args);
        dispatch("/foo/x");
        // For "/foo*" the remainder is "/x"; splitting it on "/" leaves an empty first element,
        // which gives {"", "x"}.
        assertArrayEquals(new String[] {"", "x"}, bare.args);
        assertFalse(dispatcher.dispatch(request("GET", "/nothing"), new MockHttpServletResponse()));
    }

    @Test(timeout = 10000)
    public void viewsForwardRedirectOrSendCodes() throws Exception {
        // The start time goes into the request as a Long under the attribute name set here.
        dispatcher.setInsertStartTime(true);
        dispatcher.setJspTimeAttributeName("start");
        map("/page", (c, a) -> {
            c.getModel().put("n", 1);
            return new View("page");
        });
        MockHttpServletRequest req = request("GET", "/page");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        dispatcher.dispatch(req, resp);
        // A named view maps to a path that the request is forwarded to, and model entries become
        // request attributes.
        assertEquals("/page.jsp", resp.getForwardedUrl());
        assertEquals(1, req.getAttribute("n"));
        assertTrue(req.getAttribute("start") instanceof Long);

        map("/redirect", (c, a) -> {
            c.getModel().put("name", "${name}");
            c.getModel().put("n", 2);
            return new View("redirect");
        });
        // The model value for name is itself "${name}" and comes out unchanged, so values are
        // substituted once and inserted without escaping; n becomes 2.
        assertEquals("/done?name=${name}&n=2", dispatch("/redirect").getRedirectedUrl());

        // With no real paths, the same views still forward and redirect.
        unexpanded = true;
        resp = new MockHttpServletResponse();
        dispatcher.dispatch(request("GET", "/page"), resp);
        assertEquals("/page.jsp", resp.getForwardedUrl());
        assertEquals("/done?name=${name}&n=2", dispatch("/redirect").getRedirectedUrl());

        map("/code", (c, a) -> new View(404));
        // A View built from a code sends that code as the response status.
        assertEquals(404, dispatch("/code").getStatus());

        map("/unmapped", (c, a) -> new View("nope"));
        // A view name missing from viewMappings fails, and so does a View that has a null name and
        // no code.
        assertThrows(ServletException.class, () -> dispatch("/unmapped"));
        map("/empty", (c, a) -> new View(null));
        assertThrows(ServletException.class, () -> dispatch("/empty"));
    }

    @Test
    public void bindValidatesAndFillsTheModel() throws Exception {
        final Form[] bound = new Form[1];
        final boolean[] ok = new boolean[1];
        Ctl ctl = map("/bind", (c, a) -> {
            bound[0] = new SubForm();
            ok[0] = c.bind(bound[0], "form");
            return null;
        });
        MockHttpServletRequest req = request("POST", "/bind");
        // An empty name fails the validator, "x" cannot convert to an int, and tag carries two
        // values.
        req.addParameter("name", "");
        req.addParameter("age", "x");
        req.addParameter("tag", "a", "b");
        // A parameter named errors is also sent; getErrors below must still report the binding
        // codes.
        req.addParameter("errors", "x");
        dispatcher.dispatch(req, new MockHttpServletResponse());

        assertFalse(ok[0]);
        Map<String, Object> model = ctl.getModel();
        // Parameters are copied into the model as sent: a single value as a String, several values
        // as a String[].
        assertEquals("", model.get("name"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) model.get("tag"));
        // The bound object is put in the model under the name passed to bind.
        assertSame(bound[0], model.get("form"));
        assertTrue(ctl.getErrors().contains("required"));
        // "typeMismatch" comes from age failing to convert, and "required" comes from
        // FormValidator.
        assertTrue(ctl.getErrors().contains("typeMismatch"));

        req = request("POST", "/bind");
        req.addParameter("name", "Ann");
        req.addParameter("age", "7");
        dispatcher.dispatch(req, new MockHttpServletResponse());
        assertTrue(ok[0]);
        assertEquals("Ann", bound[0].getName());
        assertEquals(7, bound[0].getAge());
        // Errors left from the previous request on the same controller are gone.
        assertTrue(ctl.getErrors().isEmpty());
    }

    @Test
    public void forwardSharesRequestAndModel() throws Exception {
        final Ctl target = new Ctl((c, a) -> {
            c.getModel().put("from", c.getRequest().getRequestURI() + " " + a[0]);
            return new View("page");
        });
        // forward runs the target on the same request with the args given here, and the target's
        // View is the one used.
        map("/fwd", (c, a) -> c.forward(target, new String[] {"x"}));
        MockHttpServletRequest req = request("GET", "/fwd");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        dispatcher.dispatch(req, resp);
        assertEquals("/app/fwd x", req.getAttribute("from"));
        assertEquals("/page.jsp", resp.getForwardedUrl());
        // Once the request is over, the target no longer holds it.
        assertNull(target.getRequest());
    }

    @Test
    public void sessionContextHoldsCallerStateDuringTheRequest() throws Exception {
        final SessionContext ctx = new SessionContext();
        final Object[] seen = new Object[2];
        Ctl ctl = map("/count", (c, a) -> {
            Map<Object, Object> state = c.getContext().getSessionState();
            // Keeps a counter in session state: 1 after the first request, 2 after the second.
            state.put("n", state.containsKey("n") ? (Integer) state.get("n") + 1 : 1);
            seen[0] = c.getContext().getCallerPrincipal();
            seen[1] = c.getContext().getRemoteAddress();
            return null;
        });
        // Both requests share one SessionContext; the state persists in the session, not in this
        // object.
        ctl.setContext(ctx);
        MockHttpSession session = new MockHttpSession(sc);
        for (int i = 0; i < 2; i++) {
            MockHttpServletRequest req = request("GET", "/count");
            req.setSession(session);
            req.setUserPrincipal(() -> "ann");
            req.setRemoteAddr("10.1.2.3");
            dispatcher.dispatch(req, new MockHttpServletResponse());
        }
        Map<?, ?> state = (Map<?, ?>) session.getAttribute(SessionContext.SESSION_KEY);
        // The state map is stored in the session under SESSION_KEY, which is how it carries over
        // between requests.
        assertEquals(2, state.get("n"));
        assertEquals("ann", ((java.security.Principal) seen[0]).getName());
        assertEquals("10.1.2.3", seen[1]);
        // After each request the context drops its state, principal and address.
        assertNull(ctx.getSessionState());
        assertNull(ctx.getCallerPrincipal());
        assertNull(ctx.getRemoteAddress());
    }

    @Test
    public void authorizationAndExceptionHandlers() throws Exception {
        Ctl ctl = map("/x", (c, a) -> {
            throw new IllegalStateException("boom");
        });
        // A handler that returns false stops the controller from running, yet dispatch still
        // reports a match.
        dispatcher.setAuthorizationHandler(c -> false);
        dispatch("/x");
        assertNull(ctl.args);

        dispatcher.setAuthorizationHandler(c -> true);
        final Exception[] handled = new Exception[1];
        // Returning true marks the exception as handled, so dispatch completes without throwing.
        dispatcher.setExceptionHandler((e, c) -> {
            handled[0] = e;
            return true;
        });
        dispatch("/x");
        assertTrue(handled[0] instanceof IllegalStateException);

        dispatcher.setExceptionHandler((e, c) -> false);
        // Returning false lets the controller's exception propagate as it is, not wrapped.
        assertThrows(IllegalStateException.class, () -> dispatch("/x"));
    }

    /**
     * Publishes the dispatcher as bean "mvc" in the root web application context, where the filter
     * and the servlet look it up through the mvcDispatcherName init parameter.
     */
    private void registerDispatcher() {
        StaticWebApplicationContext wac = new StaticWebApplicationContext();
        wac.getBeanFactory().registerSingleton("mvc", dispatcher);
        wac.refresh();
        sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
    }

    @Test
    public void filterPassesFilesAndUnmatchedPaths() throws Exception {
        registerDispatcher();
        Ctl ctl = map("/*", (c, a) -> new View(204));
        MockFilterConfig cfg = new MockFilterConfig(sc);
        cfg.addInitParameter("mvcDispatcherName", "mvc");
        DispatcherFilter filter = new DispatcherFilter();
        filter.init(cfg);

        MockFilterChain chain = new MockFilterChain();
        // page.jsp exists under the web root, so the filter passes it down the chain and the
        // catch-all controller is not called.
        filter.doFilter(request("GET", "/page.jsp"), new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
        assertNull(ctl.args);

        // A directory and a path with no file behind it both go to the dispatcher: the chain is
        // never called and the controller's 204 is sent.
        for (String uri : new String[] {"/dir", "/some/path"}) {
            chain = new MockFilterChain();
            MockHttpServletResponse resp = new MockHttpServletResponse();
            filter.doFilter(request("GET", uri), resp, chain);
            assertNull(chain.getRequest());
            assertEquals(204, resp.getStatus());
        }

        handlers.clear();
        chain = new MockFilterChain();
        // With no mapping at all, the request continues down the chain.
        filter.doFilter(request("GET", "/other"), new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());

        // With no real paths, the filter cannot see page.jsp as a file, so the catch-all mapping,
        // added again after the clear, handles it.
        unexpanded = true;
        map("/*", (c, a) -> new View(204));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        filter.doFilter(request("GET", "/page.jsp"), resp, new MockFilterChain());
        assertEquals(204, resp.getStatus());
    }

    @Test
    public void servletDispatchesGetAndPost() throws Exception {
        registerDispatcher();
        // The status tells which method arrived, which shows that both GET and POST reach the
        // controller.
        map("/s/*", (c, a) -> new View(c.getRequest().getMethod().equals("GET") ? 201 : 202));
        MockServletConfig cfg = new MockServletConfig(sc);
        cfg.addInitParameter("mvcDispatcherName", "mvc");
        DispatcherServlet servlet = new DispatcherServlet();
        servlet.init(cfg);
        for (String method : new String[] {"GET", "POST"}) {
            MockHttpServletResponse resp = new MockHttpServletResponse();
            servlet.service(request(method, "/s/1"), resp);
            assertEquals(method.equals("GET") ? 201 : 202, resp.getStatus());
        }
    }

    @Test
    public void packedJarIsServedInPlaceOfTheJar() throws Exception {
        webRoot.newFolder("lib");
        webRoot.newFile("lib/app.jar");
        // Both the jar and its .pack.gz sibling exist, and the Accept-Encoding header below offers
        // pack200-gzip.
        webRoot.newFile("lib/app.jar.pack.gz");
        Pack200Filter filter = new Pack200Filter();
        filter.init(new MockFilterConfig(sc));

        MockHttpServletRequest req = request("GET", "/lib/app.jar");
        req.setServletPath("/lib/app.jar");
        req.setContentType("application/x-java-archive");
        req.addHeader("Accept-Encoding", "gzip, pack200-gzip");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(req, resp, chain);
        // The chain receives a wrapped request that points at the packed file, with the servlet
        // path rewritten and no path info, and the response declares the pack200-gzip encoding.
        HttpServletRequest seen = (HttpServletRequest) chain.getRequest();
        assertEquals("/app/lib/app.jar.pack.gz", seen.getRequestURI());
        assertEquals("/lib/app.jar.pack.gz", seen.getServletPath());
        assertNull(seen.getPathInfo());
        assertEquals("pack200-gzip", resp.getHeader("Content-Encoding"));

        req.setServletPath("/lib");
        req.setPathInfo("/app.jar");
        // When the jar's name sits in the path info, the rewritten servlet path plus path info
        // still name the packed file.
        seen = filterOnce(filter, req);
        assertEquals("/lib/app.jar.pack.gz", seen.getServletPath() + seen.getPathInfo());

        unexpanded = true;
        // With no real paths the packed file cannot be checked, so the original request goes
        // through untouched.
        assertSame(req, filterOnce(filter, req));

        unexpanded = false;
        req.removeHeader("Accept-Encoding");
        // A client that does not offer pack200-gzip also gets the original request.
        assertSame(req, filterOnce(filter, req));
    }

    private HttpServletRequest filterOnce(Pack200Filter filter, MockHttpServletRequest req)
            throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(req, new MockHttpServletResponse(), chain);
        return (HttpServletRequest) chain.getRequest();
    }
}
