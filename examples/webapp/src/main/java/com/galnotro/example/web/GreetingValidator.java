/*
 * Requires a Greeting's name to be present and not just whitespace, reporting "name.required" on
 * the name field; Greeting and its subclasses are accepted.
 */
package com.galnotro.example.web;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Found by AbstractController.bind through its name: Greeting plus "Validator".
 */
public class GreetingValidator implements Validator {
    public boolean supports(Class<?> cls) {
        return Greeting.class.isAssignableFrom(cls);
    }

    public void validate(Object target, Errors errors) {
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", "name.required");
    }
}
