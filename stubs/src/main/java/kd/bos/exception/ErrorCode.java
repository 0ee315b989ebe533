package kd.bos.exception;

import java.io.Serializable;

/**
 * Stand-in for the host's error code: a code and its message.
 */
public class ErrorCode implements Serializable {
    private String code;
    private String message;

    public ErrorCode() {
    }

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
