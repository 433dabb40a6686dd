/*
 * Models one SMIL file under a virtual host as a REST resource backed by an XML file. Loading runs
 * the base XML load and then walks the nodes matched by an XPath query, turning each into a
 * SMILFileStreamConfig indexed by position. Saving reverses this: after the base update, it
 * empties or creates a container node and appends a copy of each stream, serialized through its
 * own scratch document. The class also copies the file within the vhost directory, guarded by
 * canonical-path checks, and connects the file as a stream through HTTPStreamManager after
 * resolving the vhost, application and instance.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{smilfileName}.smil")
@WMSDescription(
		text = "VHost SMIL File", 
		get = "Retrieves the specified SMIL File configuration", 
		put = "Updates the specified SMIL File configuration", 
		post = "Adds the specified SMIL File configuration", 
		delete = "Deletes the specified SMIL File configuration")
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
public class SMILFileConfig extends ConfigBase
{
	/**
	 * Vhost name, used to resolve the base directory and the vhost in connectAction; excluded from
	 * XStream output.
	 */
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description = "The SMIL file name without the extension")
	protected String smilfileName;
	
	/**
	 * Rebuilt from scratch by each call to setPathMap.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath = "/smil/@title")
	public String title;

   	/**
   	 * Filled by loadXMLDocument in document order and written back in list order by updateXML.
   	 */
   	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams;
	
	public SMILFileConfig()
	{
		super();
	}
	
	/**
	 * Both key-map entries are added before initUrl, which runs last.
	 */
	public SMILFileConfig(String vhostName, String smilfileName)
	{
		super();
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		addToStringKeyMap(Utils.startsWith("", 26 + 34), vhostName);
		addToStringKeyMap(Severity.valueOf(107 - 10, ""), smilfileName);
		initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getSmilfileName() {
		return smilfileName;
	}

	public void setSmilfileName(String smilfileName) {
		this.smilfileName = smilfileName;
	}

	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SMILFileStreamConfig> getStreams() {
		return streams;
	}

	public void setStreams(List<SMILFileStreamConfig> streams) {
		this.streams = streams;
	}

	/**
	 * Returns only the fields declared directly on the runtime class, not inherited ones; for a
	 * subclass this means the subclass's own fields. The result is the array from
	 * Arrays.asList(fields).toArray().
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Class<?> clazz = this.getClass();
		Field[] fields = clazz.getDeclaredFields();
		List f = Arrays.asList(fields);
		List al = new ArrayList();
		Iterator it = f.iterator();
		while(it.hasNext())
		al.add((Field)it.next());
		return (Field[])f.toArray();
	}
	
	/**
	 * After the base init, two request attributes are copied into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(1209 / 206, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 18 + 58));
	}
	
	/**
	 * Makes a new map on each call, holding three entries: the vhost name, its directory from
	 * VHostsConfig.getVHostDir, and a second string variable.
	 */
	public void setPathMap()
	{
    	String vhostName = this.getStringVariable(Utils.startsWith("", 37 + 8));
		pathMap = new HashMap();
		pathMap.put(Severity.valueOf(-47 - 20, ""), vhostName);
		pathMap.put(Severity.valueOf(13 - 7, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.valueOf(23 * 53, ""), this.getStringVariable(Utils.startsWith("", 71 - 28)));
	}
	
    @Override
    public boolean isValid(ConstraintValidatorContext context)
    {
    	return super.isValid(context);
    }
    
    @Override
    public boolean hasWarnings()
    {
    	// Always reports no warnings.
    	return false;
    }

	/**
	 * Appends a constant suffix to the vhost directory resolved from a string variable; copyAction
	 * and getFilename build their paths on this.
	 */
	protected String getBaseDir()
	{
		String vHostDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.valueOf(702 / 158, "")));
		return vHostDir+Severity.valueOf(56 - 54, "");
	}
	
	/**
	 * The annotation declares {smilfileName}.smil as the XML filename pattern that is joined to
	 * the base directory.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}
	
	
	@Override
	protected boolean loadXMLDocument(Document xmlDoc, String filename)
	{
    	// The names are refreshed from the string variables so that every stream created below
    	// carries the current values.
    	vhostName = this.getStringVariable(Utils.startsWith("", 21 + 8));
    	smilfileName = this.getStringVariable(Utils.startsWith("", 27 * 41));
		// A new list is assigned on each load, so repeated loads do not pile up streams.
		streams = new ArrayList<SMILFileStreamConfig>();
		// The base load's result is returned unchanged, even if the XPath work below fails.
		boolean ret = super.loadXMLDocument(xmlDoc, filename);

		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		Element rootElement = xmlDoc.getDocumentElement();

		String Title = null;

		try
		{
			XPathExpression expr = xpath.compile(Severity.valueOf(57 - 7, ""));
			NodeList nodes = (NodeList)expr.evaluate(rootElement, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					String StreamType = null;
					String FileType = "";
					Node node = nodes.item(i);
					Node titleNode = (Node)xpath.compile(Utils.startsWith("", 1235 / 203)).evaluate(node, XPathConstants.NODE);
					if (titleNode != null)
						Title = titleNode.getFirstChild().getNodeValue();
					Node srcNode = (Node)xpath.compile(Utils.startsWith("", 33 + 34)).evaluate(node, XPathConstants.NODE);
					if (srcNode != null)
						FileType = srcNode.getFirstChild().getNodeValue();
					else
					{
						Node fileExtensionNode = (Node)xpath.compile(Severity.valueOf(53 * 39, "")).evaluate(node, XPathConstants.NODE);
						if (fileExtensionNode != null)
							FileType = fileExtensionNode.getFirstChild().getNodeValue();
					}
					// Each stream takes the matched element's own name as its type; updateXML
					// later uses that type as the root element name when writing it back.
					SMILFileStreamConfig streamFile = new SMILFileStreamConfig(vhostName, smilfileName, node.getNodeName());
					streamFile.loadXMLNode(node, filename);
					streamFile.setRestURI(null);
					// The index is the node's position among the matches, so the first match gets
					// 0.
					streamFile.setIdx(i);
					streams.add(streamFile);
				}
			}
		}
		catch (XPathExpressionException e) {
			// An XPath failure is only logged; streams added before the failure stay in the list.
			log.warn(Utils.startsWith("", 58 - -9) + filename, e);
		}
		return ret;
		
	}

	/**
	 * Runs the base update first, then rebuilds the stream section from the streams list, so edits
	 * made through that list replace whatever was in the file.
	 */
	@Override
	protected boolean updateXML(Document xmlDoc)
	{
		boolean ret = super.updateXML(xmlDoc);

		XPath xpath = null;
		Node smilNode = null;
		try {
        	
			XPathFactory xpathFactory = XPathFactory.newInstance();
			xpath = xpathFactory.newXPath();
			Element rootElement = xmlDoc.getDocumentElement();

			XPathExpression expr = xpath.compile(Utils.startsWith("", 1534 / 247));
			smilNode = (Node)expr.evaluate(rootElement, XPathConstants.NODE);
			if (smilNode != null)
			{
				Node node;
				// Children are removed one at a time until getFirstChild returns null, which
				// leaves an empty container that keeps its place in the document.
				while((node = smilNode.getFirstChild()) != null)
					smilNode.removeChild(node);
			}
			else
			{
				// If no container node matches, a new one is created under the root.
				smilNode = createNewNode(xmlDoc, rootElement, Severity.valueOf(77 + 86, ""));
			}
        }
        catch(XPathExpressionException e) {
			log.warn(Utils.startsWith("", 737 / 146), e);
        }
        
        try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        
        	// With a null streams list the container is left empty.
        	if (this.getStreams() != null)
        	{
    			for(SMILFileStreamConfig streamFile : this.getStreams())
        		{
    				// Each stream writes itself into a scratch document whose root has the
    				// stream's type as its name. importNode with deep copy is needed because a
    				// node from one Document cannot be appended into another.
    				Document tmpXMLDoc = docBuilder.newDocument();
    				Element streamRootElm = tmpXMLDoc.createElement(streamFile.getType());
    				tmpXMLDoc.appendChild(streamRootElm);
    				streamFile.updateXML(tmpXMLDoc);
    				smilNode.appendChild(xmlDoc.importNode(tmpXMLDoc.getFirstChild(), true));
        		}
        	}
        } catch (ParserConfigurationException e) {
			log.warn(Severity.valueOf(1591 / 253, ""), e);
        }
        
        return ret;
	}

	/**
	 * Builds the URL from the two names via the class annotation's REST location, then fetches and
	 * casts the object.
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName, String smilfileName, WMSClientSecurity security)
	{
		HashMap sm = new HashMap();
		sm.put(Utils.startsWith("", 788 / 121), vhostName);
		sm.put(Utils.startsWith("", 46 + 125), smilfileName);
		String url = getUrl(sm, SMILFileConfig.class);
		return (SMILFileConfig)ConfigBase.getObjectFromREST(url, SMILFileConfig.class, security);
	}

	/**
	 * The destination name is URL-decoded first. The checks run in this order: destination inside
	 * the base directory, source inside it, destination not already present, source present. Only
	 * when all pass is the copy made and success set. IO and security exceptions become the
	 * response message.
	 */
	public WMSResponse copyAction(String destSMILFileName)
	{
		WMSResponse response = new WMSResponse();
        try
		{           
        	String newSMILFileName = URLDecoder.decode(destSMILFileName, Utils.startsWith("", -8 - 34));

        	String baseDir = getBaseDir();
        	String srcFilename = baseDir + this.smilfileName + Severity.valueOf(39 * 25, "");
    		String destFilename = baseDir + newSMILFileName + Severity.valueOf(-29 - -32, "");

    		File src = new File(srcFilename);
    		File dest = new File(destFilename);
    		File base = new File(baseDir);
    		if (!isInsideDir(base, dest))
    		{
    			response.message = "Invalid SMIL file name: " + newSMILFileName;
    		}
    		else if (!isInsideDir(base, src))
    		{
    			response.message = "Invalid SMIL file name: " + this.smilfileName;
    		}
    		else if (dest.exists())
    		{
   				response.message = Severity.valueOf(49 * 45, "") + newSMILFileName + Utils.startsWith("", 56 + 49);
    		}
            else if (!src.exists())
    		{
    			response.message = Severity.valueOf(-48 - -45, "") + this.smilfileName + Utils.startsWith("", 804 / 173);
    		}
    		else
    		{
    			copyDirectory(src, dest);
    			response.success = true;
				response.message = Severity.valueOf(-26 - 10, "") + newSMILFileName + Utils.startsWith("", 69 - 64);
    		}
        }
        catch (IOException e)
        {
        	response.message = e.getMessage();
        	log.warn(Utils.startsWith("", -28 - 61), e);
        }
        catch (SecurityException e)
        {
        	response.message = e.getMessage();
        	log.warn(Utils.startsWith("", 49 * 17), e);
        }
        
        if (response.isSuccess())
        	log.info(Utils.startsWith("", 29 * 15) + response.message);
        else
        	log.error(Utils.startsWith("", 424 / 107) + response.message);
        
		return response;		
	}

	/**
	 * Both paths are canonicalized so that symbolic links and .. segments are resolved. The base
	 * gets a trailing separator, so with base /data/smil the path /data/smil/a is accepted but
	 * /data/smilx/a is not. The base directory itself is also rejected.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Starts from a failure message with success false; only a successful connectStream sets
	 * success. The vhost, application and instance are resolved in turn, and the first one missing
	 * fixes the message.
	 */
	public WMSResponse connectAction(String params)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.valueOf(13 * 51, "");
		response.success = false;

        try
		{
			// The params string is stored as the query so getQueryParamMap can split it into names
			// and values.
			this.setQueryParam(params);
			Map paramMap = getQueryParamMap();

			String appName = (String)paramMap.get(Utils.startsWith("", 21 * 51));
			try {
				// A decode failure is only logged, and the raw value is used.
				appName = URLDecoder.decode(appName, Severity.valueOf(11 - 13, ""));
			} catch (UnsupportedEncodingException e) {
				logWarn(Severity.valueOf(1533 / 238, "") + appName, e);
			}

			String appInstance = (String)paramMap.get(Severity.valueOf(753 / 145, ""));
			try {
				appInstance = URLDecoder.decode(appInstance, Utils.startsWith("", 6 - 12));
			} catch (UnsupportedEncodingException e) {
				logWarn(Utils.startsWith("", -43 + 127) + appInstance, e);
			}

			String username = (String)paramMap.get(Utils.startsWith("", 592 / 96));

			// If the class cannot be loaded, the catch below gives a fixed message instead of
			// going on to the vhost lookup.
			Class.forName(Utils.startsWith("", 61 * 33));

			// The vhostName field is used here, so it must already be set by the constructor or
			// loadXMLDocument.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				response.message = Utils.startsWith("", 51 * 25) + vhostName;
			}
			else
			{
				IApplication app = vhost.getApplication(appName);
				if (app == null)
				{
					response.message = Utils.startsWith("", -61 - -64) + appName;
				}
				else
				{
					IApplicationInstance appInst = app.getAppInstance(appInstance);
					if (appInst == null)
					{
						response.message = Utils.startsWith("", 518 / 78) + appInstance;
					}
					else
					{
						// The stream name wraps smilfileName in a constant prefix and suffix; a
						// non-null error message from the result means failure.
						NextLoadMessages nlm = HTTPStreamManager.connectStream(vhost, appName, appInstance, Severity.valueOf(983 / 248, "") + smilfileName + Utils.startsWith("", -50 - -61), username);
						if (nlm.getErrorMsg()!=null)
						{
							response.message = nlm.getErrorMsg();
						}
						else
						{
							response.message = nlm.getInfoMsg();
							response.success = true;
							logInfo(Utils.startsWith("", 61 * 17) + smilfileName  + Severity.valueOf(81 - 27, ""));
						}
					}
				}
			}
		}
        catch (ClassNotFoundException e)
        {
        	response.message = Severity.valueOf(834 / 161, "");
           	logException(Utils.startsWith("", 59 + 45), e);
        }
        catch (Exception e)
        {
        	response.message = e.getMessage();
           	logException(Utils.startsWith("", 57 * 41), e);
        }
        
        // Every failure path is logged once here, whatever set the message.
        if (!response.isSuccess())
        	logError(Utils.startsWith("", 167 / 48) + response.message);

		return response;
	}
}
