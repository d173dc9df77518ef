// Stand-in for the host's API: the current env, a folder the host sets at start.
package com.fr.base;

import com.fr.file.XMLFileManager;
import com.fr.general.FRLogger;
import com.fr.general.GeneralContext;
import com.fr.stable.xml.XMLPrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;

public class FRContext {
    private static Env currentEnv;

    public static Env getCurrentEnv() {
        return currentEnv;
    }

    /**
     * Host side: sets the env folder and tells the env-changed listeners.
     */
    public static void setCurrentEnv(String path) {
        currentEnv = new Env(path);
        GeneralContext.fireEnvChanged();
    }

    public static class Env {
        private final String path;

        Env(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public boolean writeResource(XMLFileManager manager) {
            try {
                org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                manager.writeXML(new XMLPrintWriter(document));
                File file = new File(new File(path, "resources"), manager.fileName());
                file.getParentFile().mkdirs();
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.transform(new DOMSource(document), new StreamResult(file));
                return true;
            } catch (Exception e) {
                FRLogger.getLogger().error("writeResource", e);
                return false;
            }
        }
    }
}
