/*
 * Stand-in for ARCore's CameraNotAvailableException (ARCore is not served here). Called members
 * only.
 */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException() {}
}
