// Stand-in for the host's API: the Nonnull annotation the host ships.
package com.fr.third.javax.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface Nonnull {
}
