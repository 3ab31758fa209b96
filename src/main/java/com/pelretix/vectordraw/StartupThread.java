/*
 * A Thread subclass whose two constructors pass a task or a name straight to Thread.
 */
package com.pelretix.vectordraw;

public class StartupThread extends Thread {
    public StartupThread(Runnable target) {
        super(target);
    }
    public StartupThread(String name) {
        super(name);
    }
}
