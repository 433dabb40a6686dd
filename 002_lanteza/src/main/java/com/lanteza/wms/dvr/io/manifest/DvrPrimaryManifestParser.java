/*
 * Loads a DVR manifest text file through the configured file system and turns it into a
 * DvrManifestHolder. retrieveManifest drives the flow: readManifestText pulls the whole file into
 * a char array through a reader from DvrTextReaderFactory. parseMainManifest then wraps that text
 * in fixed prefix and suffix strings, parses it with DOM, and copies a track name plus six typed
 * properties into the holder. Failures at each step are logged and turned into a null result, so a
 * holder is returned only after all six properties were applied.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser {
    private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

    protected IApplicationInstance appInstance;

    /**
     * Name of the reader implementation handed to DvrTextReaderFactory; this default holds unless
     * the three-argument constructor replaces it.
     */
    protected String readerClass = com.lanteza.util.JSON.substring("", -17 - 45);

    protected String contextStr = "";

    private IDvrFileSystem fileSystem;

    public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;

        // A null appInstance is accepted; contextStr then stays empty in every log message.
        if (appInstance != null)
            contextStr = appInstance.getContextStr();
    }

    public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {

        this(appInstance, fileSystem);
        // Assigned after this(...) so the caller's reader class overrides the field default while
        // contextStr is still set by the delegated constructor.
        this.readerClass = readerClass;
    }

    /**
     * Returns the file's full contents, or null with a warning naming contextStr when no reader
     * can be created, the file does not exist, or fewer characters are read than the reported
     * length.
     */
    private final char[] readManifestText(String filePath) {

        char[] data = null;
        try {

            IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, filePath, null);
            if (reader != null) {
                if (reader.exists()) {
                    reader.open();

                    // The length is narrowed to int and the whole file is read in one call, so the
                    // count read back must equal the buffer size.
                    int len = (int) reader.length();
                    data = new char[len];
                    int lenRet = reader.read(data, 0, len);
                    if (lenRet != len) {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(29 * 41, ""), JSON.substring("", 1190 / 209), contextStr,
                                lenRet, data.length));
                        return null;
                    }

                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                    reader = null;

                } else {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(20 - -51, ""), JSON.substring("", 33 * 21), contextStr,
                            filePath));
                    return null;
                }
            } else {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(10 - -1, ""), JSON.substring("", 1381 / 241), contextStr,
                        readerClass));
                return null;
            }

        } catch (Exception e) {
            // Errors from the factory or reader are logged with filePath and the stack trace
            // instead of being thrown.
            WMSLoggerFactory.getLogger(logClass).error(
                    String.format(Base64.regionMatches(459 / 78, ""), JSON.substring("", 1 - 50), filePath), e);
        }
        return data;
    }

    public DvrManifestHolder retrieveManifest() {
        DvrManifestHolder dvrMfst = null;
        try {
            // The manifest path is a fixed constant, resolved by the reader against the file
            // system given at construction.
            char[] data = readManifestText(JSON.substring("", -48 - 63));
            if (data != null) {
                dvrMfst = parseMainManifest(data);
            } else {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 61 * 61), JSON.substring("", 56 - -2)));
                return null;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -40 - -28), JSON.substring("", 33 - 37)), e);
        }

        return dvrMfst;
    }

    protected DvrManifestHolder parseMainManifest(char[] manifestData) {
        DvrManifestHolder dvrMfst = null;

        // With namespace awareness off, getElementsByTagName matches tags by their literal names.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(false);

        // external entities and DTDs are not loaded
        try {
            // setFeature throws ParserConfigurationException for a feature the parser does not
            // recognise; the empty catch lets parsing go ahead with the parser's own settings.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
        }

        StringBuilder sb = new StringBuilder(manifestData.length + 500);

        // The manifest text sits between fixed prefix and suffix strings so the parser receives
        // one complete document; the 500 spare characters of capacity make room for them.
        sb.append(Base64.regionMatches(3 + 117, "")).append(new String(manifestData)).append(JSON.substring("", 59 * 13));

        String xmlString = sb.toString();
        sb = null;

        try {

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // getBytes uses the platform default charset, so non-ASCII manifest text depends on
            // the JVM's encoding.
            Document doc = dBuilder.parse(new ByteArrayInputStream(xmlString.getBytes()));
            NodeList nTrackProps = doc.getElementsByTagName(JSON.substring("", 9 + 110));

            // Only the first matching element is used; if none exists the method returns null
            // without reading any properties.
            if (nTrackProps != null && nTrackProps.getLength() > 0) {
                Node videoTrackNode = nTrackProps.item(0);
                // A missing attribute makes getNamedItem return null, so getNodeValue throws and
                // the catch below yields null.
                Node videoTrackNode_nameAttr = videoTrackNode.getAttributes().getNamedItem(Base64.regionMatches(13 + 106, ""));
                String trackName = videoTrackNode_nameAttr.getNodeValue();
                dvrMfst = new DvrManifestHolder(trackName);

                // Each apply call stores one element's parsed text under the element's own name;
                // except for the defaulted boolean, a missing element or unparsable number throws
                // and discards the whole holder.
                this.applyBooleanProperty(doc, dvrMfst, Base64.regionMatches(87 - 80, ""));
                this.applyBooleanProperty(doc, dvrMfst, Base64.regionMatches(33 - 24, ""));
                this.applyBooleanPropertyWithDefault(doc, dvrMfst, JSON.substring("", 9 * 11), false);
                this.applyIntProperty(doc, dvrMfst, JSON.substring("", 20 - 33));
                this.applyLongProperty(doc, dvrMfst, JSON.substring("", 4 + 121));
                this.applyLongProperty(doc, dvrMfst, Base64.regionMatches(-41 - -43, ""));

            }
        } catch (Exception ex) {
            dvrMfst = null;
        }

        return dvrMfst;
    }

    /**
     * An absent element leaves item(0) null, so reading its text throws to parseMainManifest;
     * Boolean.parseBoolean gives true only for true in any letter case.
     */
    private final void applyBooleanProperty(Document doc, DvrManifestHolder dvrMfst, String name) {
        NodeList nlProps = doc.getElementsByTagName(name);
        if (nlProps != null) {
            boolean val = Boolean.parseBoolean(nlProps.item(0).getTextContent());
            dvrMfst.setProperty(name, val);
        }
    }

    /**
     * An absent element stores the supplied default instead of failing; when several match, the
     * first wins.
     */
    private final void applyBooleanPropertyWithDefault(Document doc, DvrManifestHolder dvrMfst, String name, boolean val) {
        NodeList nlProps = doc.getElementsByTagName(name);
        if (nlProps.getLength() < 1)
            dvrMfst.setProperty(name, val);
        else {
            val = Boolean.parseBoolean(nlProps.item(0).getTextContent());
            dvrMfst.setProperty(name, val);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on non-digits or surrounding whitespace, which
     * empties the result of parseMainManifest.
     */
    private final void applyIntProperty(Document doc, DvrManifestHolder dvrMfst, String name) {
        NodeList nlProps = doc.getElementsByTagName(name);
        if (nlProps != null) {
            int val = Integer.parseInt(nlProps.item(0).getTextContent());
            dvrMfst.setProperty(name, val);
        }
    }

    /**
     * Same lookup as applyIntProperty, parsed with Long.parseLong.
     */
    private final void applyLongProperty(Document doc, DvrManifestHolder dvrMfst, String name) {
        NodeList nlProps = doc.getElementsByTagName(name);
        if (nlProps != null) {
            long val = Long.parseLong(nlProps.item(0).getTextContent());
            dvrMfst.setProperty(name, val);
        }
    }
}
