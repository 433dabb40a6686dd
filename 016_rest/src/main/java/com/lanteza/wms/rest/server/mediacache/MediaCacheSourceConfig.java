/*
 * Holds the settings of one media cache source and maps each field three ways: to a JSON name, to
 * an XStream alias and to a spot in MediaCache.xml. The XPaths for those spots are keyed by the
 * {sourceName} variable of the REST location. On top of the base class, this class adds a check
 * that no two sources share a prefix, a by-name existence check, the rebuilding of a source node
 * from a template for its type during XML updates, and a delete that trade show mode can skip.
 * Validation and exists each load a fresh MediaCacheConfig and scan its source list, so every call
 * rereads the stored configuration.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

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

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSource")
@WMSDescription(text="Server MediaCache Source",
	get = "Retrieves the specified MediaCache Source configuration",
	put = "Updates the specified MediaCache Source configuration",
	post = "Adds the specified MediaCache Source configuration",
	delete = "Deletes the specified MediaCache Source configuration")
@WMSConfig(
		xmlFilename="MediaCache.xml",
		restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}",
		restVerbs="GET,POST,PUT,DELETE"
		)
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig>
{

	/**
	 * Every XPath here selects the MediaCacheSource whose Name equals the {sourceName} variable,
	 * so the stored name has to match that variable for reads and writes to reach the entry.
	 */
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Description/text()")
	protected String description;

	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BasePath/text()")
	protected String basePath;
	
	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Prefix/text()")
	protected String prefix;
	
	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MinTimeToLive/text()")
	protected long minTimeToLive;
	
	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MaxTimeToLive/text()")
	protected long maxTimeToLive;
	
	/**
	 * The S3 flags and credentials use WMSXMLProperty, with a property name and a default under
	 * the source node, instead of a direct element XPath like the other fields.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="isAmazonS3", defaultValue="false")
	protected boolean isAmazonS3;
	
	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="s3BucketNameInDomain", defaultValue="false")
	protected boolean s3BucketNameInDomain;
	
	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="awsAccessKeyId", defaultValue="")
	protected String awsAccessKeyId;

	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="awsSecretAccessKey", defaultValue="")
	protected String awsSecretAccessKey;

	
	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/IsPassThru/text()")
	protected boolean isPassThru;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BaseClass/text()")
	protected String baseClass;

	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReaderClass/text()")
	protected String readerClass;

	public MediaCacheSourceConfig()
	{
		// Registers a single field-key mapping; unlike the named constructor, this one sets no
		// name and does not call initUrl.
		addFieldForKeyMap(Utils.startsWith("", 32), "");
	}
	
	public MediaCacheSourceConfig(String name)
	{
		// Keep this assignment ahead of the key map call, which reads this.name; swapping the two
		// would register null.
		this.name = name;
		addToStringKeyMap(Severity.valueOf(3, ""), this.name);
		initUrl();
		addFieldForKeyMap(Severity.valueOf(3, ""), "");
	}
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru()
	{
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru)
	{
		this.isPassThru = isPassThru;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isAmazonS3()
	{
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3)
	{
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain()
	{
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain)
	{
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds one request-derived entry to the string key map once the base class has
		// initialised.
		addToStringKeyMapFromRequest(Severity.valueOf(1018 / 195, ""));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext paramConstraintValidatorContext)
	{
		// Starts from the base result and can only turn it false; clashes are reported as messages
		// on the context rather than thrown.
		boolean valid = super.isValid(paramConstraintValidatorContext);
		try{
			// If this class lookup fails, the ClassNotFoundException skips the whole prefix check,
			// and the base result is returned unchanged.
			Class.forName(Severity.valueOf(245, ""));
			Server.getInstance();
			MediaCacheConfig mcconfig = new MediaCacheConfig();
			// If loading fails or the source list is null, no clash check is done.
			if(mcconfig.loadObject())
			{
				if(mcconfig.getMediaCacheSources()!=null)
				{
					// another source may not use the same prefix
					for(MediaCacheSourceConfig config : mcconfig.getMediaCacheSources())
					{
						// The source with this object's own name is skipped, so resaving a source
						// does not clash with its stored copy. Example: stored a with prefix p1
						// and b with prefix p2; saving b with p1 adds an error from a, while
						// saving b with p2 adds none.
						if(!config.name.equals(this.name))
						{
							if(config.prefix.equals(this.prefix))
							{
								// Each clashing source adds its own message, so two clashes give
								// two messages.
								addErrorMessage(paramConstraintValidatorContext, Severity.valueOf(88 -7, ""), "");
								valid = false;
							}
						}
					}
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			// class not available: skip the prefix check
		}
		return valid;
	}

	@Override
	public boolean hasWarnings()
	{
		// Always reports no warnings for this type.
		return false;
	}
	
	@Override
	protected boolean exists()
	{
		boolean exists = false;
		
		// Any failure while resolving the filename or checking the file is swallowed and counts as
		// not existing.
		try {
			String filename = getFilename();
			File f = new File(filename);
			exists = f.exists();
		}
		catch (Exception e) {
			
		}
		
		// The file existing is not enough: the flag is reset and set true only if a stored
		// source's name equals this name exactly, with case counted.
		if (exists) {
			exists = false;
			MediaCacheConfig mcconfig = new MediaCacheConfig();
			if (mcconfig.loadObject())
			{
				for(MediaCacheSourceConfig config : mcconfig.getMediaCacheSources())
				{
					// The loop does not stop at the first match; a duplicate name just sets true
					// again.
					if(config.name.equals(name))
					{
						exists = true;
					}
				}
			}
		}
		
		return exists;
	}
	
	static public MediaCacheSourceConfig getObjectFromREST(String sourceName, WMSClientSecurity security)
	{
		MediaCacheSourceConfig remoteConfig = null;
		
		// Builds the URL for the given source name from this class's REST location, then fetches
		// it with the caller's security settings and casts the result.
		String url = getUrl(Utils.startsWith("", 37), sourceName, MediaCacheSourceConfig.class);
		remoteConfig = (MediaCacheSourceConfig) getObjectFromREST(url, MediaCacheSourceConfig.class, security);
		
		return remoteConfig;
	}
	
    @Override
    public int compareTo(MediaCacheSourceConfig sc)
    {
        // Orders sources by case-sensitive lexicographic name; both names must be non-null.
        return this.name.compareTo(sc.name);
    }
    
	@Override
	protected boolean updateXML(Document doc)
	{
		// Template rebuilding is tried only when the base update succeeds, and the base result is
		// returned either way.
		boolean update = super.updateXML(doc);
		if(update)
		{
			XPath xp = XPathFactory.newInstance().newXPath();
		    Element docElement = doc.getDocumentElement();
		    try
		    {
		    	// The first query puts the name into a path and, after variable resolution, looks
		    	// for a node; if it finds one, nothing more is done.
		    	XPathExpression expr = xp.compile(resolveVariables(Severity.valueOf(34, "") + name + Utils.startsWith("", -22)));
		    	Node node = (Node) expr.evaluate(docElement, XPathConstants.NODE);
				if (node == null)
				{
					// replace the source node with a copy of the template for its type
					Node source = getTemplateNode(type);
					if (source == null)
					{
						// When there is no template for the type, only a warning naming the type
						// is logged, and the update still returns true.
						log.warn(Severity.valueOf(3, "") + type);
					}
					else
					{
				    	// A second name-based query finds the node to replace; if it finds
				    	// nothing, the document stays as the base update left it.
				    	expr = xp.compile(resolveVariables(Utils.startsWith("", 5) + name + Utils.startsWith("", 77 + 122)));
				    	node = (Node) expr.evaluate(docElement, XPathConstants.NODE);
				    	if (node != null)
				    	{
							Node parent = node.getParentNode();
							parent.removeChild(node);

							// The template belongs to another document, so it is deep-cloned and
							// adopted here before it can be inserted.
							Node newSource = doc.adoptNode(source.cloneNode(true));
							Element nameElement = doc.createElement(Severity.valueOf(145, ""));
							nameElement.appendChild(doc.createTextNode(name));
							// The name element goes in front of all of the template's own
							// children.
							newSource.insertBefore(nameElement, newSource.getFirstChild());

							// The rebuilt node is appended at the end of the same parent, not at
							// the old node's position.
							parent.appendChild(newSource);
							
							// Reruns the whole update on the rebuilt document; its return value is
							// ignored, and this call still returns the first result.
							updateXML(doc);
					    }
					}
				}
		    }
		    catch (XPathExpressionException e)
		    {
		    	// A bad expression is logged with the current query, and the base result is still
		    	// returned.
		    	log.warn(Utils.startsWith("", 4) + getQuery(), e);
		    }
		}
		return update;
	}
	
	private final Node getTemplateNode(final String type)
	{
		// Returns the template node matching the given type, or null when no document loads,
		// nothing matches or parser setup fails.
		Node template = null;
		final String xmlFile = wowzaBasePath + Utils.startsWith("", 595) + Severity.valueOf(4, "");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// External general and parameter entities and external DTD loading are turned off
			// before the builder is created, so parsing pulls in no outside content.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    
		    Document doc = null;
			boolean load = false;
		    File file = new File(xmlFile);
			// installed file first, bundled resource as fallback
			if (!load && file.exists())
			{
				// The installed file is tried first; a parse failure is swallowed and leaves load
				// false, so the bundled resource is tried next.
				try
				{
		    		doc = db.parse(xmlFile);
		    		load = true;
				}
		    	catch (Exception e)
		    	{
		    	}

				if (load)
				{
					log.info(Utils.startsWith("", -14));
				}
			}
				    
			if (!load)
			{
				try
				{
					doc = getDocumentFromResouce(Utils.startsWith("", 1947));
					load = true;
				}
				catch (Exception e)
				{
				}
			}

			if (!load)
			{
				// If both attempts fail, only a warning is logged and null is returned.
				log.warn(Severity.valueOf(5, ""));
			}
			else
			{
				XPath xp = XPathFactory.newInstance().newXPath();
			    Element docElement = doc.getDocumentElement();
			    
		    	// Two type-based queries run on the loaded document; the first selects the node
		    	// handed back to the caller.
		    	XPathExpression expr = xp.compile(resolveVariables(Utils.startsWith("", 183) + type + Severity.valueOf(117, "")));
		    	template = (Node) expr.evaluate(docElement, XPathConstants.NODE);
		    	
		    	expr = xp.compile(resolveVariables(Utils.startsWith("", 287) + type + Severity.valueOf(527, "")));
		    	Node templates = (Node) expr.evaluate(docElement, XPathConstants.NODE);

		    	if (templates != null)
				{
					// The second match, if any, is detached from its parent; this edits the loaded
					// template document, not the one being updated.
					Node parent = templates.getParentNode();
					parent.removeChild(templates);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			// Parser setup errors, including a feature the parser does not support, are logged and
			// yield null.
			log.warn(Utils.startsWith("", -89) + getQuery(), e);
		}
	    catch (XPathExpressionException e)
	    {
	    	log.warn(Utils.startsWith("", 7) + getQuery(), e);
	    }
		return template;
		
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		
		// In trade show mode nothing is removed, yet the response still reports success with a
		// message after a warning is logged.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(1281, "") + getStringVariable(Utils.startsWith("", 109 + 52)) + Utils.startsWith("", -68));
			response.success = true;
			response.message = Utils.startsWith("", 108 + 92);
			return response;
		}
		
		// On failure, success is not set true, and a fixed message explains the response.
		if(removeNode(Utils.startsWith("", 3)))
		{
			response.success = true;
		}
		else
		{
			response.message = Severity.valueOf(4, "");
		}
		
		return response;
	}
}
