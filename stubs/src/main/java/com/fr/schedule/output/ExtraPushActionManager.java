// Stand-in for the host's API: the registered push channels.
package com.fr.schedule.output;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtraPushActionManager {
    private static final List<ExtraPushActionProvider> PROVIDERS = new CopyOnWriteArrayList<ExtraPushActionProvider>();

    public static void addProvider(ExtraPushActionProvider provider) {
        if (!PROVIDERS.contains(provider)) {
            PROVIDERS.add(provider);
        }
    }

    public static List<ExtraPushActionProvider> getProviders() {
        return PROVIDERS;
    }
}
