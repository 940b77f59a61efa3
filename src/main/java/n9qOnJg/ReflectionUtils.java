/*
 * Calls Method.invoke as is, so an exception from the target arrives wrapped in
 * InvocationTargetException.
 */
package n9qOnJg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

	public static Object invokeMethod(Method method, Object receiver, Object[] args) throws IllegalAccessException, InvocationTargetException {
		return method.invoke(receiver, args);
	}
}
