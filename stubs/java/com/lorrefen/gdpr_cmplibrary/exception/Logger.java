/*
 * Stand-in for part of the consent management library com.lorrefen.gdpr_cmplibrary, which no
 * registry serves: the logger interface its error reporters implement.
 */
package com.lorrefen.gdpr_cmplibrary.exception;

/**
 * Receives the library's errors and log lines.
 */
public interface Logger {

    void error(ConsentLibExceptionK e);

    void i(String tag, String msg);

    void d(String tag, String msg);

    void v(String tag, String msg);
}
