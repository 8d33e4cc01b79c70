package com.bridania.master;

import java.security.Permission;

import org.junit.runner.notification.RunListener;

/**
 * The test host's guard, run by Surefire as a listener. MyApplication makes AppCrashHandler the
 * JVM-wide default handler, and it and AppCrashActivity end the process with System.exit. The
 * guard refuses those two exits, so that a crash in a test, or on a background thread of an
 * earlier one, does not end the run; every other exit goes through.
 */
public class ExitGuard extends RunListener {

    public ExitGuard() {
        // Every listener instance runs this constructor; the check keeps one Refusal installed
        // rather than stacking them.
        if (!(System.getSecurityManager() instanceof Refusal)) {
            System.setSecurityManager(new Refusal());
        }
    }

    private static final class Refusal extends SecurityManager {

        /**
         * All other permission checks pass, so installing this manager changes nothing but exits.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // An exit is refused when any frame belongs to a class whose name starts with
            // com.bridania.master.AppCrash, nested classes included.
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                if (frame.getClassName().startsWith("com.bridania.master.AppCrash")) {
                    throw new SecurityException("exit " + status + " refused");
                }
            }
        }
    }
}
