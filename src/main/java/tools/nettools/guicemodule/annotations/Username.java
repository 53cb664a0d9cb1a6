/*
 * Guice binding annotation retained at runtime; tagged fields and parameters get the value a
 * module binds with this annotation.
 */
package tools.nettools.guicemodule.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Username {
}
