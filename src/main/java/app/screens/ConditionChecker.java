/*
 * Lets a login-checking task ask the activity that started it how to report a failure, and whether
 * that activity is still in front before it acts.
 */
package app.screens;

/**
 * Implemented by the activities that start a ValidateMailTask. opensLoginOnFailure() tells the task
 * how to report a failed login: true restarts at LoginActivity with the error as an extra (the
 * splash screen), false shows a popup in place (the login screen). isInFront() tells whether the
 * activity is in front; the task only logs in and only shows a popup while it is.
 */
public interface ConditionChecker {
    boolean opensLoginOnFailure();
    boolean isInFront();
}
