// Stand-in for the Android networking library's request priority (the replacement runs all downloads alike).
package com.androidnetworking.common;

public enum Priority {
    /**
     * The library also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}
