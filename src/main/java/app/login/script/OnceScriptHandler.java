/*
 * Runs a detection script on each trigger of a page until it first returns a form selector, then
 * hands that selector to formPresetter and injects it once; a Start trigger re-arms it for the
 * next page.
 */
package app.login.script;

import app.browser.links.LinkUtilsKt;

import app.login.injection.FormSelectorScript;
import app.login.injection.JsInjection;
import app.login.injection.PageConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class OnceScriptHandler implements JsInjection {
    public boolean submitted;
    public final String script;
    public final FormSelectorScript formPresetter;

 public OnceScriptHandler(@NotNull String script, @NotNull app.login.injection.FormSelectorScript formPresetter) {
      this.script = script;
      this.formPresetter = formPresetter;
   }

    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
      // Start clears submitted before the check, so the Start trigger itself runs the script.
      if (type == Trigger.Start) {
   this.submitted = false;
      }

      return !this.submitted;
   }

    @Override
    @NotNull
    public Function2<String, PageConsumer, Unit> getResultHandler() {
      return (Function2)(new Function2() {
       public final void invoke(@NotNull String result, @NotNull PageConsumer runner) {
          String unquoted = LinkUtilsKt.removeJsResultQuotes(result);
          // A "null" result leaves submitted false, so the script runs again on the next trigger.
          if (!"null".equals(unquoted)) {
   // submitted is set before injecting, so any later non-"null" result is ignored until the next
   // Start.
   if (!OnceScriptHandler.this.submitted) {
      OnceScriptHandler.this.submitted = true;
      OnceScriptHandler.this.formPresetter.setFormSelector(unquoted);
      runner.inject((JsInjection)OnceScriptHandler.this.formPresetter);
   }
}

       }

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
