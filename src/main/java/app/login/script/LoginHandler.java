/*
 * Drives a per-page login. The detection script runs on Continuous triggers after the page reports
 * End, a form selector in its result triggers biometric authentication, and StageTwoCallback fills
 * the form once authenticated. With an overrideScript, later runs use that script and submit its
 * result through stageTwoFormSubmitter. Every flag resets on Start, so each page load begins the
 * sequence again.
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

public final class LoginHandler implements JsInjection {
    public final String stageOneScript;
    public final String overrideScript;
    public final LoginInfoScript stageOneFormSubmitter;
    public final LoginInfoScript stageTwoFormSubmitter;
    public final LoginInfoRepository loginInfoRepository;
    public final SyncScheduler biometricsManager;
    public final boolean biometricEnabled;
    public boolean submitted;
    public boolean failed;
    public boolean locked;
    public boolean stageOneFinished;
    public boolean completed;
    public boolean loginAllowed;

 public LoginHandler(@NotNull String stageOneScript, @Nullable String overrideScript,
                     @NotNull LoginInfoScript stageOneFormSubmitter, @Nullable LoginInfoScript stageTwoFormSubmitter,
                     @NotNull LoginInfoRepository loginInfoRpository, @NotNull SyncScheduler biometricsManager,
                     boolean biometricEnabled) {
      super();
      this.stageOneScript = stageOneScript;
      this.overrideScript = overrideScript;
      this.stageOneFormSubmitter = stageOneFormSubmitter;
      this.stageTwoFormSubmitter = stageTwoFormSubmitter;
      this.loginInfoRepository = loginInfoRpository;
      this.biometricsManager = biometricsManager;
      this.biometricEnabled = biometricEnabled;
   }

    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
      // Triggers arrive as Start, End, Continuous. Start clears every flag, End sets submitted and
      // samples isRemembered into loginAllowed, and only Continuous can return true, so Start and
      // End themselves always return false.
      if (type == Trigger.Start) {
   this.submitted = false;
   this.failed = false;
   this.locked = false;
   this.stageOneFinished = false;
   this.completed = false;
   this.loginAllowed = false;
      }

      if (type == Trigger.End) {
   this.submitted = true;
   this.loginAllowed = this.loginInfoRepository.isRemembered();
      }

      // submitted here means the page reached End, not that a form was sent.
      return this.submitted && !this.failed && !this.completed && (!this.loginInfoRepository.hasCredentials() || this.biometricEnabled) && this.loginAllowed && type == Trigger.Continuous;
   }

    @Override
    @NotNull
    public Function2<String, PageConsumer, Unit> getResultHandler() {
      return (Function2)(new Function2() {
       public final void invoke(@NotNull final String result, @NotNull final PageConsumer runner) {
          final String unquoted = LinkUtilsKt.removeJsResultQuotes(result);
          // Unlike BiometricLoginHandler, a "null" result here changes nothing, so detection keeps
          // running on later Continuous triggers.
          if (!"null".equals(unquoted)) {
             if (!LoginHandler.this.locked) {
                 // failed doubles as an in-progress lock: it makes shouldRun false while the
                 // prompt is open, and StageTwoCallback clears it after authentication; if that
                 // never happens, runs stay blocked until the next Start.
                 LoginHandler.this.failed = true;
                 LoginHandler.this.locked = true;
                 LoginHandler.this.biometricsManager.requestAuthentication(
                         (BiometricsCallback)(new StageTwoCallback(unquoted, LoginHandler.this, runner)));
             } else if (LoginHandler.this.stageOneFinished) {
                 Objects.requireNonNull(LoginHandler.this.stageTwoFormSubmitter);
                 LoginHandler.this.stageTwoFormSubmitter.setFormSelector(unquoted);
                 runner.inject((JsInjection)LoginHandler.this.stageTwoFormSubmitter);
                 LoginHandler.this.completed = true;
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
      return this.stageOneFinished && this.overrideScript != null ? this.overrideScript : this.stageOneScript;
   }
}
