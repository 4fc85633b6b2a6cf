package app.login.injection;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Result forwarder that sets injected to true and passes the result on to the injection's handler.
 */
public final class ResultForwarder implements Function2<String, PageConsumer, Unit> {

    public final DefaultScriptInjection injection;

    public ResultForwarder(DefaultScriptInjection injection) {
        this.injection = injection;
    }

    @Override
    public Unit invoke(String s, PageConsumer pageConsumer) {
        injection.injected = true;
        injection.resultHandler.invoke(s, pageConsumer);
        return Unit.INSTANCE;
    }
}
