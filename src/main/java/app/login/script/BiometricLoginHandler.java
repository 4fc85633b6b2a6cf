/*
 * Runs a form-detection script, asks for biometric authentication when the script reports a form
 * selector, and lets StageOneCallback fill that form. If an overrideScript is set, a second run
 * uses it and its result is submitted through fallbackFormSubmitter. State lives in public flags
 * shared with StageOneCallback: submitted and locked mark that the prompt was requested,
 * stageOneFinished switches getScript to the override, and completed or failed stop further runs.
 */
package app.login.script;

import app.browser.links.LinkUtilsKt;

import app.biometrics.BiometricsCallback;
import app.biometrics.SyncScheduler;
import app.login.LoginInfoRepository;
import app.login.injection.JsInjection;
import app.login.injection.LoginInfoScript;
import app.login.injection.PageConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class BiometricLoginHandler implements JsInjection {
    public final String stageOneScript;
    public final String overrideScript;
    public final LoginInfoScript stageOneFormSubmitter;
    public final LoginInfoScript fallbackFormSubmitter;
    public final LoginInfoRepository loginInfoRepository;
    public final SyncScheduler biometricsManager;
    public final boolean biometricEnabled;
    public boolean submitted;
    public boolean failed;
    public boolean locked;
    public boolean stageOneFinished;
    public boolean completed;

 public BiometricLoginHandler(@NotNull String stageOneScript, @Nullable String overrideScript,
                              @NotNull LoginInfoScript stageOneFormSubmitter, @Nullable LoginInfoScript fallbackFormSubmitter,
                              @NotNull LoginInfoRepository loginInfoRpository, @NotNull SyncScheduler biometricsManager, boolean biometricEnabled) {
      super();
      this.stageOneScript = stageOneScript;
      this.overrideScript = overrideScript;
      this.stageOneFormSubmitter = stageOneFormSubmitter;
      this.fallbackFormSubmitter = fallbackFormSubmitter;
      this.loginInfoRepository = loginInfoRpository;
      this.biometricsManager = biometricsManager;
      this.biometricEnabled = biometricEnabled;
   }

    @Override
    public boolean shouldRun(@NotNull final String url, @NotNull final Trigger type) {
      // The trigger and URL are ignored. It runs only while none of failed, submitted and
      // completed is set, and only when there are no stored credentials or biometrics are enabled;
      // even then it needs the repository to report the login as remembered.
      return this.failed ? false : (!this.submitted && !this.completed && (!this.loginInfoRepository.hasCredentials() || this.biometricEnabled) ? this.loginInfoRepository.isRemembered() : false);
   }

    @Override
    @NotNull
    public Function2<String, PageConsumer, Unit> getResultHandler() {
      return (Function2)(new Function2() {
       public final void invoke(@NotNull final String result, @NotNull final PageConsumer runner) {
          final String unquoted = LinkUtilsKt.removeJsResultQuotes(result);
          // A "null" result before the prompt was requested sets failed, which keeps shouldRun
          // false; no trigger resets it in this class.
          if (!"null".equals(unquoted)) {
   // locked allows only one biometric request per handler; later non-"null" results act only after
   // StageOneCallback sets stageOneFinished.
   if (!BiometricLoginHandler.this.locked) {
      BiometricLoginHandler.this.submitted = true;
      BiometricLoginHandler.this.locked = true;
      BiometricLoginHandler.this.biometricsManager.requestAuthentication(
            (BiometricsCallback)(new StageOneCallback(unquoted, BiometricLoginHandler.this, runner)));
   } else if (BiometricLoginHandler.this.stageOneFinished) {
      // fallbackFormSubmitter may be null from the constructor, so reaching this branch without
      // one throws NullPointerException.
      Objects.requireNonNull(BiometricLoginHandler.this.fallbackFormSubmitter);
      BiometricLoginHandler.this.fallbackFormSubmitter.setFormSelector(unquoted);
      runner.inject((JsInjection)BiometricLoginHandler.this.fallbackFormSubmitter);
      BiometricLoginHandler.this.completed = true;
   }
} else if (!BiometricLoginHandler.this.locked) {
   BiometricLoginHandler.this.failed = true;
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
      return this.stageOneFinished && this.overrideScript != null ? this.overrideScript : this.stageOneScript;
   }
}
