// Stand-in for the mod loader's annotation: the loader calls the marked method before the named
// game method runs.
package dev.wasteland.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeMethod {
    String owner();

    String name();

    String descriptor();
}
