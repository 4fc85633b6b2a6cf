/*
 * Finds the Tune SDK through reflection and caches its user ID and Android ID. loadTune fills the
 * fields in order and lets every reflection exception reach the caller.
 */
package app.analytics.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TuneSdkReflector {

    public Class<?> tuneClass;
    public String sdkVersion;
    public Object tuneInstance;
    public Method getInstanceMethod;
    public Method getUserIdMethod;
    public Method getAndroidIdMethod;
    public String userId;
    public String androidId;

    public void loadTune() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        tuneClass = Class.forName("com.tune.Tune");

        Method sdkVersionMethod = tuneClass.getDeclaredMethod("getSDKVersion");
        if(!sdkVersionMethod.isAccessible()) {
            sdkVersionMethod.setAccessible(true);
        }
        // getSDKVersion is invoked as a static method, so the tuneClass receiver argument is
        // ignored.
        sdkVersion = sdkVersionMethod.invoke(tuneClass).toString();
        // Version 6.1.1 exposes the instance methods through TuneInternal
        if (sdkVersion.equals("6.1.1")) {
            tuneClass = Class.forName("com.tune.TuneInternal");
        }

        getInstanceMethod = tuneClass.getDeclaredMethod("getInstance");
        // getInstance is static, which is why it is invoked with a null receiver.
        tuneInstance = getInstanceMethod.invoke(null);

        getUserIdMethod = tuneClass.getMethod("getUserId");
        Object result = getUserIdMethod.invoke(tuneInstance);
        // userId stays null when Tune returns no user ID.
        if (result != null) {
            userId = result.toString();
        }

        getAndroidIdMethod = tuneClass.getMethod("getAndroidId");
        result = getAndroidIdMethod.invoke(tuneInstance);
        // A null Android ID throws NullPointerException here, which a caller catching Exception
        // sees as a failed setup.
        androidId = result.toString();

    }

}
