// Stand-in for the host's API: told when the host's env changes.
package com.fr.stable;

public interface EnvChangedListener {
    void envChanged();
}
