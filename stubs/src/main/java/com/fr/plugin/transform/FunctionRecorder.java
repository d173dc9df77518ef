// Stand-in for the host's API: marks a class whose calls the host records.
package com.fr.plugin.transform;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FunctionRecorder {
}
