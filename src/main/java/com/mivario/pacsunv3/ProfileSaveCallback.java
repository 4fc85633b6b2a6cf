/*
 * Receives the result of a script run in a page and stores it in MainActivity's private
 * preferences. Mode 0 treats it as the customer email, saves it under profileEmail and updates
 * both analytics user ids; mode 1 saves it under profileUsername. Double quotes are stripped
 * first. The owner must be a MainActivity; hideContainer later reads profileUsername to choose the
 * return screen, and logout removes both keys.
 */
package com.mivario.pacsunv3;

import android.app.Activity;
import android.content.SharedPreferences;

import app.analytics.FollowAnalytics;
import app.login.injection.PageConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.UUID;

import timber.log.Timber;

public final class ProfileSaveCallback extends Lambda implements Function2 {
    /**
     * 0 for email and 1 for username; any other value makes invoke throw NullPointerException.
     */
    public final int mode;
    public final Object owner;


    public ProfileSaveCallback(int mode, Object owner) {
        super(2);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public Object invoke(Object result, Object page) {
        switch (this.mode) {
            case 0: {
                String res = (String) result;
                PageConsumer pageConsumer = (PageConsumer) page;
                Intrinsics.checkNotNullParameter(res, "res");
                Intrinsics.checkNotNullParameter(pageConsumer, "<anonymous parameter 1>");
                String email = StringsKt.replace(res, "\"", "", false);
                Activity mainActivity = (MainActivity) owner;
                Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
                String key = "profileEmail";
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(email, "value");
                // getPreferences(0) is the activity's own private file, the one onLoggedOut
                // clears, separate from MyPref.
                SharedPreferences.Editor edit = mainActivity.getPreferences(0).edit();
                edit.putString(key, email);
                edit.apply();
                Timber.d("EMAIL: " + email);
                // Each email result sets a new random UUID, so the value differs on every login. The
                // analytics user id becomes the email itself.
                String uniqueId = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(uniqueId, "UUID.randomUUID().toString()");
                Timber.d("uniqueID: " + uniqueId);
                MainApplication.getFirebaseAnalytics().setUserId(uniqueId);
                FollowAnalytics.setUserId(email);
                return Unit.INSTANCE;
            }
            case 1: {
                String res = (String) result;
                PageConsumer pageConsumer = (PageConsumer) page;
                Intrinsics.checkNotNullParameter(res, "res");
                Intrinsics.checkNotNullParameter(pageConsumer, "<anonymous parameter 1>");
                // Same quote stripping as mode 0; the username is saved, but no analytics id
                // changes here.
                String username = StringsKt.replace(res, "\"", "", false);
                Activity mainActivity = (MainActivity) owner;
                Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
                String key = "profileUsername";
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(username, "value");
                SharedPreferences.Editor edit = mainActivity.getPreferences(0).edit();
                edit.putString(key, username);
                edit.apply();
                Timber.d("USERNAME: " + username);
                return Unit.INSTANCE;
            }
            default:
                throw null;
        }
    }
}
