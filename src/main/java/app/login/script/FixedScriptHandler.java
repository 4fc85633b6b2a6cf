/*
 * Runs a fixed script on every trigger and URL, and each time the script returns anything other
 * than "null" it injects the form listener into the page.
 */
package app.login.script;

import app.browser.links.LinkUtilsKt;

import app.login.injection.JsInjection;
import app.login.injection.ListenerSetupInjection;
import app.login.injection.PageConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class FixedScriptHandler implements JsInjection {
    public final String script;
    public final ListenerSetupInjection formListener;

 public FixedScriptHandler(@NotNull String script, @NotNull ListenerSetupInjection formListener) {
      this.script = script;
      this.formListener = formListener;
   }

    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
      return true;
   }

    @Override
    @NotNull
    public Function2<String, PageConsumer, Unit> getResultHandler() {
      return (Function2)(new Function2() {
       public final void invoke(@NotNull String result, @NotNull PageConsumer runner) {
          // The result is only a signal: it is not passed to formListener, and with no once-guard
          // a listener is injected for every non-"null" result.
          String unquoted = LinkUtilsKt.removeJsResultQuotes(result);
          if (!"null".equals(unquoted)) {
             Objects.requireNonNull(FixedScriptHandler.this.formListener);
             runner.inject((JsInjection)FixedScriptHandler.this.formListener);
          }

       }

       // Bridge for the erased Function2 signature: casts both arguments, delegates to the typed
       // invoke and returns Unit.INSTANCE.
       public Object invoke(Object first, Object second) {
          this.invoke((String)first, (PageConsumer)second);
          return Unit.INSTANCE;
       }
      });
   }

    @Override
    @NotNull
    public String getScript() {
      return this.script;
   }
}
