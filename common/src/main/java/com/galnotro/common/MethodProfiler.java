/*
 * Intercepts method calls (AOP Alliance) and times each one. It logs the simple class name, the
 * method name, the arguments and the elapsed milliseconds at FINEST, then returns the call's
 * result unchanged.
 */
package com.galnotro.common;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class MethodProfiler implements MethodInterceptor
{
    private Logger log = LogUtil.getLogger(this);

    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method m = invocation.getMethod();
        Object[] args = invocation.getArguments();

        String clsName = m.getDeclaringClass().getName();
        // Strips the package, so "com.x.Foo" becomes "Foo"; a name without dots is kept whole.
        int clsIdx = clsName.lastIndexOf(".");
        if (clsIdx != -1) {
            clsName = clsName.substring(clsIdx + 1);
        }

        String methodName = m.getName();

        // Arguments are rendered before the call proceeds, so the log shows their state on entry.
        String argString = ArrayUtil.toString(args, ", ");
        long start = System.currentTimeMillis();
        // If proceed throws, nothing is logged and the exception propagates.
        Object rv = invocation.proceed();
        long elapsed = System.currentTimeMillis() - start;
        log.log(Level.FINEST, String.format("%s::%s(%s) executed in %dms",
                clsName, methodName, argString, elapsed));
        return rv;
    }
}
