// Stand-in of the kd.bos platform: calls a service class's public method by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DispatchServiceHelper {

    /** Calls method on a new kd.&lt;cloud&gt;.&lt;app&gt;.service.&lt;service&gt;. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return invoke("kd." + cloud + "." + app + ".service." + service, method, args);
    }

    /** Calls method on a new instance of the class classpath. */
    public static Object invokeService(String classpath, String appId, String service, String method, Object... args) {
        // The appId and service arguments are ignored here, and classpath alone names the class to
        // create, whereas the platform uses them to route the call to that app's named service.
        return invoke(classpath, method, args);
    }

    private static Object invoke(String className, String method, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == a.length) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getConstructor().newInstance();
                    return m.invoke(target, a);
                }
            }
            throw new IllegalStateException("No public method " + method + " with " + a.length + " arguments in " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
