package com.galnotro.example.web;

/**
 * The form bean that GreetingController binds; GreetingValidator checks it.
 */
public class Greeting {
    private String name;
    private String message;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
