package com.galnotro.common.web;

/**
 * What a Controller returns: a view name looked up in the Dispatcher's viewMappings, or, when the
 * name is null, an HTTP status code sent as an error. -1 means no code was set.
 */
public class View {
    private String view;
    private int code = -1;

    public View(String view) {
        this.view = view;
    }

    public View(int code) {
        this.code = code;
    }

    public String getView() {
        return view;
    }

    public int getCode() {
        return code;
    }
}
