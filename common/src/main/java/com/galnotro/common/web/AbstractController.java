/*
 * Base for request controllers. The request, response and model are kept per thread, so one
 * controller instance can serve concurrent requests. bind copies request parameters onto a bean
 * and runs a validator found by naming convention. It then copies the raw parameters and the error
 * codes into the model, so a view can redisplay the input. forward lends this thread's state to
 * another controller for one call and clears it afterwards.
 */
package com.galnotro.common.web;

import com.galnotro.common.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.bind.ServletRequestDataBinder;

public abstract class AbstractController implements Controller
{
    /**
     * Each value stays bound to its thread until it is overwritten or set to null.
     */
    private ThreadLocal<HttpServletRequest> request =
            new ThreadLocal<HttpServletRequest>();
    private ThreadLocal<HttpServletResponse> response =
            new ThreadLocal<HttpServletResponse>();

    private ThreadLocal<Map<String, Object>> models =
            new ThreadLocal<Map<String, Object>>();
    /**
     * Not thread-local: all threads using this controller share one SessionContext.
     */
    private SessionContext context;

    protected Logger log = LogUtil.getLogger(this);

    private static final String VALIDATOR_SUFFIX = "Validator";

    public static final String DEFAULT_INPUT_ERRORS_KEY = "errors";
    /**
     * Changing the key after a model exists makes getErrors look up a key that model lacks, and it
     * then returns null.
     */
    private String inputErrorsKey = DEFAULT_INPUT_ERRORS_KEY;

    public void setInputErrorsKey(String key) {
        inputErrorsKey = key;
    }

    public String getInputErrorsKey() {
        return inputErrorsKey;
    }

    /**
     * For com.x.User this tries com.x.UserValidator, then the superclass name plus "Validator", up
     * to java.lang.ObjectValidator. The validator needs an accessible no-argument constructor;
     * null is returned when none is found.
     */
    protected Validator findValidatorFor(Object bean) {
        Class target = bean.getClass();
        Validator validator = null;
        Class clz = null;
        boolean noSuperClass = false;
        do {
            String clsName = target.getName();
            String validatorName = clsName + VALIDATOR_SUFFIX;

            try {
                clz = Class.forName(validatorName);
                validator = (Validator) clz.newInstance();
            } catch (ClassNotFoundException e) {
                // do nothing, keep going up the class hierarchy
            } catch (IllegalAccessException e) {
                log.log(Level.WARNING, "Unable to create validator", e);
            } catch (InstantiationException e) {
                log.log(Level.WARNING, "Unable to create validator", e);
            }
            // clz stays set once forName succeeds, even if instantiation then failed. The search
            // therefore stops at the first class found and returns null rather than trying
            // superclasses.
            if (clz == null) {
                target = target.getSuperclass();
            }
            // getSuperclass returns null above Object, which ends the search.
            if (target == null) {
                noSuperClass = true;
            }
        } while (clz == null && !noSuperClass);
        return validator;
    }

    /**
     * Type-conversion errors from binding and validator errors share one BindingResult. The method
     * returns true only if neither produced an error.
     */
    private boolean bind(Object bean, List<ObjectError> errors) {
        ServletRequestDataBinder binder = new ServletRequestDataBinder(bean);
        binder.bind(getRequest());

        Validator validator = findValidatorFor(bean);
        BindingResult result = binder.getBindingResult();
        if (validator != null) {
            ValidationUtils.invokeValidator(validator, bean, result);
        } else {
            log.fine("No validator found for: " + bean.getClass().getName());
        }
        errors.addAll(result.getAllErrors());
        return !result.hasErrors();
    }

    public void bindWithoutValidation(Object bean) {
        ServletRequestDataBinder binder = new ServletRequestDataBinder(bean);
        binder.bind(getRequest());
    }

    public boolean bind(Object bean) {
        List<ObjectError> errors = new ArrayList<ObjectError>();
        boolean valid = bind(bean, errors);
        // The model is filled whether or not binding succeeded, so a form can be redisplayed with
        // the submitted values.
        copyInputToModel(getRequest(), errors);
        return valid;
    }

    public boolean bind(Object bean, String key) {
        boolean rv = bind(bean);
        // The bean is stored after the parameters were copied, so it replaces any parameter with
        // the same name.
        getModel().put(key, bean);
        return rv;
    }

    private void copyInputToModel(HttpServletRequest req, List<ObjectError> errors) {
        log.finest("Error count: " + errors.size());

        Map<String, String[]> paramMap = req.getParameterMap();

        copyParameterMap(paramMap);

        // Only the error code is recorded, not the field name. Non-field errors are logged and
        // dropped.
        for (ObjectError o : errors) {
            if (o instanceof FieldError) {
                FieldError err = (FieldError)o;
                String field = err.getField();
                getErrors().add(err.getCode());
                log.finest("Field Error: " + field + "=" + err.getCode());
            } else {
                log.severe("Unexpected object error received: " + o);
            }
        }
    }

    private void copyParameterMap(Map<String, String[]> params) {
        for (String key : params.keySet()) {
            String[] vals = params.get(key);
            // The error list keeps its key, whatever parameters the request carries.
            if (vals != null && !key.equals(getInputErrorsKey())) {
                // ?a=1&b=2&b=3 stores a as "1" and b as {"2","3"}.
                if (vals.length == 1) {
                    getModel().put(key, vals[0]);
                } else {
                    getModel().put(key, vals);
                }
            }
        }
    }

    public void setRequest(HttpServletRequest req) {
        request.set(req);
    }

    public void setResponse(HttpServletResponse resp) {
        response.set(resp);
    }

    public HttpServletRequest getRequest() {
        return request.get();
    }

    public HttpServletResponse getResponse() {
        return response.get();
    }

    /**
     * Creates this thread's model lazily, with an empty error list under the current errors key,
     * which getErrors relies on.
     */
    public Map<String, Object> getModel() {
        Map<String, Object> model = models.get();
        if (model == null) {
            model = new HashMap<String, Object>();
            List<String> errors = new ArrayList<String>();
            model.put(getInputErrorsKey(), errors);
            setModel(model);
        }
        return model;
    }

    public void setModel(Map<String, Object> model) {
        models.set(model);
    }

    @SuppressWarnings("unchecked")
    public List<String> getErrors() {
        return (List<String>) getModel().get(getInputErrorsKey()); 
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    protected static boolean empty(String value) {
        return value == null || value.trim().equals("");
    }

    public SessionContext getContext() {
        return context;
    }

    public void setContext(SessionContext context) {
        this.context = context;
    }

    /**
     * The target gets this thread's request and response and the same model map, so its additions
     * are visible here. The finally block clears its state even when handleRequest throws.
     */
    protected View forward(Controller controller, String[] args) throws IOException, ServletException {
        try {
            controller.setRequest(getRequest());
            controller.setResponse(getResponse());
            controller.setModel(getModel());
            return controller.handleRequest(args);
        } finally {
            controller.setRequest(null);
            controller.setResponse(null);
            controller.setModel(null);
        }
    }
}
