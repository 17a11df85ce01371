package jeus.util.grace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记优雅挂起时调用的方法
 * @see jeus.util.grace.GracefulnessSupport
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GracefulSuspend {
}
