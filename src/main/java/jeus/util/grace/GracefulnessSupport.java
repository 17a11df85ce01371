package jeus.util.grace;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GracefulnessSupport {
    /**
     * 系统关闭时，调用这个接口，优雅关闭
     * @param clazz 关闭的类信息
     * @param timeout 优雅等待的时间，0 表示优雅关闭，> 0 表示在指定时间内优雅等待，-2 表示强制关闭
     * @return 返回剩余的等待时间
     */
    public static long shutdownGracefully(Class<?> clazz, long timeout) {
      return doSomethingGracefully(clazz, null, timeout, GracefulShutdown.class);
    }

    /**
     * 系统关闭时，调用这个接口，优雅关闭
     * @param instance 关闭的类实例
     * @param timeout 优雅等待的时间，0 表示优雅关闭，> 0 表示在指定时间内优雅等待，-2 表示强制关闭
     * @return 返回剩余的等待时间
     */
    public static long shutdownGracefully(Object instance, long timeout) {
      return doSomethingGracefully(instance.getClass(), instance, timeout, GracefulShutdown.class);
    }

    /**
     * 系统挂起时，调用这个接口，优雅挂起
     * @param clazz 挂起的类信息
     * @param timeout 优雅等待的时间，0 表示优雅挂起，> 0 表示在指定时间内优雅等待，-2 表示强制挂起
     * @return 返回剩余的等待时间
     */
    public static long suspendGracefully(Class<?> clazz, long timeout) {
      return doSomethingGracefully(clazz, null, timeout, GracefulSuspend.class);
    }

    /**
     * 系统挂起时，调用这个接口，优雅挂起
     * @param instance 挂起的类实例
     * @param timeout 优雅等待的时间，0 表示优雅挂起，> 0 表示在指定时间内优雅等待，-2 表示强制挂起
     * @return 返回剩余的等待时间
     */
    public static long suspendGracefully(Object instance, long timeout) {
      return doSomethingGracefully(instance.getClass(), instance, timeout, GracefulSuspend.class);
    }

    /**
     * Timeout -2 forces and 0 waits without limit; both return their own value unchanged. Any
     * other value is a budget in milliseconds, and the time spent in the annotated method is taken
     * off it.
     */
    private static <T extends Annotation> long doSomethingGracefully(Class<?> clazz, Object instance, long timeout, Class<T> annotation) {
      boolean forced = timeout == -2;
      boolean graceful = timeout == 0;

      long current = System.currentTimeMillis();
      // 找到该方法
      Method annotatedMethod = getMethod(clazz, annotation);

      // 找到方法时才调用
      if (annotatedMethod != null) {
        // The method is called only when it takes exactly one int, long, Integer or Long
        // parameter; otherwise nothing is invoked, but the remaining time is still worked out.
        Class<?>[] argumentTypes = annotatedMethod.getParameterTypes();
        // 确保参数的类型是可以使用的
        if (argumentTypes.length == 1 && (argumentTypes[0] == Integer.class || argumentTypes[0] == Long.class ||
          argumentTypes[0].getName().equals("int") || // int类型
          argumentTypes[0].getName().equals("long"))) { // long类型

          try {
            annotatedMethod.setAccessible(true);
            // An int or Integer parameter gets the timeout as an int, a long or Long one as a long.
            boolean intParameter = argumentTypes[0] == Integer.class || argumentTypes[0] == int.class;
            annotatedMethod.invoke(instance, intParameter ? (Object) (int) timeout : (Object) timeout);
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          } catch (InvocationTargetException e) {
            // The cause is unwrapped so callers see the exception thrown by the annotated method
            // itself.
            throw new RuntimeException(e.getCause());
          }
        }
      }

      // 更新剩余等待时间
      timeout = timeout - (System.currentTimeMillis() - current);
      if (forced) { // 强制关闭，直接返回-2
        return -2;
      } else if (graceful) { // 优雅关闭
        return 0;
      } else {  // 带有超时时间的优雅等待，如果超时时间小于等于0，直接返回0，否则返回剩余时间
        // Example: timeout 5000 and a method that runs 1200 ms returns 3800. A run longer than the
        // budget returns 0, never a negative number.
        return timeout <= 0 ? 0 : timeout;
      }
    }

    /**
     * Only declared methods are scanned, so private ones count. Two annotated methods in one class
     * throw, but a subclass match hides any match in a superclass. Returns null when no class up
     * to Object has one.
     */
    private static <T extends Annotation> Method getMethod(Class<?> clazz, Class<T> annotation) {
      Method result = null;

      Method[] methods = clazz.getDeclaredMethods();
      for (Method method : methods) {
        if (method.getAnnotation(annotation) != null) {
          if (result != null) {
            throw new RuntimeException(String.format("Duplicated '%s' annotation in %s", annotation.getSimpleName(), clazz.getName()));
          }

          result = method;
        }
      }

      // 找不到且存在父类时，继续在父类中查找
      if (result == null && clazz.getSuperclass() != null) {
        return getMethod(clazz.getSuperclass(), annotation);
      } else {
        return result;
      }
    }
}
