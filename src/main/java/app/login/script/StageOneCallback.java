/*
 * Completes the first stage of BiometricLoginHandler after biometric authentication: the selector
 * the detection script returned is filled through the handler's stage-one submitter, then the
 * handler's flags are updated.
 */
package app.login.script;

import app.biometrics.BiometricsCallback;
import app.login.injection.JsInjection;
import app.login.injection.PageConsumer;

import java.util.Objects;

public final class StageOneCallback implements BiometricsCallback {
    public final String script;
    public final BiometricLoginHandler handler;
    public final PageConsumer runner;

    public StageOneCallback(final String script,
                            final BiometricLoginHandler handler, final PageConsumer runner) {
      super();
      this.script = script;
      this.handler = handler;
      this.runner = runner;
   }

    @Override
    public void onAuthenticated() {
      Objects.requireNonNull(this.handler.stageOneFormSubmitter);
      // The form the detection script found is the one filled
      this.handler.stageOneFormSubmitter.setFormSelector(this.script);
      this.runner.inject((JsInjection)this.handler.stageOneFormSubmitter);
      this.handler.stageOneFinished = true;
      // Clearing submitted lets shouldRun return true again, so the override script runs next;
      // with no override, completed stops further runs instead.
      this.handler.submitted = false;
      if (this.handler.overrideScript == null) {
   this.handler.completed = true;
      }

   }
}
