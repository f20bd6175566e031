/*
 * Computer handle passed to Lua objects: it queues or pulls named events, gives the attachment
 * name, and maps value arrays.
 */
package com.soldalin.ccexpand.api;

public interface IComputer {
    public void queueEvent(String event, Object[] args);

    public String getAttachmentName();

    public Object[] mapTo(Object[] values);

    public Object[] mapFrom(Object[] values);

    public Object[] pullEvent(String event) throws LuaException;
}
