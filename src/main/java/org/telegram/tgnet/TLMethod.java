package org.telegram.tgnet;

/** A request whose answer is of type R. */
public abstract class TLMethod<R extends TLObject> extends TLObject {
}
