// Stand-in for the simulation host: the @LogicsModule annotation the host reads.
package com.belmeza.heron.v5;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LogicsModule {
  String name() default "";

  String author() default "";
}
