/*
 * Stand-in for part of the consent management library com.lorrefen.gdpr_cmplibrary, which no
 * registry serves: turns an error into the message body an error reporter sends.
 */
package com.lorrefen.gdpr_cmplibrary.exception;

/**
 * Builds the report body for an error.
 */
public interface ErrorMessageManager {

    /**
     * @return the body to send, e.g. a JSON object describing the error
     */
    String build(ConsentLibExceptionK e);
}
