// Stand-in for the Android networking library's error: its detail says what went wrong.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String detail) {
        super(detail);
    }

    public String getErrorDetail() {
        return getMessage();
    }
}
