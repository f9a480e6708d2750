/*
 * Pairs an event name with one argument. The two-argument constructor takes only a String, but
 * setArg accepts any Object, so callers of getArg must check or cast the type.
 */
package com.valvomex.app.models;

public class SocketEvent {
    private String name;
    private Object arg;

    public SocketEvent(
            String name,
            String arg) {
        this.name = name;
        this.arg = arg;
    }

    /**
     * Leaves name and arg null until the setters run.
     */
    public SocketEvent() { }

    public String getName() {
        return name;
    }

    public Object getArg() {
        return arg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArg(Object arg) {
        this.arg = arg;
    }
}
