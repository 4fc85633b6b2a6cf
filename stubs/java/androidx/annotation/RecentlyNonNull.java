// Stand-in: the Android SDK's android.jar declares this marker (non-null, recently annotated), but
// Robolectric's android-all and the androidx.annotation jars don't. It carries no behaviour.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
