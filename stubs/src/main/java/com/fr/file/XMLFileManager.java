// Stand-in for the host's API: settings kept as an XML file in <env>/resources.
package com.fr.file;

import com.fr.base.FRContext;
import com.fr.general.FRLogger;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;

public abstract class XMLFileManager implements XMLReadable {

    public abstract String fileName();

    public abstract void writeXML(XMLPrintWriter writer);

    public boolean readXMLFile() {
        if (FRContext.getCurrentEnv() == null) {
            return false;
        }
        File file = new File(new File(FRContext.getCurrentEnv().getPath(), "resources"), fileName());
        if (!file.exists()) {
            return false;
        }
        try {
            XMLableReader.read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement(), this);
            return true;
        } catch (Exception e) {
            FRLogger.getLogger().error("readXMLFile " + file, e);
            return false;
        }
    }
}
