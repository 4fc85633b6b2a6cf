package app.login.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.biometrics.BiometricsCallback;
import app.biometrics.SyncScheduler;
import app.login.LoginInfoRepository;
import app.login.injection.JsInjection;
import app.login.injection.LoginInfoScript;
import app.login.injection.PageConsumer;
import app.webview.callback.HasPendingAction;

import com.mivario.mobile.framework.biometrics.BiometricsListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BiometricLoginHandlerTest {
    // The device's prompt: the test answers the requests it keeps
    private final List<BiometricsCallback> prompts = new ArrayList<>();
    private final SyncScheduler prompt = new SyncScheduler() {
        @Override
        public void requestAuthentication(BiometricsCallback callback) {
            prompts.add(callback);
        }

        @Override
        public void setListener(BiometricsListener listener) {
        }

        @Override
        public void addListener(HasPendingAction check) {
        }

        @Override
        public void handleLogin() {
        }

        @Override
        public void refresh() {
        }
    };
    private final List<String> page = new ArrayList<>();
    private final PageConsumer runner = injection -> page.add(injection.getScript());

    private LoginInfoRepository stored(boolean remembered) {
        return new LoginInfoRepository() {
            public boolean isRemembered() { return remembered; }
            public boolean hasCredentials() { return false; }
            public String getUserId() { return "ann@shop.example"; }
            public String getToken() { return "s3cret"; }
            public void saveCredentials(String username, String token) { }
            public void markLoggedIn() { }
            public void setLoggedIn(boolean isLoggedIn) { }
        };
    }

    private BiometricLoginHandler handler(boolean remembered) {
        LoginInfoRepository repository = stored(remembered);
        return new BiometricLoginHandler("findForm()", "findNextForm()", new LoginInfoScript(repository),
                new LoginInfoScript(repository), repository, prompt, true);
    }

    @Test
    public void bothStagesFillTheStoredCredentialsAfterOnePrompt() {
        BiometricLoginHandler handler = handler(true);
        assertTrue(handler.shouldRun("https://shop.example/account", JsInjection.Trigger.Continuous));
        // the results that come while the prompt is open ask for no second one
        handler.getResultHandler().invoke("\"form#login\"", runner);
        handler.getResultHandler().invoke("\"form#login\"", runner);
        assertEquals(1, prompts.size());
        assertTrue(page.isEmpty());

        prompts.get(0).onAuthenticated();
        assertTrue(page.get(0).contains("querySelector('form#login')") && page.get(0).contains("p.value='s3cret'"));
        // stage two: the override script finds the next form, which is filled too
        assertTrue(handler.shouldRun("https://shop.example/account", JsInjection.Trigger.Continuous));
        assertEquals("findNextForm()", handler.getScript());
        handler.getResultHandler().invoke("\"form#next\"", runner);
        assertEquals(2, page.size());
        assertFalse(handler.shouldRun("https://shop.example/account", JsInjection.Trigger.Continuous));
    }

    @Test
    public void noFormOrNothingRememberedAsksNothing() {
        BiometricLoginHandler noForm = handler(true);
        noForm.getResultHandler().invoke("null", runner);
        assertFalse(noForm.shouldRun("https://shop.example/", JsInjection.Trigger.Continuous));
        assertFalse(handler(false).shouldRun("https://shop.example/", JsInjection.Trigger.Continuous));
        assertTrue(prompts.isEmpty() && page.isEmpty());
    }
}
