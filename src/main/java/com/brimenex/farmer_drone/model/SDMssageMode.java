package com.brimenex.farmer_drone.model;

/**
 * The message the Recording screens post on EventBus.
 */
public class SDMssageMode {

    public int code;

    public SDMssageMode(int code) {
        this.code = code;
    }
}
