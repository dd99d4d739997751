// Stand-in for the platform's service dispatcher: routes a call to the stand-in service class of the same name in kd.bos.servicehelper.dispatch (stubs/, not the real platform).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        try {
            // Only serviceName finds the service here; cloudId and appId appear only in the error
            // text, while the platform uses them to route the call to the right cloud and app.
            Class<?> service = Class.forName("kd.bos.servicehelper.dispatch." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), paras);
                }
            }
            throw new KDBizException("no method " + methodName + " in service " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + cloudId + "." + appId + "." + serviceName);
        }
    }
}
