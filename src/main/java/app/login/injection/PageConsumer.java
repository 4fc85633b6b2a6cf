/*
 * Abstraction over a page that can evaluate an injection's script and report the outcome back.
 */
package app.login.injection;

/**
 * Something that can run an injection against its page: it evaluates the script and passes the
 * result, with itself, to the injection's result handler.
 */
public interface PageConsumer {
    void inject(JsInjection injection);
}
