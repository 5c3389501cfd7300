// Stand-in for the simulation host: the @Parameter annotation the host reads.
package com.belmeza.heron.v5;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Parameter {
  String defaultValue() default "";
}
