package com.norratro.pcr.rdml;

import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.TargetType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A parsed RDML file (the rdml_data.xml of an RDML zip, or a plain RDML xml file), and the
 * conventions of the RDML files written by this program.
 */
public class RDMLFile {

    private static final FileType RDML = new FileTypeDefault(FileTypeDefault.ext("RDML", ".rdml"));

    /** Name of the data entry of an RDML zip */
    private static final String DATA_ENTRY = "rdml_data.xml";

    /** Start of the annotation property holding a sample's assignment to a target */
    private static final String ASSIGNMENT_PROPERTY = "TargetAssignment ";

    /** The root (rdml) element */
    private final Element root;

    /**
     * Parse an RDML file
     * @param file RDML zip or xml file
     * @throws IOException if the file cannot be read or parsed
     */
    public RDMLFile(File file) throws IOException {
        try {
            Document document;
            ZipFile zip = null;
            try {
                // A file that is not a zip makes ZipFile throw and is then parsed as xml; an
                // unreadable file fails again there with its own IOException.
                zip = new ZipFile(file);
            } catch (IOException notZip) {
                // a plain xml file
            }
            if (zip == null) {
                document = newDocumentBuilderFactory().newDocumentBuilder().parse(file);
            } else {
                try {
                    ZipEntry entry = zip.getEntry(DATA_ENTRY);
                    // A zip without this entry is rejected, not parsed as xml.
                    if (entry == null) throw new IOException("The RDML file has no " + DATA_ENTRY + ".");
                    InputStream in = zip.getInputStream(entry);
                    try {
                        document = newDocumentBuilderFactory().newDocumentBuilder().parse(in);
                    } finally {
                        // The stream is closed before the zip, even when parsing throws.
                        in.close();
                    }
                } finally {
                    zip.close();
                }
            }
            root = document.getDocumentElement();
        } catch (ParserConfigurationException e) {
            // Wrapped so callers only handle IOException; an unsupported parser feature ends here
            // too.
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException("The RDML file is not valid XML: " + e.getMessage(), e);
        }
    }

    /** The file type of RDML files */
    public static FileType rdml() {
        return RDML;
    }

    /** The sample elements of the file */
    public List<Element> getSampleElements() {
        // Only direct children of the root are found.
        return childElements(root, "sample");
    }

    /** The target elements of the file */
    public List<Element> getTargetElements() {
        return childElements(root, "target");
    }

    /**
     * The run element to load from: the only one, or the one the user picks if there are
     * several. With none, the message is shown.
     * @param noRunMessage message shown when there is no run element
     * @return the run element, or null if there is none or the user cancelled
     */
    public Element selectRunElementDialog(String noRunMessage) {
        List<Element> runs = new ArrayList<Element>();
        List<String> names = new ArrayList<String>();
        for (Element experiment : childElements(root, "experiment")) {
            for (Element run : childElements(experiment, "run")) {
                runs.add(run);
                // Labels join the experiment and run ids, e.g. "exp1 / run2".
                names.add(experiment.getAttribute("id") + " / " + run.getAttribute("id"));
            }
        }
        if (runs.isEmpty()) {
            JOptionPane.showMessageDialog(null, noRunMessage, "RDML", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        if (runs.size() == 1) {
            return runs.get(0);
        }
        Object chosen = JOptionPane.showInputDialog(null, "Choose the run to load the wells from:", "RDML",
                JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0));
        // chosen is one of the offered labels, so indexOf finds its run.
        return chosen == null ? null : runs.get(names.indexOf(chosen));
    }

    /**
     * Annotation property under which a sample's assignment to the target is stored
     * @param target target
     * @return property name
     */
    public static String assignmentProperty(PCRTarget target) {
        // Example: target "T1" gives "TargetAssignment T1".
        return ASSIGNMENT_PROPERTY + target.name().get();
    }

    /**
     * Annotation value storing an assignment: its type, and the quantity of a standard
     * @param assignment assignment of a target
     * @return value, for example "STANDARD 1000.0" or "UNKNOWN"
     */
    public static String encodeTargetAssignment(TAControl assignment) {
        TargetType type = assignment.type().get();
        if (TargetType.STANDARD.equals(type)) {
            // The quantity is written by Double's toString, which Double.parseDouble reads back.
            return type.name() + " " + assignment.quantity().get();
        }
        return type.name();
    }

    /**
     * Inverse of encodeTargetAssignment
     * @param value annotation value
     * @return the assignment
     * @throws IOException if the value is no assignment
     */
    public static TargetAssignment decodeTargetAssignment(String value) throws IOException {
        // Null or empty values, unknown types, a STANDARD without a quantity and a quantity that
        // is no number all throw a RuntimeException caught below.
        String[] parts = value == null ? new String[0] : value.trim().split("\\s+");
        try {
            switch (TargetType.valueOf(parts[0])) {
                case STANDARD:
                    return TargetAssignment.standard(Double.parseDouble(parts[1]));
                case NEGATIVE:
                    return TargetAssignment.negative();
                // Any other type, such as UNKNOWN, decodes as unknown; extra words are ignored.
                default:
                    return TargetAssignment.unknown();
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid target assignment \"" + value + "\".", e);
        }
    }

    /** A parser factory that loads no external DTD or entities */
    private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // An unsupported feature throws ParserConfigurationException.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setXIncludeAware(false);
        // Entity references stay as nodes rather than being replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /** The child elements of the given name */
    private static List<Element> childElements(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // The factory is not namespace aware, so the name is matched as written with any
            // prefix, e.g. "rdml:sample" is not "sample".
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                elements.add((Element) n);
            }
        }
        return elements;
    }
}
