/*
 * Submits stored login info on page loads. When credentials exist, a detection script runs at End
 * and on later Continuous triggers, and the first form selector it returns is filled through
 * submissionScript. Start resets the submitted and failed flags, so each page load gets one
 * submission.
 */
package app.login.script;

import app.browser.links.LinkUtilsKt;

import app.login.LoginInfoRepository;
import app.login.injection.JsInjection;
import app.login.injection.LoginInfoScript;
import app.login.injection.PageConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class SubmissionHandler implements JsInjection {
    public final String detectionScript;
    public final LoginInfoScript submissionScript;
    public final LoginInfoRepository loginInfoRepository;
    public boolean submitted;
    public boolean failed;

 public SubmissionHandler(@NotNull String detectionScript, @NotNull LoginInfoScript submissionScript, @NotNull LoginInfoRepository loginInfoRepository) {
      super();
      this.detectionScript = detectionScript;
      this.submissionScript = submissionScript;
      this.loginInfoRepository = loginInfoRepository;
   }

    @Override
    @NotNull
    public String getScript() {
      return this.detectionScript;
   }

    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
      // Without credentials it returns before the Start reset, so flags from an earlier page stay
      // as they were.
      if (!this.loginInfoRepository.hasCredentials()) {
   return false;
      } else {
         if (type == Trigger.Start) {
   this.failed = false;
   this.submitted = false;
         }

         if (type == Trigger.End) {
   this.submitted = true;
         }

         if (this.failed) {
   return false;
      } else {
         // Example trace: Start gives false and End gives true. Continuous then gives true until a
         // result sets failed, after which every trigger gives false until the next Start clears
         // it.
         return type == Trigger.End || type == Trigger.Continuous && this.submitted;
      }
      }
   }

    @Override
    @NotNull
    public Function2<String, PageConsumer, Unit> getResultHandler() {
      return (Function2)(new Function2() {
       public final void invoke(@NotNull String result, @NotNull PageConsumer runner) {
          String unquoted = LinkUtilsKt.removeJsResultQuotes(result);
          // Both "" and "null" mean no form was found. Any other result is the form's selector: it
          // is submitted once, and failed blocks further runs until the next Start.
          if (!"".equals(unquoted) && !"null".equals(unquoted)) {
             // submissionScript is non-null from the constructor, so this check only asserts that;
             // the selector is set before injecting so the injected script works on the detected
             // form.
             Objects.requireNonNull(SubmissionHandler.this.submissionScript);
             SubmissionHandler.this.submissionScript.setFormSelector(unquoted);
             runner.inject((JsInjection)SubmissionHandler.this.submissionScript);
             SubmissionHandler.this.failed = true;
          }

       }

       public Object invoke(Object first, Object second) {
          this.invoke((String)first, (PageConsumer)second);
          return Unit.INSTANCE;
       }
      });
   }
}
