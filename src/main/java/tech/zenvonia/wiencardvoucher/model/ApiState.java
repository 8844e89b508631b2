package tech.zenvonia.wiencardvoucher.model;

/**
 * Result code and message of a backend call, read from the "state" object of its JSON answer.
 */
public class ApiState {

    private int code;
    private String message;

    public ApiState(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
