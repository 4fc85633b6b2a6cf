/*
 * Hands out one shared NoOpResultHandler for script results that need no handling; it returns Unit
 * and throws if either argument is null.
 */
package com.mivario.mobile.framework.js.injections;

import androidx.annotation.Keep;

import app.login.injection.PageConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class JsInjectionKt {
    @Keep
    private static final Function2<String, PageConsumer, Unit> EmptyResultHandler = NoOpResultHandler.instance;

    public static final Function2<String, PageConsumer, Unit> getEmptyResultHandler() {
        return EmptyResultHandler;
    }
}
