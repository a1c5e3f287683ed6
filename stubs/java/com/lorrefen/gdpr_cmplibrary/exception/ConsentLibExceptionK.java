/*
 * Stand-in for part of the consent management library com.lorrefen.gdpr_cmplibrary, which no
 * registry serves: the library's error type, as handed to the error callback and the loggers.
 */
package com.lorrefen.gdpr_cmplibrary.exception;

/**
 * An error of the consent library, with a short description of what failed.
 */
public class ConsentLibExceptionK extends RuntimeException {

    private final String description;

    public ConsentLibExceptionK(String description, Throwable cause) {
        super(description, cause);
        this.description = description;
    }

    public ConsentLibExceptionK(String description) {
        this(description, null);
    }

    public String getDescription() {
        return description;
    }
}
