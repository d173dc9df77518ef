// Stand-in for the host's API: the plug-in read from plugin.xml.
package com.fr.plugin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginLoader {
    private static final PluginLoader LOADER = new PluginLoader();
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

    public static PluginLoader getLoader() {
        return LOADER;
    }

    /**
     * Host side: reads plugin.xml (id, version and the classes under extra-core).
     */
    public synchronized Plugin load(File pluginXml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml).getDocumentElement();
        List<String> classes = new ArrayList<String>();
        NodeList nodes = root.getElementsByTagName("class");
        for (int i = 0; i < nodes.getLength(); i++) {
            classes.add(nodes.item(i).getTextContent().trim());
        }
        Plugin plugin = new Plugin(text(root, "id"), text(root, "version"), classes);
        plugins.put(plugin.getId(), plugin);
        return plugin;
    }

    private static String text(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    public synchronized Plugin getPluginById(String id) {
        return plugins.get(id);
    }

    public static class Plugin {
        private final String id;
        private final String version;
        private final List<String> classes;

        Plugin(String id, String version, List<String> classes) {
            this.id = id;
            this.version = version;
            this.classes = classes;
        }

        public String getId() {
            return id;
        }

        public String getVersion() {
            return version;
        }

        public List<String> getClasses() {
            return classes;
        }
    }
}
