/*
 * Measures the wall-clock milliseconds between successive calls; each reading resets the start
 * point to now.
 */
package com.galnotro.common;

import java.text.MessageFormat;

public class CodeTimer
{
    private long lastInvoked = System.currentTimeMillis();

    public long getDelta() {
        long now = System.currentTimeMillis();
        long delta = now - lastInvoked;
        lastInvoked = now;
        return delta;
    }

    public String getTime(String fmt) {
        // The delta fills placeholder {0} of the MessageFormat pattern, for example "took {0} ms".
        return MessageFormat.format(fmt, getDelta());
    }
}
