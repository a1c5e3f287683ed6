package com.prirovan.connector.sdk.remoting;

/**
 * Status of a C1 call that got an answer. Every 2xx code is OK; the other constants name the codes
 * a call may accept besides those (e.g. 404 when terminating a session that is already gone).
 */
public enum ApiResponseStatus {
    OK(200),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    SERVER_ERROR(500),
    /**
     * Its -1 code never matches a real HTTP status.
     */
    UNKNOWN(-1);

    private final int code;

    ApiResponseStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * 2xx gives OK, a listed code its constant, any other 5xx SERVER_ERROR, everything else
     * UNKNOWN.
     */
    public static ApiResponseStatus fromHttpCode(int httpCode) {
        // Checked first, so 201 or 204 give OK though only 200 is listed.
        if (httpCode >= 200 && httpCode < 300) {
            return OK;
        }
        for (ApiResponseStatus status : values()) {
            if (status.code == httpCode) {
                return status;
            }
        }
        // E.g. 503 gives SERVER_ERROR, 302 or 418 gives UNKNOWN.
        return httpCode >= 500 && httpCode < 600 ? SERVER_ERROR : UNKNOWN;
    }
}
