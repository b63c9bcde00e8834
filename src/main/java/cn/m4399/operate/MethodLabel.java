/*
 * Declares a single-string method annotation with RUNTIME retention, so reflection can read it.
 */
package cn.m4399.operate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodLabel {
    String value();
}
