/*
 * A mutable request built by chained setters, each of which returns this. Gson writes the fields
 * by name, so the field names are the JSON keys the router sees.
 */
package com.company.product.direct.dto;

import java.util.List;

/**
 * One Ext Direct remoting call, as Gson writes it for the router.
 */
public class ExtDirectApiRequest {

    private String action;
    private String method;
    private String tid;
    private String sid;
    private String client;
    /**
     * The method's arguments in order. Gson writes each element by its runtime type.
     */
    private List<Object> data;
    /**
     * Stays null until makeRpc is called. A request built without it then carries no type key,
     * since Gson leaves nulls out by default.
     */
    private String type;

    public ExtDirectApiRequest setAction(String action) {
        this.action = action;
        return this;
    }

    public ExtDirectApiRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public ExtDirectApiRequest setTid(String tid) {
        this.tid = tid;
        return this;
    }

    public ExtDirectApiRequest setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public ExtDirectApiRequest setClient(String client) {
        this.client = client;
        return this;
    }

    public ExtDirectApiRequest setData(List<Object> data) {
        this.data = data;
        return this;
    }

    public ExtDirectApiRequest makeRpc() {
        this.type = "rpc";
        return this;
    }
}
