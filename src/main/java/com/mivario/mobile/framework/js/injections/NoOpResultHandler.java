package com.mivario.mobile.framework.js.injections;

import app.login.injection.PageConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Result handler that discards its arguments and returns Unit.INSTANCE. Use it where a script result needs
 * no handling.
 */
public final class NoOpResultHandler extends Lambda implements Function2 {
    /**
     * Created once during class initialisation and shared by every caller through
     * getEmptyResultHandler.
     */
    public static final NoOpResultHandler instance;
    static {
        NoOpResultHandler noOpResultHandler = new NoOpResultHandler();
        instance = noOpResultHandler;
    }

    public NoOpResultHandler() {
        super(2);
    }

    @Override
    public Object invoke(Object value, Object consumer) {
        Intrinsics.checkNotNullParameter((String) value, "<anonymous parameter 0>");
        Intrinsics.checkNotNullParameter((PageConsumer) consumer, "<anonymous parameter 1>");
        return Unit.INSTANCE;
    }
}
