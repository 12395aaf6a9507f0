package com.galnotro.example.web;

import com.galnotro.common.ArrayUtil;
import com.galnotro.common.web.AbstractController;
import com.galnotro.common.web.View;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to "/hello" and "/greet/*". No args or "show" renders the form, "save" binds and
 * validates a Greeting and redirects when it is good, anything else is 404. A per-session count
 * goes into the model.
 */
public class GreetingController extends AbstractController {
    public View handleRequest(String[] args) {
        Map<Object, Object> state = getContext().getSessionState();
        Integer count = (Integer) state.get("count");
        count = count == null ? 1 : count + 1;
        state.put("count", count);
        getModel().put("count", count);
        getModel().put("args", ArrayUtil.toString(args));

        if (args.length == 0 || "show".equals(args[0])) {
            return new View("form");
        }
        if ("save".equals(args[0])) {
            return bind(new Greeting(), "greeting") ? new View("saved") : new View("form");
        }
        return new View(HttpServletResponse.SC_NOT_FOUND);
    }
}
