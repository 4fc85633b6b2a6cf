package com.mivario.mobile.framework.js.injections;

import androidx.annotation.Keep;

import app.login.injection.PageConsumer;

import i.m_2;
import i.r.b.p;

public final class JsInjectionKt {
    /**
     * A single shared handler that ignores both the script result and the page consumer.
     */
    @Keep
    private static final p<String, PageConsumer, m_2> EmptyResultHandler = NoOpResultHandler.instance;

    /**
     * Always returns the same instance, never a new one.
     */
    public static final p<String, PageConsumer, m_2> getEmptyResultHandler() {
        return EmptyResultHandler;
    }
}
