/*
 * Base REST resource for configuration objects: annotated fields are read from and written to XML
 * files, and the same objects can be fetched, put, posted and deleted on a remote server. An
 * incoming GET, PUT, POST or DELETE builds a fresh instance and takes variables from the request
 * URI into stringKeyMap. setFieldsFromKeyMap copies them into fields, then loadObject or
 * saveObject walks the declared fields by annotation through loadXMLNode or updateXML, recursing
 * into child config fields and list fields. The load, save, delete and removeNode paths
 * synchronize on one static lock, and a per-thread map is set up for the length of each request
 * and removed afterwards. Validation combines Bean Validation with the field annotations checked
 * in isValidField, and failures travel as ConfigBaseException, whose error map getXML turns into
 * text and setXML parses back.
 */
package com.lanteza.wms.rest;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@ConfigBaseValid
@WMSConfig(xmlFilename = ConfigBase.XMLFILE_RESOURCE_PATH)
@WMSFilterWhiteSpace
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ConfigBase extends ServerResource
{
	// raw HashMap: the configuration classes keep maps of their own value types in it
	private static final ThreadLocal<HashMap> threadLocalMap = new ThreadLocal<HashMap>();
	private static final Method[] supportedMethods = new Method[] { Method.OPTIONS, Method.GET, Method.PUT, Method.POST};
	private static final String supportedMethodNames = Method.OPTIONS.toString() + "" + Method.GET.toString() + "" + Method.PUT.toString() + "" + Method.POST.toString();

	/**
	 * URI of this object; its path segments supply variable values through
	 * fillStringKeyMapFromUri, and it is the target of the REST client calls, which make it
	 * absolute when it lacks the checked prefix.
	 */
	@JsonProperty("restURI")
	@XStreamAsAttribute
	protected String restURI;

	/**
	 * Set on load to the file's last-modified time in milliseconds as text, so the value changes
	 * whenever the file on disk changes.
	 */
	@JsonProperty("version")
	@XStreamAlias("Version")
	protected String version = null;
	public String getVersion()
	{
		return this.version;
	}
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * Parsed as an int from the node found by the first expression in loadXMLNode; stays 0 when
	 * the document has no such node.
	 */
	@XStreamOmitField
	protected int rootVersion = 0;
	
	/**
	 * Raw query string taken from the request reference in get, later split by getQueryParamMap
	 * and getQueryParamMapLowercase.
	 */
	@XStreamOmitField
	protected String queryParam = null;
	
	@XStreamOmitField
	private Status status;
	
	@JsonProperty("serverName")
	@XStreamAsAttribute
	protected String serverName = null;

	/**
	 * When non-null, only the field names listed here take part in equals, isValid, hasWarnings,
	 * saveObject and updateXML; null means every declared field does.
	 */
	@JsonProperty("saveFieldList")
	@XStreamAlias("SaveFieldList")
	protected List<String> saveFieldList = null;

	/**
	 * One lock shared by every instance in the JVM; file reads, writes and deletes synchronize on
	 * it. Java monitors are reentrant, so saveObjectToFile can call saveDocumenttoFile while
	 * already holding it.
	 */
	@XStreamOmitField
	protected static final Object readWriteLockObj = new Object();

	/**
	 * Assigned once by createLogger in the static initializer, so the static log helpers work
	 * before any instance exists.
	 */
	@XStreamOmitField
	protected static Logger log = null;
	
	/**
	 * Gates logDebug; while false, logDebug writes nothing.
	 */
	@XStreamOmitField
	public static boolean logDebugInfo = false;
	
	@XStreamOmitField
	public Locale currentLocale = new Locale(Severity.valueOf(21 * 57, ""));

	/**
	 * Directory that getFilename puts before every XML file name; it has to be set before any file
	 * access, since string concatenation with null would give a path starting with the text null.
	 */
	@XStreamOmitField
	public static String wowzaBasePath = null;
		

	/**
	 * Appended to client request URLs by the REST client methods when the location does not
	 * already contain the first substring they test for.
	 */
	@XStreamOmitField
	public static String defaultMediaType = Utils.startsWith("", 49 - 57);

	@XStreamOmitField
	protected User restletUser = null;
	
	/**
	 * Variable name to value map used by resolveVariables to fill placeholders in XPath
	 * expressions, file names and URIs. It is filled from the request, from restURI segments and
	 * from fields registered in fieldsForKeyMap, and copied down to child configs.
	 */
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();
	
	/**
	 * Links a variable name to a field so values flow both ways: fillStringKeyMap reads the field
	 * into stringKeyMap, and setFieldsFromKeyMap writes the map value back into the field.
	 */
	@XStreamOmitField
	public HashMap<String, Field> fieldsForKeyMap = new HashMap<String, Field>();
	
	/**
	 * Names of fields whose XML entry was absent at load. equals, isValid and hasWarnings skip
	 * them, and saveObject and updateXML do not write them, so an entry absent on load stays
	 * absent on save.
	 */
	@XStreamOmitField
	public List<String> missingVariables = new ArrayList<String>();
	
	/**
	 * When true, saveObjectToFile and deleteObject report success without touching the disk.
	 */
	@XStreamOmitField
	public static boolean inTradeShowMode = false;
	
	@XStreamOmitField
	protected String errorMessage;
	
	/**
	 * Holds the last validation error, or the error text a remote server returned, parsed through
	 * ConfigBaseException.setXML.
	 */
	@XStreamOmitField
	public ConfigBaseException currentException = null;
	
	/**
	 * Guards the one-time Restlet engine and media-type setup in the constructor.
	 */
	@XStreamOmitField
	public static boolean alreadyInit = false;
	
	/**
	 * Resolved root-plus-name path of each WMSXMLProperty that loadXMLNode reads; child configs
	 * start with a copy of what the parent has collected so far.
	 */
	@XStreamOmitField
	public List<String> existingPropertiesPath = new ArrayList<String>();
	
	public final static String XMLFILE_RESOURCE_PATH = "";
	
	/**
	 * Filled by the first constructor call; the request handlers pass it to getPreferredMediaType
	 * to choose between XML and JSON responses.
	 */
	@XStreamOmitField
	public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();
	
	@XStreamOmitField
	protected String genericMessage;
	
	/**
	 * Warning texts keyed by field name, with prefixConstraintName in front when set; filled by
	 * addWarningMessage.
	 */
	@XStreamOmitField
	protected HashMap<String, String> warningMessages = new HashMap<String, String>();
		
	/**
	 * Set by a parent to the field name under which this object sits, so validation nodes and
	 * warning keys name the nested field.
	 */
	@XStreamOmitField
	protected String prefixConstraintName =  "";
	
	/**
	 * Prefix that getUrl puts before the annotation rest locations; left out when null.
	 */
	@XStreamOmitField
	public static String urlHostPort;
	
	/**
	 * Value that getUrl substitutes for a fixed placeholder in the URI it builds.
	 */
	@XStreamOmitField
	public static String urlServer = Severity.valueOf(72 + 63, "");
	
	/**
	 * When true, a missing XML file is read from a classpath resource next to ConfigBase instead,
	 * in both exists and loadObjectFromFile.
	 */
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;
	
	/**
	 * Creating the logger at class load means static helpers such as logExceptionStatic never run
	 * against a null logger.
	 */
	static
	{
		createLogger();
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public String getGenericMessage()
	{
		return genericMessage;
	}
	
	public HashMap<String, String> getWarningMessages()
	{
		return warningMessages;
	}
	
	public String getRestURI()
	{
		return restURI;
	}
	
	public void setRestURI(String restURI)
	{
		this.restURI = restURI;
	}
	
	public String getQueryParam()
	{
		return queryParam;
	}
	
	public void setQueryParam(String queryParam)
	{
		this.queryParam = queryParam;
	}
	
	public String getServerName()
	{
		return serverName;
	}
	
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}
	
	/**
	 * Splits queryParam into pairs, then cuts each pair at the index indexOf finds: the key is the
	 * text before it and the value everything after the single character at that index. A pair
	 * where indexOf finds nothing maps to null, a repeated key keeps its last value, values are
	 * not URL-decoded, and an empty query gives an empty map.
	 */
	@JsonIgnore
	public Map<String, String> getQueryParamMap()
	{
		Map<String, String> retVal = new HashMap<String, String>();
		if (!StringUtils.isEmpty(getQueryParam()))
		{
			new LinkedHashMap<String, String>();
			String query = getQueryParam();
			if (query != null && query.length() > 0)
			{
				String[] pairs = query.split(Utils.startsWith("", -50 - -36));
				for (int i = 0; i < pairs.length; i++)
				{
					String pair = pairs[i];
					int pos = pair.indexOf("");
					if (pos >= 0)
						retVal.put(pair.substring(0, pos), pair.substring(pos + 1));
					else
						retVal.put(pair, null);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Lowercases the whole query, values as well as keys, before HTTPUtils.splitQueryStr splits
	 * it, so lookups need lowercase keys and values lose their case.
	 */
	public Map<String, String> getQueryParamMapLowercase()
	{
		Map retVal = new HashMap();
		if (!StringUtils.isEmpty(getQueryParam()))
			retVal.putAll(HTTPUtils.splitQueryStr(getQueryParam().toLowerCase()));
		return retVal;
	}
	
	public List<String> getSaveFieldList()
	{
		return saveFieldList;
	}
	
	public void setSaveFieldList(List<String> saveFieldList)
	{
		this.saveFieldList = saveFieldList;
	}
	
	public User getUser()
	{
		return restletUser;
	}
	
	public void setUser(User restletUser)
	{
		this.restletUser = restletUser;
	}
	
	/**
	 * Exposes the per-request map that doInit, put, post and delete install; a thread holds a map
	 * only between that setup and its removal.
	 */
	public static ThreadLocal<HashMap> getUserthreadlocal()
	{
		return threadLocalMap;
	}
	
	/**
	 * The first instance rewires the shared Restlet Engine: every registered client connector is
	 * dropped in favour of the HttpClient one, Jackson is put ahead of the registered converters,
	 * and the three media types are recorded. Every instance then runs subConstructor so child
	 * configs get their URIs.
	 */
	public ConfigBase()
	{
		if (!alreadyInit)
		{
			// replace the registered client connectors with the HttpClient one
			List converterHelperList = Engine.getInstance().getRegisteredClients();
			converterHelperList.clear();
			converterHelperList.add(0, new HttpClientHelper(null));
	
			converterHelperList = Engine.getInstance().getRegisteredConverters();
			// Inserting at index 0 gives Jackson priority over converters registered before it.
			converterHelperList.add(0, new JacksonConverter());
	
			supportedMediaTypes.add(MediaType.APPLICATION_XML);
			supportedMediaTypes.add(MediaType.TEXT_XML);
			supportedMediaTypes.add(MediaType.APPLICATION_JSON);
			alreadyInit = true;
		}
		subConstructor(false);
	}

	/**
	 * With no restURI, stringKeyMap is reset to a single key that maps to itself and
	 * missingVariables is cleared; otherwise the map is filled from fields and from the URI. Each
	 * child config field and each list element then runs the same setup recursively, and an
	 * exception on one field is logged while the remaining fields still run.
	 */
	protected void subConstructor(boolean isDeserialization)
	{
		if (restURI == null || restURI.isEmpty())
		{
			stringKeyMap = new HashMap<String, String>();
			String key = Utils.startsWith("", 85 + 66);
			stringKeyMap.put(key, key);
			missingVariables = new ArrayList<String>();
		}
		else
		{
			fillStringKeyMap();
		}

		
		//set stringKeyMap for sub pathes
		for (Field f : getDeclaredFields())
		{
			f.setAccessible(true);
			
			//standard objects (REST = out of the box)
			WMSConfig configAnnotation = f.getType().getAnnotation(WMSConfig.class);
			if (configAnnotation != null)
			{
				try
				{
					ConfigBase childObj = (ConfigBase) f.get(this);
					if (childObj!= null)
					{
						// Only children without their own URI are rewritten: the parent's keys are
						// copied in first, so the placeholders in the child location resolve to
						// URL-encoded parent values, and the URI is the parent's server part plus
						// the child location.
						if (childObj.restURI == null || childObj.restURI.isEmpty())
						{
							childObj.stringKeyMap.putAll(this.stringKeyMap);
		
							childObj.restURI = getServerFromUri(restURI) + configAnnotation.restLocation();
							childObj.restURI = this.resolveVariables(childObj.restURI, true);
						}
						childObj.subConstructor(isDeserialization);
					}
				}
				catch (Exception e)
				{
					this.logException(Utils.startsWith("", 30 - -33), e);
				}
			}
			
			//Lists of standard objects
			if (f.getAnnotation(WMSXMLList.class) != null)
			{
				try
				{
					List<ConfigBase> childObjList = (List) f.get(this);
					if (childObjList != null)
					{
						for (ConfigBase childObj : childObjList)
						{
							WMSConfig cfgAnnotation = childObj.getClass().getAnnotation(WMSConfig.class);
							if (cfgAnnotation != null)
							{
								// List elements fill their own keys from their fields first and
								// then take the parent's keys, so on a name clash the parent's
								// value wins; here the element's own resolveVariables builds its
								// URI.
								if (childObj.restURI == null || childObj.restURI.isEmpty())
								{
									childObj.fillStringKeyMap();
									childObj.stringKeyMap.putAll(this.stringKeyMap);
		
									childObj.restURI = getServerFromUri(restURI) + cfgAnnotation.restLocation();
									childObj.restURI = childObj.resolveVariables(childObj.restURI, true);
								}
								childObj.subConstructor(isDeserialization);
							}
						}
					}
				}
				catch (Exception e)
				{
					this.logException(Utils.startsWith("", 28 + 78), e);
				}
			}
		}
	}
	
	/**
	 * Runs before each request handler: clears stringKeyMap, seeds it with one URL-decoded request
	 * attribute, and gives this thread a fresh shared map that doRelease removes.
	 */
	protected void doInit() throws ResourceException
	{
		stringKeyMap = new HashMap<String, String>();
		this.addToStringKeyMapFromRequest(Severity.valueOf(99 + 50, ""));
		threadLocalMap.set(new HashMap<String, Object>());
	}

	protected void doRelease() throws ResourceException
	{
		threadLocalMap.remove();
	}

	/**
	 * Idempotent; later calls return the logger made by the first one.
	 */
	public static Logger createLogger()
	{
		if (log == null)
			log = WMSRestLogger.getLogger();
		return log;
	}
	
	/**
	 * Puts the runtime class in front of the message so the log shows which config subclass
	 * failed.
	 */
	public void logException(String msg, Exception ex)
	{
		log.error(getClass() + "" + msg + " ", ex);
	}

	public static void logExceptionStatic(String msg, Exception ex)
	{
		log.error(msg + " ", ex);
	}
	
	/**
	 * Writes at info level, not debug, and only while logDebugInfo is set.
	 */
	public static void logDebug(String msg)
	{
		if (logDebugInfo)
			log.info(Severity.valueOf(51 - 43, "") + msg);
	}

	public static void logInfo(String msg)
	{
		log.info(Utils.startsWith("", 59 * 29) + msg);
	}

	public static void logWarn(String msg)
	{
		log.warn(Severity.valueOf(126 + 37, "") + msg);
	}

	public static void logWarn(String msg, Throwable ex)
	{
		log.warn(Severity.valueOf(721 / 166, "") + msg, ex);
	}

	public static void logError(String msg)
	{
		log.error(Utils.startsWith("", -62 - -3) + msg);
	}

	public static void logError(String msg, Throwable ex)
	{
		log.error(Severity.valueOf(23 * 13, "") + msg, ex);
	}

	/**
	 * Compares through reflection. A list field with a fixed name on the direct superclass is
	 * compared first when it exists: sizes must match and each element of this list must be found
	 * in the other, so order is ignored and [a, a] equals [a, b]. Then this class's own fields are
	 * compared with equals, skipping names outside saveFieldList and names in this object's
	 * missingVariables. Any reflective failure, such as an argument of another class, gives false
	 * instead of an exception.
	 */
	@Override
    public boolean equals(Object configObj)
	{
		boolean retVal = true;
		try
		{
			// compare a list field of the superclass element by element, if it exists
			try
			{
				Field f = this.getClass().getSuperclass().getDeclaredField(Utils.startsWith("", -2 - -48));
				Object fObjThis = null;
				Object fObjConfigObj = null;
				
				ArrayList<AdvancedSetting> fListThis = (ArrayList<AdvancedSetting>) f.get(this);
				ArrayList<AdvancedSetting> fListConfigObj = (ArrayList<AdvancedSetting>) f.get(configObj);
				
				if (fListThis != null && fListConfigObj != null)
				{
					retVal &= (fListThis.size() == fListConfigObj.size());
					if (retVal)
					{
						for (int i=0;i<fListThis.size();i++) 
						{
							if (fListConfigObj.indexOf(fListThis.get(i)) < 0)
								retVal = false;
						}
					}
				}
				else
					retVal &= (fListThis == fListConfigObj);
			}
			catch (NoSuchFieldException e)
			{
			}
			
			for (Field f : getDeclaredFields())
			{
				f.setAccessible(true);
				
				if (saveFieldList != null && !saveFieldList.contains(f.getName()))
					continue;
				
				if (missingVariables != null && missingVariables.contains(f.getName()))
					continue;
				
				Object fObjThis = null;
				Object fObjConfigObj = null;
		
				if (!f.getName().equals(""))
				{
					fObjThis = f.get(this);
					fObjConfigObj = f.get(configObj);
					
					if (fObjThis != null && fObjConfigObj != null)
						retVal &= fObjThis.equals(fObjConfigObj);
					else
						retVal &= (fObjThis == fObjConfigObj);
		
				}
			}
		}
		catch (Exception e)
		{
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Only usable on a thread inside a request; elsewhere the thread-local map is absent, get()
	 * returns null and this call throws NullPointerException.
	 */
	public static Object getThreadLocalObject(String objName)
	{
		return threadLocalMap.get().get(objName); 
	}
	
	/**
	 * Creates the list on first use, which switches equals, validation and saving from all fields
	 * to listed fields only; duplicates are kept and the result is always true.
	 */
	public boolean addToSaveFieldList(String fieldName)
	{
		if (saveFieldList == null)
			saveFieldList = new ArrayList<String>();
		
		saveFieldList.add(fieldName);
		return true;
	}
	
	protected String getXMLFilename()
	{
		String retVal = XMLFILE_RESOURCE_PATH;
		WMSConfig cfgAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (cfgAnnotation != null)
		{
			// only the name part of a resolved value, so the file stays in the folder it is joined to
			retVal = new File(resolveVariables(cfgAnnotation.xmlFilename())).getName();
		}
		return retVal;
	}
	/**
	 * Returns null when no XML file name is configured, which loadObjectFromFile treats as nothing
	 * to read and exists treats as absent; otherwise joins wowzaBasePath, a separator string and
	 * the name.
	 */
	public String getFilename()
	{
		String xmlFilename = getXMLFilename();
		if (xmlFilename == null || xmlFilename.isEmpty())
			return null;
		
		String filepath = ConfigBase.wowzaBasePath + Utils.startsWith("", 515 / 145) + getXMLFilename();
		return filepath;
	}
	
	/**
	 * Rebuilds restURI from the class's own annotations and the current stringKeyMap through the
	 * static getUrl.
	 */
	public void initUrl()
	{
		restURI = getUrl(stringKeyMap, getClass());
	}
	
	public static String getUrl(Class<?> classToRouteTo)
	{
		HashMap<String, String> newStringKeyMap = new HashMap<String, String>();
		return ConfigBase.getUrl(newStringKeyMap, classToRouteTo);
	}

	public static String getUrl(String key, String value, Class<?> classToRouteTo)
	{
		HashMap<String, String> newStringKeyMap = new HashMap<String, String>();
		newStringKeyMap.put(key, value);
		return ConfigBase.getUrl(newStringKeyMap, classToRouteTo);
	}
	
	/**
	 * Concatenates urlHostPort, the WMSConfig location and the WMSAction location, each skipped
	 * when absent, swaps a fixed placeholder for urlServer, then replaces each key placeholder
	 * with its URL-encoded value. Every value must be a non-null String, since neither the cast
	 * nor URLEncoder.encode accepts anything else. Keys are visited in HashMap order, so a value
	 * that itself contains another key's placeholder may or may not be replaced again.
	 */
	public static String getUrl(Map<String, ?> stringKeyMap, Class<?> classToRouteTo)
	{
		String replacedFullURI = "";
		
		if (ConfigBase.urlHostPort != null)
			replacedFullURI += urlHostPort;
		
		WMSConfig annotation = (WMSConfig)classToRouteTo.getAnnotation(WMSConfig.class);
		if (annotation != null)
			replacedFullURI += annotation.restLocation();
		
		WMSAction actionAnnotation = (WMSAction)classToRouteTo.getAnnotation(WMSAction.class);
		if (actionAnnotation != null)
			replacedFullURI += actionAnnotation.restLocation();
		
		replacedFullURI = replacedFullURI.replace(Utils.startsWith("", 27 * 13), ConfigBase.urlServer) ;
		for (String key : stringKeyMap.keySet())
		{
			String value = (String)stringKeyMap.get(key);
			try
			{
				value = URLEncoder.encode(value, Utils.startsWith("", 3 - 32));
			}
			catch (UnsupportedEncodingException e)
			{
				logExceptionStatic(Severity.valueOf(22 - 8, ""), e);
			}
			replacedFullURI = replacedFullURI.replace("" + key + "", value);
		}    		
		return replacedFullURI;
	}
	
	/**
	 * Prepares the XStream that writes a response: reads ConfigBase's annotations, turns on
	 * annotation detection for subclasses met while writing, and omits five fields inherited from
	 * ServerResource by name so those inherited fields are not written.
	 */
	public static void fixXStream(XStream xstream)
	{
		xstream.processAnnotations(ConfigBase.class);
		xstream.autodetectAnnotations(true);
		xstream.omitField(ServerResource.class, Utils.startsWith("", 31 - -17));
		xstream.omitField(ServerResource.class, Utils.startsWith("", 117 - 80));
		xstream.omitField(ServerResource.class, Utils.startsWith("", 54 + 91));
		xstream.omitField(ServerResource.class, Utils.startsWith("", 53 * 15));
		xstream.omitField(ServerResource.class, Severity.valueOf(45 * 55, ""));
	}

	// restricts the types XStream may instantiate when reading XML
	private static void allowConfigTypes(XStream xstream)
	{
		// Adding NONE first clears any earlier permission, so only what follows applies: null,
		// primitives, String, collections, maps, the ConfigBase hierarchy and any type in this
		// package or its subpackages.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(ConfigBase.class);
		xstream.allowTypesByWildcard(new String[] { ConfigBase.class.getPackage().getName() + ".**" });
	}
	
	/**
	 * Copies every field declared by the argument's runtime class into this object, so both must
	 * be of a class declaring those fields; a field that cannot be set is logged and skipped, and
	 * object references are shared rather than cloned.
	 */
	protected void copyFrom(ConfigBase configObj)
	{
		Field[] fList = configObj.getDeclaredFields();
		for (int i=0;i<fList.length;i++)
		{
			Field f = fList[i];
			f.setAccessible(true);
			try
			{
				f.set(this, f.get(configObj));
			}
			catch (Exception e) 
			{
				logExceptionStatic(Severity.valueOf(47 * 51, ""), e);
			}
		}
	}
	
	public void addErrorMessage(ConstraintValidatorContext context, String msg)
	{
		addErrorMessage(context, Severity.valueOf(125 + 68, ""), msg);
	}
	
	public void addErrorMessage(ConstraintValidatorContext context, String fieldname, String msg)
	{
		addErrorMessage(context, fieldname, msg ,prefixConstraintName);
	}
	
	/**
	 * A null context makes this a no-op, which lets postObjectToREST validate without a Bean
	 * Validation context. The violation node is the field name, joined to prefix by a separator
	 * string when prefix is non-empty.
	 */
	public static void addErrorMessage(ConstraintValidatorContext context, String fieldname, String msg, String prefix)
	{
		if (context != null)
		{
			ConstraintValidatorContext.ConstraintViolationBuilder builder = context.buildConstraintViolationWithTemplate(msg);
			if (prefix.length() > 0)
				builder.addNode(prefix + "" + fieldname).addConstraintViolation();
			else
				builder.addNode(fieldname).addConstraintViolation();
		}
	}
	
	public void addWarningMessage(String msg)
	{
		addWarningMessage(Severity.valueOf(-8 - -43, ""), msg);
	}
	
	/**
	 * msg is used as a key into a resource bundle for currentLocale, after one leading and one
	 * trailing character are removed when it starts or ends with the checked marker. A key found
	 * in the bundle is replaced by its translation, otherwise msg is stored as given. getBundle
	 * throws MissingResourceException when no bundle of that name exists.
	 */
	public void addWarningMessage(String fieldname, String msg)
	{
	    ClassLoader loader = Thread.currentThread().getContextClassLoader();
	    ResourceBundle bundle = ResourceBundle.getBundle(Utils.startsWith("", 55 * 15), currentLocale, loader);
	    
		if (msg.startsWith(""))
			msg = msg.substring(1);
		
		if (msg.endsWith(""))
			msg = msg.substring(0, msg.length()-1);
		
		if (bundle.containsKey(msg))    		
			msg = bundle.getString(msg);
		
		if (prefixConstraintName.length() > 0)
			warningMessages.put(prefixConstraintName + "" + fieldname, msg);
		else
			warningMessages.put(fieldname, msg);
	}
	
	/**
	 * Runs Bean Validation on this object and throws a ConfigBaseException when any constraint
	 * fails, mapping each property path to its message; with several failures on one path, only
	 * the last message stored survives.
	 */
	public void callValidation() throws ConfigBaseException
	{
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
		
		Set<ConstraintViolation<ConfigBase>> constraintViolations=null;
		ConfigBaseException ex = new ConfigBaseException();
		try
		{
			constraintViolations = validator.validate(this);
		}
		catch (Exception e)
		{
			logException(Utils.startsWith("", 21 - 15), e);
		}
		
		if (constraintViolations.isEmpty()==false)
		{
			for (ConstraintViolation<ConfigBase> cv : constraintViolations)
			{
				ex.addError(cv.getPropertyPath().toString(), cv.getMessage());
			}
		}
		
		if (!constraintViolations.isEmpty())
			throw ex;
	}


	public boolean isValid(ConstraintValidatorContext context)
	{
		return isValid(context, "");
	}
	
	/**
	 * Checks this object's own declared fields with isValidField, skipping names outside
	 * saveFieldList and those in missingVariables. The results are combined with &=, which does
	 * not short-circuit, so every failing field still reports its message before false is
	 * returned.
	 */
	public boolean isValid(ConstraintValidatorContext context, String prefix)
	{
		boolean retVal = true;
		for (Field f : getDeclaredFields())
		{
			f.setAccessible(true);
			
			if (saveFieldList != null && !saveFieldList.contains(f.getName()))
				continue;
			
			if (saveFieldList != null && saveFieldList.contains(f.getName()) == false)
				continue;
			
			if (missingVariables != null && missingVariables.contains(f.getName()))
				continue;

			retVal &= isValidField(this, f, context, prefix, prefixConstraintName);
		}
		return retVal;
	}
	
	/**
	 * Applies each annotation on the field in turn, so one field can collect several messages. A
	 * nested config is validated with its prefixConstraintName set to this field's name. For
	 * WMSValidInt, a String field that does not parse counts as 0, so with min 1 the text abc
	 * fails the minimum check; other fields are unboxed as Integer. Any exception, such as a null
	 * Integer, is logged and gives false.
	 */
	public static boolean isValidField(Object configObj, Field f, ConstraintValidatorContext context, String prefix, String prefixConstraint)
	{
		boolean retVal = true;
		try
		{
			WMSConfig configAnnotation = f.getType().getAnnotation(WMSConfig.class);
			if (configAnnotation != null)
			{
				ConfigBase cb = (ConfigBase)f.get(configObj);
				if (cb != null)
				{
					cb.prefixConstraintName = (f.getName());
					retVal &= cb.isValid(context);
				}
			}
			
			WMSValidInt validIntAnnotation = f.getAnnotation(WMSValidInt.class);
			if (validIntAnnotation != null)
			{
				int val = 0;
				if (f.getType() == String.class)
				{
					try
					{
						val = Integer.parseInt(f.get(configObj).toString());

					}
					catch (Exception ex)
					{
						
					}
				}
				else
					val = (Integer)f.get(configObj);

				if (val < validIntAnnotation.min())
				{
					addErrorMessage(context, (prefix + f.getName()).trim(), Utils.startsWith("", 64 + 105) + validIntAnnotation.min(), prefixConstraint);
					retVal = false;
				}
				
				if (val > validIntAnnotation.max())
				{
					addErrorMessage(context, prefix + f.getName(), Severity.valueOf(56 - -22, "") + validIntAnnotation.max(), prefixConstraint);
					retVal = false;
				}
			}
			
			// A bound of -1 turns that length check off, and a null value skips every string
			// check. The pattern is applied with String.matches, so it has to match the whole
			// value.
			WMSValidString strAnnotation = f.getAnnotation(WMSValidString.class);
			if (strAnnotation != null)
			{
				Object objVal = f.get(configObj);
				if (objVal != null)
				{
					String val = objVal.toString();
					if (val.length() < strAnnotation.min() && strAnnotation.min() > -1)
					{
						addErrorMessage(context, prefix + f.getName(), Severity.valueOf(79 + 31, "") + strAnnotation.min() + Severity.valueOf(1469 / 241, ""), prefixConstraint);
						retVal = false;
					}
					
					if (val.length() > strAnnotation.max() && strAnnotation.max() > -1)
					{
						addErrorMessage(context, prefix + f.getName(), Severity.valueOf(1119 / 184, "") + strAnnotation.max() + Severity.valueOf(115 + 35, ""), prefixConstraint);
						retVal = false;
					}
					
					if (strAnnotation.regexp().length() > 0)
					{
						if (val.matches(strAnnotation.regexp()) == false )
						{
							addErrorMessage(context, prefix + f.getName(), Severity.valueOf(9 + 70, ""), prefixConstraint);
							retVal = false;
						}
					}
				}
			}
			
			// Each element is validated with a prefix built from the field name, its zero-based
			// index and a fixed suffix, so the third element gets index 2.
			WMSXMLList xmlList = f.getAnnotation(WMSXMLList.class);
			if (xmlList != null)
			{
				List<ConfigBase> childObjList = (List) f.get(configObj);
				if (childObjList != null)
				{
					int i = 0;
					for (ConfigBase childObj : childObjList)
					{
						retVal &= childObj.isValid(context, f.getName() + "" + (i++) + Severity.valueOf(115 - 14, ""));
					}
				}
			}

			// The value is checked against one fixed pattern; a null value passes.
			WMSValidIpAddress validIpAddress = f.getAnnotation(WMSValidIpAddress.class);
			if (validIpAddress != null)
			{
				Object objVal = f.get(configObj);
				if (objVal != null)
				{
					String val = objVal.toString();
					if (val.matches(Utils.startsWith("", 61 * 55)) == false )
					{
						addErrorMessage(context, prefix + f.getName(), Utils.startsWith("", -2 - 21), prefixConstraint);
						retVal = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			retVal = false;
			logExceptionStatic(Utils.startsWith("", 23 * 43), e);
		}
		return retVal;
	}
			
	
	/**
	 * Recurses into child configs, setting their prefix as isValid does, and into list elements,
	 * combining the answers with OR. The same field filters as isValid apply, and an exception is
	 * logged and the value reached so far is returned.
	 */
	public boolean hasWarnings()
	{
		boolean retVal = false;
		try
		{
			for (Field f : getDeclaredFields())
			{
				if (saveFieldList != null && !saveFieldList.contains(f.getName()))
					continue;
				
				if (saveFieldList != null && saveFieldList.contains(f.getName()) == false)
					continue;
				
				if (missingVariables != null && missingVariables.contains(f.getName()))
					continue;
	
				f.setAccessible(true);
				WMSConfig configAnnotation = f.getType().getAnnotation(WMSConfig.class);
				if (configAnnotation != null)
				{
					ConfigBase cb = (ConfigBase)f.get(this);
					if (cb != null)
					{
						cb.prefixConstraintName = (f.getName());
						retVal |= cb.hasWarnings();
					}
				}
				
				WMSXMLList xmlList = f.getAnnotation(WMSXMLList.class);
				if (xmlList != null)
				{
					List<ConfigBase> childObjList = (List) f.get(this);
					if (childObjList != null)
					{
						for (ConfigBase childObj : childObjList)
						{
							retVal |= childObj.hasWarnings();
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			this.logException(Utils.startsWith("", 110 + 95), e);
		}
		return retVal;
	}
	
	
	public String resolveVariables(String orgVal)
	{
		return resolveVariables(orgVal, false);
	}
	
	/**
	 * Replaces the placeholder of every key whose value is non-null, optionally URL-encoding the
	 * value first as URIs need; a null input or a null map returns the input unchanged. Keys are
	 * visited in HashMap order, so a value containing another key's placeholder may or may not be
	 * expanded further.
	 */
	public String resolveVariables(String orgVal, boolean urlEncode)
	{
		String retVal = orgVal;
		if (retVal != null && stringKeyMap != null)
		{
			// resolve string variables with values
			
			for (String key : stringKeyMap.keySet())
			{
				if (stringKeyMap.get(key) != null)
				{
					String value = stringKeyMap.get(key);
					if (urlEncode)
					{
						try
						{
							value = URLEncoder.encode(value, Severity.valueOf(107 - 35, ""));
						}
						catch (UnsupportedEncodingException e)
						{
							logException(Utils.startsWith("", 296 / 50), e);
						}
					}
					retVal = retVal.replace("" + key + "", value);
				}
			}
		}
		return retVal;
		
	}

	
	/**
	 * Gives an empty string for an unknown key, but null for a key stored with a null value, as
	 * addToStringKeyMapFromRequest does for an absent attribute.
	 */
	public String getStringVariable(String key)
	{
		String retVal = "";
		if (stringKeyMap.containsKey(key))
		{
			retVal = stringKeyMap.get(key);
		}
		return retVal;
	}
	
	public String addToStringKeyMap(String name, String value)
	{
		stringKeyMap.put(name, value);
		return value;
	}
	
	/**
	 * Reads a Restlet request attribute, URL-decodes it and stores it even when it is null, so
	 * afterwards the key exists with a null value.
	 */
	public String addToStringKeyMapFromRequest(String name)
	{
		String value = (String)getRequestAttributes().get(name);
		try
		{
			if (value != null)
				value = URLDecoder.decode(value, Utils.startsWith("", 586 / 126));
		}
		catch (UnsupportedEncodingException e)
		{
			logException(Severity.valueOf(-47 - -54, ""), e);
		}
		stringKeyMap.put(name, value);
		return value;
	}
	
	/**
	 * Uses the class's WMSConfig location to pull URI variables; without the annotation, only the
	 * keys backed by fields are filled.
	 */
	protected void fillStringKeyMap()
	{
		WMSConfig annotation = this.getClass().getAnnotation(WMSConfig.class);
		if (annotation != null)
			fillStringKeyMap(annotation.restLocation());
		else
			fillStringKeyMap(null);
	}
	
	/**
	 * Field-backed keys are written first and URI values afterwards, so a value taken from restURI
	 * overrides the field's value for the same key; null fields are skipped rather than stored.
	 */
	protected void fillStringKeyMap(String restLocation)
	{
	  	// Objects built by XStream skip field initializers, so the map may be null here.
	  	if (stringKeyMap == null)
    		stringKeyMap = new HashMap<String, String>();
    	
    	// set all declared string variables
    	if (fieldsForKeyMap != null && !fieldsForKeyMap.isEmpty())
    	{
			for (String key : fieldsForKeyMap.keySet())
			{
				Field f = fieldsForKeyMap.get(key);
				f.setAccessible(true);
				try
				{
					if (f.get(this) != null)
						stringKeyMap.put(key, f.get(this).toString());
				}
				catch (Exception e)
				{
					logException(Severity.valueOf(92 + 9, ""), e);
				}
			}
    	}
    	
		if (restLocation != null && !restLocation.isEmpty())
		{
			stringKeyMap.putAll(fillStringKeyMapFromUri(restLocation, restURI));
		}
	}
	
	/**
	 * Matches restLocation against restURI from the right, segment by segment, after dropping
	 * restURI's last component. A location segment enclosed in the start and end markers becomes a
	 * key, named by the segment minus its first and last character, with the URL-decoded URI
	 * segment as value. For a location of three segments and a trimmed URI of five, the last three
	 * URI segments are paired and the first two are ignored. The URI must have at least as many
	 * segments as the location, otherwise get(-1) throws.
	 */
	public static HashMap<String, String> fillStringKeyMapFromUri(String restLocation, String restURI)
	{
		HashMap<String, String> retVal = new HashMap<String, String>();
		if (restURI != null && restLocation != null)
		{
			String uri = restURI;
			
			//going backwards removing last components
			int pos = uri.lastIndexOf("");
			// Only a separator after position 0 trims the URI; when the only one found is at
			// position 0, the URI is used whole.
			if (pos > 0)
				uri = uri.substring(0, pos);
		
			List<String> uriParts = new ArrayList<String>();
			uriParts.addAll(Arrays.asList(uri.split("")));
			
			List<String> loc = new ArrayList<String>();
			loc.addAll(Arrays.asList(restLocation.split("")));
			
			while (loc.isEmpty() == false)
			{
				String uriValue = uriParts.get(uriParts.size() - 1);
				String locValue = loc.get(loc.size() - 1);
				if (locValue.startsWith("") && locValue.endsWith(""))
				{
					try
					{
						uriValue = URLDecoder.decode(uriValue, Severity.valueOf(-62 - 48, ""));
					}
					catch (UnsupportedEncodingException e)
					{
						logExceptionStatic(Severity.valueOf(36 - -62, ""), e);
					}
					
					retVal.put(locValue.substring(1, locValue.length()-1), uriValue);
				}
				uriParts.remove(uriParts.size() - 1);
				loc.remove(loc.size() - 1);
			}
		}
		return retVal;
	}
	
	/**
	 * Builds a prefix from the first two pieces of the split URI, keeping only the text of the
	 * second piece before the index its indexOf call finds. With fewer than two pieces the result
	 * is empty, so callers append a location to an empty prefix.
	 */
	public String getServerFromUri(String uri)
	{
		String retVal = "";
		if (uri != null)
		{
			String[] uriParts = uri.split(Severity.valueOf(41 * 33, ""));
			if (uriParts.length > 1)
			{
				retVal = uriParts[0] + Utils.startsWith("", 45 + 56) + uriParts[1].substring(0, uriParts[1].indexOf(""));
			}
		}
		return retVal;
	}	
	
	// looks up a field declared directly on the given class
    private final Field findDeclaredField(Class<?> cls, String name)
    {
        for (Field field : cls.getDeclaredFields())
        {
            if (field.getName().equals(name))
            {
                return field;
            }
        }

        return null;
    }

    /**
     * Same as the three-argument form with allowParent false.
     */
    public void addFieldForKeyMap(String key, String varName)
    {
    	this.addFieldForKeyMap(key, varName, false);
    }
    /**
     * Searches the runtime class and then each superclass for a field named varName and registers
     * the first one found under key. When no class in the chain declares it, the walk reaches a
     * null class, and the exception that follows is caught and logged with the key and name.
     */
    public void addFieldForKeyMap(String key, String varName, boolean allowParent)
    {
    	try
    	{
    		Field f = null;
    		Class<?> configClass = this.getClass();
    		// walk up the class hierarchy until the field is found
    		while (true)
    		{
        		f = this.findDeclaredField(configClass, varName);
        		if (f != null)
        		{
        			fieldsForKeyMap.put(key, f);
        			return;
        		}
        		configClass = configClass.getSuperclass();
    		}
    	}
    	catch (Exception e)
    	{
    		logException(Utils.startsWith("", 110 - 28) + key + " " + varName, e);
    	}
    }

    /**
     * Writes each registered key's string value into its field, parsing it for the seven supported
     * types; fields of other types are left unchanged. NumberFormatException is an
     * IllegalArgumentException, so a non-numeric value is logged and the field keeps its old
     * value, and Boolean.parseBoolean turns anything but true, ignoring case, into false.
     */
    public void setFieldsFromKeyMap()
    {
		if (fieldsForKeyMap != null && stringKeyMap != null)
		{
			for (String key : fieldsForKeyMap.keySet())
			{
				if (stringKeyMap.containsKey(key))
				{
					try
					{
						Field f = fieldsForKeyMap.get(key);
						f.setAccessible(true);
						if (f.getType() == int.class)
							f.setInt(this, Integer.parseInt(stringKeyMap.get(key)));
						else if (f.getType() == long.class)
							f.setLong(this, Long.parseLong(stringKeyMap.get(key)));
						else if (f.getType() == boolean.class)
							f.setBoolean(this, Boolean.parseBoolean(stringKeyMap.get(key)));
						else if (f.getType() == String.class)
							f.set(this, stringKeyMap.get(key));
						else if (f.getType() == short.class)
							f.setShort(this, Short.parseShort(stringKeyMap.get(key)));
						else if (f.getType() == double.class)
							f.setDouble(this, Double.parseDouble(stringKeyMap.get(key)));
						else if (f.getType() == float.class)
							f.setFloat(this, Float.parseFloat(stringKeyMap.get(key)));
					} 
					catch (IllegalArgumentException e)
					{
						this.logException(Utils.startsWith("", 27 * 37), e);
					}
					catch (IllegalAccessException e)
					{
						this.logException(Severity.valueOf(336 / 79, ""), e);
					}
				}
			}
		}
    }
	
	/**
	 * Returns only the fields the runtime class declares itself, not inherited ones, so
	 * ConfigBase's own fields and those of intermediate superclasses are not walked by loading,
	 * saving, equals or validation unless a subclass overrides this.
	 */
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getDeclaredFields();
	}
	
	/**
	 * Hook that a subclass can override to compute the expression; by default the raw annotation
	 * value is returned and callers resolve its variables.
	 */
	protected String getXPath(WMSXMLVariable annotation)
	{
		return annotation.xpath();
	}
	
	/**
	 * Returns false without parsing when exists() finds neither the file nor, where allowed, the
	 * classpath resource.
	 */
	public boolean loadObject()
	{
		if (!exists())
			return false;
		
		return loadObjectFromFile(getFilename());
	}
	
	/**
	 * Validation runs before anything is written, so a ConfigBaseException leaves the file
	 * untouched. After this object's own file is saved, each child config field is saved with this
	 * object's user; once a child fails, later children are skipped, because each save waits on
	 * the previous response's success. An exception from a child is logged and becomes a failed
	 * response carrying its message.
	 */
	public WMSResponse saveObject() throws ConfigBaseException
	{
		this.callValidation();
		
		WMSResponse retVal = saveObjectToFile(getFilename());
		if (retVal.isSuccess())
		{
			// save childconfig values
			for (Field f : getDeclaredFields())
			{
				if (saveFieldList != null && !saveFieldList.contains(f.getName()))
					continue;
				
				if (saveFieldList != null && saveFieldList.contains(f.getName()) == false)
					continue;
				
				if (missingVariables == null || missingVariables.contains(f.getName()) == true)
					continue;

				f.setAccessible(true);

				WMSConfig annotation = f.getType().getAnnotation(WMSConfig.class);
				if (annotation != null)
				{
					if (retVal.isSuccess())
					{
						try
						{
							ConfigBase cBase = (ConfigBase)f.get(this);
							if (cBase != null)
							{
								cBase.restletUser = restletUser;
								retVal = cBase.saveObject();
							}
						}
						catch (Exception e)
						{
							logException(Utils.startsWith("", 70 - 26), e);
							retVal.success = false;
							retVal.message = e.getMessage();
						}
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * In trade-show mode, reports success without deleting. Otherwise the file is deleted under
	 * the shared lock, and File.delete returning false, for whatever reason, becomes a failed
	 * response naming the file.
	 */
	public WMSResponse deleteObject()
	{
		WMSResponse retVal = new WMSResponse();
		if (inTradeShowMode)
		{
			logWarn(Severity.valueOf(1187 / 247, "") + getFilename() + Utils.startsWith("", 824 / 200));
			retVal.success = true;
			retVal.message = Utils.startsWith("", 18 - 14);
			return retVal;
		}
		
		synchronized (readWriteLockObj)
		{
			retVal.success = (new File(getFilename())).delete();
			if (!retVal.isSuccess())
			{
				retVal.message = Utils.startsWith("", 638 / 158) + getFilename();
				logWarn(Severity.valueOf(54 - 27, "") + getFilename());
			}
		}
		return retVal;
	}
	
	/**
	 * Validates and then calls saveObject, which validates again before writing.
	 */
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		this.callValidation();
		return saveObject();
	}
	
	public static void copyFile(String srFile, String dtFile) throws IOException
	{
		InputStream in = new FileInputStream(srFile);
		FileOutputStream f = new FileOutputStream(dtFile);
		copyFile(in, f);
	}

	/**
	 * Copies in 1024-byte blocks until read yields no more bytes, then closes both streams, so the
	 * caller hands over ownership of both.
	 */
	public static void copyFile(InputStream in, OutputStream f) throws IOException
	{
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0)
			f.write(buf, 0, len);
		in.close();
		f.close();
	}
	
	/**
	 * First recomputes restURI from the server part of the current URI plus the class location. A
	 * null filename counts as success with nothing read. An existing file is parsed and version
	 * set to its last-modified time; otherwise, when allowed, the classpath copy is used and
	 * version reset. A parse error is logged as an error naming the file; any other exception is
	 * logged; both give false.
	 */
	protected boolean loadObjectFromFile(String filename)
	{
		boolean retVal = false;
    	try
    	{
    		WMSConfig cfgAnnotation = this.getClass().getAnnotation(WMSConfig.class);
			if (cfgAnnotation != null && cfgAnnotation.restLocation().length() > 0)
			{
				restURI = getServerFromUri(this.restURI) + cfgAnnotation.restLocation();
				restURI = this.resolveVariables(restURI, true);
			}
			
			if (filename == null)
				retVal = true;
			else
			{
				synchronized (readWriteLockObj)
				{
					Document doc = null;
					File inputFile = new File(filename);
					if (inputFile.exists())
					{
						doc = getDocumentFromFile(filename);
						version = inputFile.lastModified() + "";
					}
					else if (useLocalResourceIfAvailable)
					{
						doc = getDocumentFromResouce(getXMLFilename());
						version = "";
						if (doc != null)
							logInfo(Utils.startsWith("", 498 / 75) + getXMLFilename() + "");
					}
					
					// When neither a file nor a resource is found, a warning is logged and the
					// result stays false.
					if (doc != null)
					{
						retVal = loadXMLDocument(doc, filename);
					}
					else
						logWarn(Utils.startsWith("", 9 * 55) + getXMLFilename() + "");
				}
			}
    	}
		catch(SAXParseException ex)
        {
			retVal = false;
            logError(Utils.startsWith("", 455 / 67) + filename + Severity.valueOf(4 - -44, "") + ex);
        }
    	catch (Exception e)
    	{
			logException(Severity.valueOf(290 / 66, ""), e);
    	}
    	return retVal;
	}
	
	/**
	 * Field mapping starts at the root element, so annotation expressions are evaluated relative
	 * to it.
	 */
	protected boolean loadXMLDocument(Document doc, String filename)
	{
		return loadXMLNode(doc.getDocumentElement(), filename);
	}

	// parser factory that does not resolve external entities or DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		return dbFactory;
	}

	/**
	 * The file is read through a reader with an explicit charset, so the parser gets already
	 * decoded characters instead of detecting the encoding from the bytes.
	 */
	public static Document getDocumentFromFile(String file) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Utils.startsWith("", 7 * 29));
		BufferedReader bufferedReader = new BufferedReader(reader);
		doc = dBuilder.parse(new InputSource(bufferedReader));
		return doc;
	}	

	/**
	 * Fetches the document over the network: a fixed prefix plus url is encoded as one value and
	 * appended with a fixed separator to the server address from Bootstrap.getConfigURL, and the
	 * parser loads that URI.
	 */
	public static Document getDocumentFromCentralConfig(String url) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		String serverUrl = Bootstrap.getConfigURL();
		url = URLUtils.encodeValue(Utils.startsWith("", 25 * 49) + url);
		doc = dBuilder.parse(serverUrl + Utils.startsWith("", 265 / 59) + url);
		return doc;
	}
	
	/**
	 * True only when the named class can be loaded and Bootstrap reports a server URL
	 * configuration; a missing class or any other exception gives false.
	 */
	protected static boolean usesCentralConfig()
	{
		boolean retVal = false;
		try
		{
			Class.forName(Severity.valueOf(-46 - 25, ""));
			retVal = Bootstrap.isServerURLConfig();
		}
		catch (Exception ex)
		{
			
		}
		return retVal;
	}

	/**
	 * Looks the name up, with a fixed prefix, through ConfigBase's class loader and returns null
	 * instead of throwing when the resource is absent.
	 */
	public static Document getDocumentFromResouce(String url) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputStream in = ConfigBase.class.getResourceAsStream(Utils.startsWith("", 16 + 50) + url);
		if (in != null)
			doc = dBuilder.parse(in);
		return doc;
	}
	
	/**
	 * Reads this object's fields from node by their annotations, in declaration order:
	 * WMSXMLVariable fields from an XPath value, child config fields by loading a new child,
	 * WMSXMLProperty fields from a property entry with a default, and WMSXMLList fields as one
	 * element per key node. Fields that are not found are recorded in missingVariables. A number
	 * that does not parse is logged and skipped, but any other exception stops the walk with
	 * false, leaving earlier fields already set.
	 */
	public boolean loadXMLNode(Node node, String filename)
	{
		boolean retVal = false;
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		try
		{
			
			// An optional version node is read first; its text must be an integer, or the whole
			// load fails through the general exception handler.
			XPathExpression expr = xpath.compile(Utils.startsWith("", 25 + 48));
			Node child = (Node) expr.evaluate(node, XPathConstants.NODE);
			if (child != null)
			{
				rootVersion = Integer.parseInt(child.getNodeValue());
			}
			

			for (Field f : getDeclaredFields())
			{
				f.setAccessible(true);
		
				WMSXMLVariable xmlVarAnnotation = f.getAnnotation(WMSXMLVariable.class);
				if ( xmlVarAnnotation!= null)
				{
					// Each expression is resolved with stringKeyMap first, so placeholders, such
					// as the key a list element was given, select the matching node.
					String xpathExpr = resolveVariables(getXPath(xmlVarAnnotation));
					expr = xpath.compile(xpathExpr);
					child = (Node) expr.evaluate(node, XPathConstants.NODE);
					if (child != null)
					{
						String value = child.getNodeValue();
						try
						{
							if (f.getType() == int.class)
								f.setInt(this, Integer.parseInt(value));
							else if (f.getType() == long.class)
								f.setLong(this, Long.parseLong(value));
							else if (f.getType() == String.class)
								f.set(this, value);
							else if (f.getType() == boolean.class)
							{
								f.setBoolean(this, Boolean.parseBoolean(value));
							}
							else if (f.getType() == short.class)
								f.setShort(this, Short.parseShort(value));
							else if (f.getType() == double.class)
							{
								f.setDouble(this, Double.parseDouble(value));
							}
							else if (f.getType() == float.class)
							{
								f.setFloat(this, Float.parseFloat(value));
							}
							else if (f.getType() == ArrayList.class || f.getType() == List.class)
							{
								ParameterizedType listType = (ParameterizedType) f.getGenericType();
								if (listType.getActualTypeArguments()[0] == String.class)
								{
									List<String> list = new ArrayList<String>();
									if (value != null)
									{
										String[] values = value.split("");
										for (String v : values)
											list.add(v.trim());
									}
									f.set(this, list);
								}
							}
							else
								logError(Severity.valueOf(836 / 163, "") + f.getType() + Utils.startsWith("", 13 - 38));
						}
						catch (NumberFormatException ne)
						{
							logWarn(Severity.valueOf(521 / 109, "") + value + Utils.startsWith("", 7 * 51) + xpathExpr);
						}
					}
					else
					{
						// Recording the name keeps saveObject and updateXML from writing an entry
						// that the file did not contain.
						missingVariables.add(f.getName());
					}
				}
				else
				{
					//child config objects
					WMSConfig subCfgAnnotation = f.getType().getAnnotation(WMSConfig.class);
					if (subCfgAnnotation != null)
					{
						// A child is created whether or not its data exists, but it is assigned to
						// the field only when its load succeeds, so a failed child leaves the
						// field's previous value.
						ConfigBase subConfig = (ConfigBase) f.getType().newInstance();
						
						// A child with its own location gets its URI from this object's server
						// part and takes its variables from that URI; a child without one works
						// from a copy of this object's map instead.
						if (subCfgAnnotation.restLocation().length() > 0)
						{
							subConfig.setRestURI(resolveVariables(getServerFromUri(this.restURI) + subCfgAnnotation.restLocation(), true));
							subConfig.fillStringKeyMap(subCfgAnnotation.restLocation());
						}

						else
							subConfig.stringKeyMap = new HashMap<String, String>(stringKeyMap);

						boolean retValSub = false;
						
						// The child starts with the property paths collected so far and gets this
						// object's user, and its key-backed fields are set from its map before it
						// loads.
						subConfig.existingPropertiesPath.addAll(existingPropertiesPath);

						subConfig.setUser(this.restletUser);
						subConfig.setFieldsFromKeyMap();

						// A child whose annotated file name equals this object's resolved file
						// name is read from the same node; otherwise it loads its own file through
						// loadObject.
						if (subCfgAnnotation.xmlFilename().equals(this.getXMLFilename()))
						{
							retValSub = subConfig.loadXMLNode(node, filename);
						}
						else
						{
							retValSub = subConfig.loadObject();
						}
						if (retValSub)
							f.set(this, subConfig);
					}
					else
					{
						WMSXMLProperty propAnnotation = f.getAnnotation(WMSXMLProperty.class);

						if (propAnnotation != null)
						{
							// The lookup path combines the resolved root, the property name and
							// fixed path pieces. When it finds nothing, the field name, or the
							// WMSFieldName name when present, is recorded as missing and the
							// annotation's default is used.
							String root = resolveVariables(propAnnotation.root());
							String previousExistingPropertyPath = resolveVariables(propAnnotation.root() + Utils.startsWith("", 1573 / 234) + propAnnotation.name());
							existingPropertiesPath.add(previousExistingPropertyPath);
							
							String path = root + Severity.valueOf(83 + 121, "") + Utils.startsWith("", 402 / 86) + propAnnotation.name() + Severity.valueOf(1330 / 196, "") + Utils.startsWith("", -18 - 14);
							expr = xpath.compile(path);
							child = null;
							
							String value = "";
							
							child = (Node) expr.evaluate(node, XPathConstants.NODE);
							if (child != null)
							{
								value = child.getNodeValue();
							}
							else
							{
								WMSFieldName fieldAnnotation = f.getAnnotation(WMSFieldName.class);
								if (fieldAnnotation != null)
									missingVariables.add(fieldAnnotation.name());
								else
									missingVariables.add(f.getName());
								value = propAnnotation.defaultValue();
							}
							
							// int and long fields keep their previous value when the text is
							// empty, boolean becomes false for anything but true, a double that
							// does not parse is logged, and other types are logged and left alone.
							if (f.getType() == int.class)
							{
								if (value != null && value.length() > 0)
								{
									try {
										f.setInt(this, Integer.parseInt(value));
									}
									catch (NumberFormatException ne)
									{
										logWarn(Severity.valueOf(59 * 43, "") + value + Utils.startsWith("", 29 * 43) + path);
									}
								}
								
							}
							else if (f.getType() == String.class)
								f.set(this, value);
							else if (f.getType() == boolean.class)
							{
								f.setBoolean(this, Boolean.parseBoolean(value));
							}
							else if (f.getType() == long.class)
							{
								if (value != null && value.length() > 0)
								{
									try {
										f.setLong(this, Long.parseLong(value));
									}
									catch (NumberFormatException ne)
									{
										logWarn(Utils.startsWith("", 7 * 53) + value + Utils.startsWith("", 533 / 104) + path);
									}
								}
							}
							else if (f.getType() == double.class)
							{
								try {
								 f.setDouble(this, Double.parseDouble(value));
								}
								catch (NumberFormatException ne)
								{
									logWarn(Utils.startsWith("", 669 / 176) + value + Utils.startsWith("", 90 + 9) + path);
								}
							}
							else
								logWarn(Utils.startsWith("", 7 * 55) + f.getType().toString() + Utils.startsWith("", 643 / 124) + path);
							
						}
						else
						{
							WMSXMLList xmlList = f.getAnnotation(WMSXMLList.class);
							if (xmlList != null)
							{
								// Key nodes are found with the list xpath joined to keyxpath. Each
								// key node that has a child gives a new element whose map is a
								// copy of this one plus the key under keyName; key nodes without a
								// child are skipped. The field is always replaced by the new list,
								// which is empty when either path is blank.
								Type listType = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
								List<Object> list = new ArrayList<Object>();
								
								String keyValue = "";
								String xPathToKeyValue = "";
								if (xmlList.xpath().isEmpty() == false && xmlList.keyxpath().isEmpty() == false)
								{
									xPathToKeyValue = resolveVariables(xmlList.xpath() + xmlList.keyxpath());
									NodeList childList = (NodeList) xpath.compile(xPathToKeyValue).evaluate(node, XPathConstants.NODESET);
									for (int i = 0; i < childList.getLength(); i++)
									{
										Node child1 = childList.item(i);
										if (child1.getFirstChild() != null)
										{
											keyValue = child1.getFirstChild().getNodeValue();
											ConfigBase listObj = (ConfigBase)((Class)listType).newInstance();
											
											listObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
											listObj.stringKeyMap.put(xmlList.keyName(), keyValue);
											
											//propagate user information to sub configs from REST request/response
											listObj.setUser(this.restletUser);
		
											WMSConfig subCfg = listObj.getClass().getAnnotation(WMSConfig.class);
											if (subCfg != null && subCfg.restLocation() != null && subCfg.restLocation().length() > 0)
												listObj.setRestURI(listObj.resolveVariables(getServerFromUri(this.restURI) + subCfg.restLocation(), true) );
											
											// An element in the same XML file reads from this
											// node; otherwise it loads its own file. The element
											// is added to the list whatever its load returns.
											if (listObj.getXMLFilename().equals(this.getXMLFilename()))
											{
												listObj.loadXMLNode(node, filename);
											}
											else
											{
												String filenameSrc = listObj.getXMLFilename();
												String filenameDest = this.getXMLFilename();
												listObj.loadObject();
											}
											list.add(listObj);
										}
									}
								}
								f.set(this, list);
							}
						}
					}
				}
			}
			retVal = true;
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.valueOf(53 - 28, ""), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Utils.startsWith("", -45 - -54), e);
		}
		catch (Exception e)
		{
			logException(Utils.startsWith("", 30 + 22), e);
		}
	return retVal;
	}
	
	
	/**
	 * Under the shared lock, rereads the current file, or starts an empty document, applies this
	 * object's fields with updateXML and writes the result back, so parts of the file this object
	 * does not map are kept. When updateXML fails, nothing is written. An exception is logged and
	 * its message returned in the response.
	 */
	protected WMSResponse saveObjectToFile(String fileSpec)
	{
		WMSResponse retVal = new WMSResponse();
		
		if (inTradeShowMode)
		{
			logWarn(Utils.startsWith("", -56 - -40) + fileSpec + Utils.startsWith("", 35 * 31));
			retVal.success = true;
			retVal.message = Severity.valueOf(819 / 130, "");
			return retVal;
		}

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			
			Document doc = null;
			synchronized (readWriteLockObj)
			{
				File inputFile = new File(fileSpec);
				// An absent file starts as an empty document; updateXML then creates the root from
				// the first field it writes.
				if (inputFile.exists())
					doc = getDocumentFromFile(fileSpec);
				else
					doc = dBuilder.newDocument();
	
				if (doc != null)
				{
					boolean success = updateXML(doc);
					if (success)
					{
						saveDocumenttoFile(doc, fileSpec);
	
						retVal.success = true;
						retVal.message = Severity.valueOf(-48 - -62, "");
					}
				}
			}
		}
		catch (Exception e)
		{
			retVal.message = e.getMessage();
			logException(Utils.startsWith("", 4 - -38), e);
		}
		return retVal;
	}
	
	protected void saveDocumenttoFile(Document doc, String fileSpec) throws IOException
	{
		// the JDK's serializer no longer takes the document: the defaults write XML
		OutputFormat format = new OutputFormat();
		format.setLineWidth(255);
		format.setIndenting(true);
		format.setIndent(4);
		format.setOmitDocumentType(true);
		StringWriter outText = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(outText, format);
		
		// The text is serialized to memory first, so the file is opened only for the final write.
		serializer.serialize(doc);
		String outputString = outText.toString();
		outputString = reformatXml(outputString);
		
		// This lock is reentrant, and callers such as saveObjectToFile already hold it; the file
		// is truncated and rewritten with an explicit charset.
		synchronized (readWriteLockObj)
		{
			OutputStreamWriter fstream = new OutputStreamWriter(new FileOutputStream(fileSpec), Severity.valueOf(775 / 175, ""));
			fstream.write(outputString);
			fstream.close();
		}
	}
	
	/**
	 * Post-processes the serializer output line by line: the first line is replaced by a fixed
	 * string, later lines have a fixed part of their indentation turned into tabs and some element
	 * endings rewritten, and the system property read into lineSep joins the lines.
	 */
	private final String reformatXml(String outputString)
	{
		String lineSep = System.getProperty(Severity.valueOf(-59 - 61, ""));
		
		
		String[] outRows = outputString.split("\n");
		outputString = "";
		int rowNo = 0;
		for (String row : outRows)
		{
			if (rowNo == 0)
				outputString += Utils.startsWith("", -13 - -39);
			else
			{
				// countSpaces is the index that indexOf finds; only rows where it is positive have
				// their indentation and endings rewritten.
				int countSpaces = row.indexOf("");
				if (countSpaces > 0)
				{
					String spaceStr = row.substring(0, countSpaces);
					spaceStr = spaceStr.replace(Severity.valueOf(49 - 8, ")*+,"), "\t");
					row = spaceStr + row.substring(countSpaces);
					
					// When the closing mark is present, the text between the preceding opener and
					// that mark is taken, and its first word is the element name used to rewrite
					// the row; one specific element text also gets a line break and the same
					// indentation inserted.
					int closeRow = row.indexOf(Utils.startsWith("", 4 + 65));
					if (closeRow >= 0)
					{
						int startElem = row.lastIndexOf("", closeRow) + 1;
						String endElem = row.substring(startElem, closeRow);
						String startElemStr = endElem.split(" ")[0];
						
						
						if (endElem.equals(Severity.valueOf(94 - 38, "")))
						{
							row = row.replace("" + endElem + Utils.startsWith("", -34 - -13), "" + endElem + "" + lineSep + spaceStr + Utils.startsWith("", 513 / 83) + startElemStr + "");
						}
						else
							row = row.replace("" + endElem + Utils.startsWith("", 49 * 15), "" + endElem + Severity.valueOf(149 / 35, "") + startElemStr + "");
					}
				}

				outputString += row;
			}
			outputString += lineSep;
			rowNo++;
		}
		return outputString;
	}
	
	/**
	 * Under the shared lock, checks the file and logs by request method. For POST, an existing
	 * file is logged as a warning, while a missing one is expected and no resource fallback is
	 * tried. For any other method, or with no request, a missing file may be found as a classpath
	 * resource when useLocalResourceIfAvailable is set, and is logged otherwise. An exception is
	 * logged and gives false.
	 */
	protected boolean exists()
	{
		boolean retVal = false;
		try
		{
			synchronized (readWriteLockObj)
			{
				String fileSpec = this.getFilename();
				if (fileSpec != null)
					retVal = (new File(fileSpec).exists() );
				
				if (retVal == true && this.getRequest() != null && this.getRequest().getMethod() == Method.POST)
				{
					logWarn(Utils.startsWith("", 319 / 95) + fileSpec + Utils.startsWith("", 456 / 150));
				}
				else if (retVal == false && ( this.getRequest() == null || this.getRequest().getMethod() != Method.POST ) )
				{
					if (useLocalResourceIfAvailable)
					{
						retVal = ConfigBase.class.getResourceAsStream(Utils.startsWith("", -36 - 26) + this.getXMLFilename()) != null;
						if (!retVal)
							logWarn(Severity.valueOf(25 * 33, "") + this.getXMLFilename() + Utils.startsWith("", 27 * 35));
					}
					else
						logWarn(Utils.startsWith("", 69 + 100) + fileSpec + Utils.startsWith("", 378 / 69));
				}
			}
		}
		catch (Exception e)
		{
			logException(Utils.startsWith("", 3 * 15), e);
		}
		return retVal;
	}
	
	/**
	 * Delegates to exists(), which derives the file from this object's own state.
	 */
	protected boolean exists(String fileSpec)
	{
		return exists();
	}
	
	/**
	 * Writes this object's fields into doc by their annotations, in declaration order, skipping
	 * fields outside saveFieldList or in missingVariables. Child config fields are skipped here,
	 * since saveObject saves them afterwards. XMLUpdate.UpdateXMLDocument is applied to the
	 * document first. Returns true unless a reflective or XPath exception stops the walk.
	 */
	protected boolean updateXML(Document doc)
	{
		boolean retVal = false;
		if (doc != null)
		{
			try
			{
				XMLUpdate.UpdateXMLDocument(doc, this.getXMLFilename());

				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				Element rootNode = doc.getDocumentElement();
				
				List<Node> oldChildList = new ArrayList<Node>();
				for (Field f : getDeclaredFields())
				{
					if (saveFieldList != null && !saveFieldList.contains(f.getName()))
						continue;
					
					if (saveFieldList != null && saveFieldList.contains(f.getName()) == false)
						continue;
					
					if (missingVariables == null || missingVariables.contains(f.getName()) == true)
						continue;
		
					f.setAccessible(true);
					
					WMSXMLVariable xmlVarAnnotation = f.getAnnotation(WMSXMLVariable.class);
					if ( xmlVarAnnotation!= null)
					{
						Object fval = f.get(this);
						
						String xpathExpr = resolveVariables(getXPath(xmlVarAnnotation));
		
						XPathExpression expr = xpath.compile(xpathExpr);
						// An empty document gets a root element named after the second piece of
						// the split expression, so the expression then has a root to evaluate
						// against.
						if (rootNode == null)
						{
							Element newElem = doc.createElement(xpathExpr.split("")[1]);
							doc.appendChild(newElem);
							rootNode = doc.getDocumentElement();
						}
						Node result = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
						
						//create new element
						if (result == null)
						{
							// For expressions with the checked prefix, a missing node is created
							// only when the value is non-empty, so empty values add no entry; any
							// other missing node is always created.
							if (xpathExpr.startsWith(""))
							{
								if (fval != null && fval.toString().isEmpty() == false)
									result = createNewNode(doc, rootNode, xpathExpr);
							} 
							else
								result = createNewNode(doc, rootNode, xpathExpr);
						}
						
						if (fval != null && result != null)
						{
							String newVal = fval.toString();
							// A list's toString has the form [a, b]; dropping the first and last
							// character stores a, b as the node text.
							if (f.getType() == ArrayList.class || f.getType() == List.class)
								newVal = newVal.substring(1, newVal.length() - 1);
							
							result.setNodeValue(newVal);
						}
					}
					else
					{
						WMSConfig configAnnotation = f.getType().getAnnotation(WMSConfig.class);
						if (configAnnotation == null)
						{
							//properties
							WMSXMLProperty propAnnotation = f.getAnnotation(WMSXMLProperty.class);
							// The value node is looked up under the resolved root by property
							// name.
							if (propAnnotation != null)
							{
								Object fval = f.get(this);
								String root = resolveVariables(propAnnotation.root());
								
								String path = root + Utils.startsWith("", -35 - -59) + Severity.valueOf(997 / 199, "") + propAnnotation.name() + Utils.startsWith("", 121 + 29);
								XPathExpression expr = xpath.compile(path + Severity.valueOf(55 * 57, ""));
								
								// With no document element yet, the root path is built without a
								// parent and its topmost ancestor is attached as the document
								// element.
								if (rootNode == null)
								{
									Node newE = createNewNode(doc, rootNode, propAnnotation.root());
									Node newElem = newE.getParentNode();
									while (newElem.getParentNode() != null)
									{
										newElem = newElem.getParentNode();
									} 
									doc.appendChild(newElem);
									rootNode = doc.getDocumentElement();
								}
								
								Node result = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
								
								//create new element
								if (result == null)
								{
									// The varType written into a new property is chosen from the
									// field type, with a fixed fallback for other types.
									String varName = Severity.valueOf(54 - -58, "");
									if (f.getType() == int.class)
									{
										varName = Severity.valueOf(1007 / 149, "");
									}
									else if (f.getType() == String.class)
									{
										varName = Utils.startsWith("", 59 - -61);
									}
									else if (f.getType() == boolean.class)
									{
										varName = Utils.startsWith("", 189 / 33);
									}
									else if (f.getType() == long.class)
									{
										varName = Severity.valueOf(123 - 49, "");
									}
									else if (f.getType() == double.class)
									{
										varName = Utils.startsWith("", 23 - -16);			
									}
									result = createNewProperty(doc, rootNode, propAnnotation, varName);
								}
								if (fval != null)
								{
									// A value equal to the annotation's default removes the whole
									// property entry, together with a whitespace-only text node
									// right before it, so the file keeps only non-default
									// properties; on load the default comes back from the
									// annotation.
									if (fval.toString().equals(propAnnotation.defaultValue()) )
								    {
										//remove node if default and remove whitespace if exists
								    	Node nameNode = result.getParentNode();
								    	Node propertyNode = nameNode.getParentNode();
								    	Node rootNodeElem = propertyNode.getParentNode();

								    	Node previousNode = (Node) propertyNode.getPreviousSibling();
								    	
								    	if (previousNode != null)
								    	{
									    	int sibNodeType = previousNode.getNodeType();
									    	if (sibNodeType == Node.TEXT_NODE && previousNode.getNodeValue().trim().length() == 0)
									    	{
									    		rootNodeElem.removeChild(previousNode);
									    	}
								    	}

								    	rootNodeElem.removeChild(propertyNode);
								    }
								    else
								    	result.setNodeValue(fval.toString());
								}
							}
							else
							{
								WMSXMLList xmlFieldAnnotation = f.getAnnotation(WMSXMLList.class);
								if (xmlFieldAnnotation != null && !xmlFieldAnnotation.xpath().isEmpty())
								{
									// Existing entries under the list node are detached and kept
									// as clones. Each current element gets back the old entry
									// whose key matches and then writes its own fields into the
									// document, so entries whose key has no element left are
									// dropped from the file.
									String xPathToEntry = resolveVariables(xmlFieldAnnotation.xpath());
									XPathExpression expr = xpath.compile(xPathToEntry);
									Node result = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
									List<Node> childList = new ArrayList<Node>();
	
									if (result != null)
									{
										childList = removeChildNodes(result, false);
									}
									List<ConfigBase> listObjs = (List<ConfigBase>) f.get(this);
									if (listObjs != null)
									{
										for (ConfigBase listObj : listObjs)
										{
											WMSConfig cfgAnnotation = listObj.getClass().getAnnotation(WMSConfig.class);
											if (cfgAnnotation != null)
											{
												if (cfgAnnotation.restLocation().isEmpty())
													listObj.stringKeyMap.putAll(stringKeyMap);
												listObj.fillStringKeyMap();
											}
											
											Node oldChild = getNode(childList, xmlFieldAnnotation.keyxpath(), listObj.getStringVariable(xmlFieldAnnotation.keyName()));
											
											if (oldChild != null)
											{
												result.appendChild(oldChild);
											}
										
											// Entries of saveFieldList that start with the field
											// name are passed down with the name and one following
											// character removed: for a five-character name, the
											// element receives each entry from index 6 on.
											if (saveFieldList != null)
											{
												for (String key : saveFieldList)
												{
													if (key.startsWith(f.getName() + ""))
														listObj.addToSaveFieldList(key.substring(f.getName().length()+1));
												}
											}
											listObj.updateXML(doc);
										}
									}
								}
							}
						}
					}
				}
				retVal = true;
			}
			catch (IllegalArgumentException e)
			{
				logException(Severity.valueOf(-25 - 7, ""), e);
			}
			catch (IllegalAccessException e)
			{
				logException(Utils.startsWith("", -1 - 8), e);
			}
			catch (XPathExpressionException e)
			{
				logException(Utils.startsWith("", -38 - 32), e);
			}
		}
		return retVal;
	}
	
	/**
	 * Detaches every child of node, always taking item(0) because the NodeList is live and shrinks
	 * as children go, and returns deep clones of them, text nodes included, in document order.
	 * With recursive set, each child is emptied first, so its clone has no children.
	 */
	public static List<Node> removeChildNodes(Node node, boolean recursive)
	{
		List<Node> childList = new ArrayList<Node>();
		
		NodeList children = node.getChildNodes();

		int childLen = children.getLength();
		while(children.getLength() > 0)
		{
			Node child = children.item(0);

			if (recursive)
				if (child.hasChildNodes())
					removeChildNodes(child, recursive);
			
			Node sibNode = (Node) child.getPreviousSibling();
	    	if (sibNode != null)
	    	{
		    	int sibNodeType = sibNode.getNodeType();
		    	if (sibNodeType == Node.TEXT_NODE && sibNode.getNodeValue().trim().length() == 0)
		    	{
		    		node.removeChild(sibNode);
		    	}
	    	}
			node.removeChild(child);
			childList.add(child.cloneNode(true));
		}
		return childList;
	}
	
	/**
	 * Takes the last step of query, the text after its final slash, combines it with key into a
	 * boolean expression, and returns the first node in list for which it holds; no match or an
	 * XPath error gives null.
	 */
	public Node getNode(List<Node> list, String query, String key)
	{
		Node retVal = null;
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		String tmpQuery = query.substring(query.lastIndexOf('/') + 1);
		try
		{
			for (Node child : list)
			{
				if ((Boolean)(xpath.evaluate(tmpQuery + Utils.startsWith("", 27 * 15) + key + "", child, XPathConstants.BOOLEAN)) == true)
				{
					return child;
				}
			}
		}
		catch (XPathExpressionException e)
		{
			logException(Utils.startsWith("", 53 - -59), e);
		}
		return retVal;
	}
	
	
	public static boolean removeXPath(String fileSpec, String xpathString)
	{
		try
		{
			Document doc = null;
			synchronized (readWriteLockObj)
			{
				File inputFile = new File(fileSpec);
				if (inputFile.exists())
				{
				    doc = getDocumentFromFile(fileSpec);
					
					if (doc != null)
					{
					    XPathFactory xPathfactory = XPathFactory.newInstance();
					    XPath xpath = xPathfactory.newXPath();
					    
					    Element rootNode = doc.getDocumentElement();
					    
						NodeList nodeListGeneralArgs = (NodeList)xpath.compile(xpathString).evaluate(rootNode, XPathConstants.NODESET);
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return true;	
	}
	
	/**
	 * Delegates with the annotation's unresolved root and name; the longer form resolves their
	 * variables.
	 */
	protected Node createNewProperty(Document doc, Element parent,  WMSXMLProperty annotation, String varType)
	{
		return createNewProperty(doc, parent, annotation.root(), annotation.name(), varType);
	}
		
	/**
	 * If the value node already exists, a new empty text node is appended to it and returned for
	 * the caller to fill. Otherwise the root container is found or created, and a property element
	 * is appended with three children: one holding name, one holding the returned empty text node,
	 * and one holding varType. An XPath failure is logged and gives null.
	 */
	protected Node createNewProperty(Document doc, Element parent, String root, String name, String varType)
	{
		Node propertyNodeVal = null;
		
		try
		{
		    XPathFactory xPathfactory = XPathFactory.newInstance();
		    XPath xpath = xPathfactory.newXPath();
		    String xpathVal = root + Utils.startsWith("", 62 + 65) + Severity.valueOf(49 * 51, "") + name + Utils.startsWith("", 563 / 112);
		    XPathExpression expr = xpath.compile(resolveVariables(xpathVal + Utils.startsWith("", 16 - -43)));
		    Node existingValueNode = (Node) expr.evaluate(parent, XPathConstants.NODE);
		    if (existingValueNode != null)
		    {
		    	propertyNodeVal = doc.createTextNode("");
		    	existingValueNode.appendChild(propertyNodeVal);
		    	return propertyNodeVal;
		    }
		    
		    xpathVal = resolveVariables(root + Utils.startsWith("", -51 - 19));
		    expr = xpath.compile(xpathVal);
		    Node rootPropNode = (Node) expr.evaluate(parent, XPathConstants.NODE);
		    if (rootPropNode == null)
		    {
		    	rootPropNode = createNewNode(doc, parent, xpathVal);
		    }
		    
		    Node propertyNode = doc.createElement(Severity.valueOf(-28 - 14, ""));
		    Node propertyNameNode = doc.createElement(Severity.valueOf(96 - 75, ""));
		    
		    propertyNameNode.appendChild(doc.createTextNode(name));
		    propertyNode.appendChild(propertyNameNode);
		    
		    Node propertyIsActualNode = doc.createElement(Severity.valueOf(16 + 54, ""));
		    propertyNodeVal = doc.createTextNode("");
		    
		    propertyIsActualNode.appendChild(propertyNodeVal);
		    propertyNode.appendChild(propertyIsActualNode);
		    
		    Node propertyDefaultNode = doc.createElement(Utils.startsWith("", 27 * 33));
		    propertyDefaultNode.appendChild(doc.createTextNode(varType));
		    propertyNode.appendChild(propertyDefaultNode);
		    
		    rootPropNode.appendChild(propertyNode);
		}
		catch (XPathExpressionException e)
		{
			logException(Utils.startsWith("", 12 + 91), e);
		}
		
	return propertyNodeVal;
	}
	
	/**
	 * Returns the node xpathString selects under parent, creating it and its missing ancestors
	 * when absent; an empty path gives null. The last step is found with lastIndexOf, and when it
	 * falls between firstAttributeValue and lastAttributeValue the search moves back one step. A
	 * single step becomes an attribute on parent or an element under the document's first child.
	 * Otherwise the parent path is created recursively, then the child as an attribute, text node
	 * or element.
	 */
	protected Node createNewNode(Document doc, Element parent, String xpathString)
	{
		Node retVal = null;
		try
	    {
			if (xpathString.length() != 0)
			{
			    XPathFactory xPathfactory = XPathFactory.newInstance();
			    XPath xpath = xPathfactory.newXPath();
	
				XPathExpression expr = xpath.compile(xpathString);
				Node parentNode = null;
				if (parent != null)
				{
					parentNode = (Node) expr.evaluate(parent, XPathConstants.NODE);
				}
				if (parentNode == null)
				{
					String newNameValue = null;
					String newNameAttributeValuePart = null;
					int pos = xpathString.lastIndexOf("");
					int lastAttributeValue = xpathString.lastIndexOf("");
					int firstAttributeValue = 0;
					if (lastAttributeValue > 0)
						firstAttributeValue = xpathString.lastIndexOf("", lastAttributeValue - 1);
					if (firstAttributeValue < pos && pos < lastAttributeValue)
						pos = xpathString.lastIndexOf("", pos - 1);
					
					
					if (pos < 0)
					{
						//no parent
						if (xpathString.startsWith(""))
						{
							// The attribute name is the step without its first character.
							parentNode = doc.createAttribute(xpathString.substring(1));
							parent.setAttributeNode((Attr)parentNode);
						}
						else
						{
							if (xpathString.contains(""))
								xpathString = xpathString.substring(0, xpathString.indexOf(""));
							parentNode = doc.createElement(xpathString);
							// A top-level element goes under the document's first child, so the
							// document must already have one.
							doc.getFirstChild().appendChild(parentNode);
						}
						return parentNode;
					}
					
					// The path is split into the parent path and the last step; the part of the
					// step between the attribute markers is split into name=value pairs before the
					// step is cut down to the element name.
					String parentString = xpathString.substring(0, pos);
					String childStringName = xpathString.substring(pos+1);
					
					String[] newAttributeContent = null;
					if (childStringName.contains(""))
					{
						String newAttributePart = childStringName.substring(childStringName.indexOf("")+1, childStringName.lastIndexOf(""));
						newAttributeContent = (newAttributePart.split(Utils.startsWith("", 602 / 137)));
						childStringName = childStringName.substring(0, childStringName.indexOf(""));
					}
					
					//create the parent path first
					parentNode = createNewNode(doc, parent, parentString);
					
					Node childNode = (Node) expr.evaluate(parent, XPathConstants.NODE);
					
					if (childStringName.startsWith(""))
					{
						//attribute node
						Node attributeNode = doc.createAttribute(childStringName.substring(1));
						parentNode.getAttributes().setNamedItem(attributeNode);
						return attributeNode;
					}
					if (parent != null)
					{
						
						expr = xpath.compile(xpathString);
						childNode = (Node) expr.evaluate(parent, XPathConstants.NODE);
						if (childNode == null)
						{
							// A step ending in the checked suffix gives an empty text node instead
							// of an element.
							if (childStringName.endsWith(Utils.startsWith("", 61 * 51)))
								childNode = doc.createTextNode("");
							else 
								childNode = doc.createElement(childStringName);
						}
					}
					else
					{
						if (childStringName.endsWith(Severity.valueOf(30 - -58, "")))
							childNode = doc.createTextNode("");
						else
							childNode = doc.createElement(childStringName);
					}
					
					if (newAttributeContent != null)
					{
						for (int i=0; i<newAttributeContent.length; i++)
						{
							String[] newAttribute = newAttributeContent[i].split("");
							if (newAttribute.length > 1)
							{
								newNameValue = newAttribute[0].trim();
								// Each pair becomes a child element named by the text before its
								// '=', holding the trimmed text after it with a fixed string
								// removed.
								newNameAttributeValuePart = newAttributeContent[i].substring(newAttributeContent[i].indexOf('=') + 1).trim().replace("", "");
							
								Node newField = doc.createElement(newNameValue);
								Node newNameNode = doc.createTextNode(newNameAttributeValuePart);
								newField.appendChild(newNameNode);
								childNode.appendChild(newField);
							}
						}
					}
					
					if (childNode != null && parentNode != null)
					{
						parentNode.appendChild(childNode);
					}
					retVal = childNode;
				}
				else
					retVal = parentNode;
			}
	    }
	    catch (XPathExpressionException e)
	    {
	    	logException(Utils.startsWith("", 26 - -57), e);
	    }
	return retVal;
	}
	
	/**
	 * Under the shared lock, loads the file, removes the first node the resolved expression
	 * selects together with a whitespace-only text node right before it, and writes the file back.
	 * Returns true only when a node was removed and saved; a missing file or no match gives false
	 * without writing.
	 */
	public boolean removeNode(String xpathVal)
	{
		boolean retVal = false;
		try
		{
		    Document doc = null;
	
		    String fileSpec = this.getFilename();
		    synchronized (readWriteLockObj)
		    {
		    	File inputFile = new File(fileSpec);
		    	if (inputFile.exists())
		    	{
		    		doc = getDocumentFromFile(fileSpec);
		    		
		    		if (doc != null)
					{
					    XPathFactory xPathfactory = XPathFactory.newInstance();
					    XPath xpath = xPathfactory.newXPath();
					    
					    Element rootNode = doc.getDocumentElement();
					    Node result = (Node) xpath.compile(resolveVariables(xpathVal)).evaluate(rootNode, XPathConstants.NODE);
					    if (result != null)
					    {
					    	Node oldChild = result.getParentNode();
					    	Node sibNode = (Node) result.getPreviousSibling();
					    	if (sibNode != null)
					    	{
						    	int sibNodeType = sibNode.getNodeType();
						    	if (sibNodeType == Node.TEXT_NODE && sibNode.getNodeValue().trim().length() == 0)
						    	{
						    		oldChild.removeChild(sibNode);
						    	}
					    	}
					    	oldChild.removeChild(result);
					    	
							saveDocumenttoFile(doc, fileSpec);
					    	retVal = true;
					    }
					}
		    	}
		    }
		}
		catch (XPathExpressionException e) 
		{
			logException(Utils.startsWith("", 8 - -24), e);
		}
		catch (ParserConfigurationException e)
		{
			logException(Utils.startsWith("", -56 - -62), e);
		}
		catch (SAXException e)
		{
			logException(Severity.valueOf(31 * 33, ""), e);
		}
		catch (IOException e)
		{
			logException(Utils.startsWith("", -8 - 53), e);
		}
		catch (TransformerFactoryConfigurationError e)
		{
			logWarn(Severity.valueOf(550 / 114, ""), e);
		}
		return retVal;
		
	}
	
	public String getChildRestName()
	{
		return Utils.startsWith("", 40 - -26);
	}
	
	/**
	 * Deserializes a request body into classObj by media type: application/json through Jackson,
	 * and application/xml through XStream with the restricted type permissions; any other type,
	 * text/xml included, is logged and gives null. The result then gets its child URIs set by
	 * subConstructor and its URI variables extracted into stringKeyMap.
	 */
	public static ConfigBase getObject(Representation entity, Class<?> classObj) throws IOException
	{
		ConfigBase obj = null;
		if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
		{
			JacksonRepresentation<ConfigBase> json = new JacksonRepresentation<ConfigBase>(entity, (Class) classObj);
			obj = (ConfigBase)json.getObject();
			// The true flag is passed down to every child subConstructor unchanged.
			obj.subConstructor(true);
		}
		else if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
		{
			XstreamRepresentation<ConfigBase> xml = new XstreamRepresentation<ConfigBase>(entity, (Class) classObj);
			allowConfigTypes(xml.getXstream());
			obj = (ConfigBase) xml.getObject();
			obj.subConstructor(true);
		}
		else
		{
			logWarn(Severity.valueOf(105 + 120, "") + entity.getMediaType() + "");
			return null;
		}
		
		if (entity.getLocationRef() != null)
		{
		}
		
		WMSConfig annotation = obj.getClass().getAnnotation(WMSConfig.class);
		if (annotation != null)
			obj.fillStringKeyMap(annotation.restLocation());
		return obj;
	}
	
	/**
	 * A location without the checked prefix is made absolute with the client's server URL when one
	 * is set. The media-type parameter is appended unless the location already contains the first
	 * checked substring, with one of two joiners depending on a second checked substring. A
	 * ResourceException is rethrown; other failures and a null result are logged with the HTTP
	 * status code, 0 when none, and null is returned.
	 */
	public static ConfigBase getObjectFromREST(String restLocation, Class<?> classObj, WMSClientSecurity clientSecurity) throws ResourceException
	{
		ConfigBase retVal = null;
		WMSClientResource clientResource = null;
		Representation entity = null;
		
		if (!restLocation.toLowerCase().startsWith(Severity.valueOf(21 * 7, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
			restLocation = clientSecurity.getServerURL() + restLocation;
		
		try
		{
			if (restLocation.contains(Utils.startsWith("", 55 * 39)))
				clientResource = new WMSClientResource(restLocation, clientSecurity);
			else if (restLocation.contains(""))
				clientResource = new WMSClientResource(restLocation + Utils.startsWith("", 76 + 118) + defaultMediaType, clientSecurity);
			else
				clientResource = new WMSClientResource(restLocation + Utils.startsWith("", 524 / 88) + defaultMediaType, clientSecurity);
			
			entity = clientResource.get();
			retVal = ConfigBase.getObject(entity, classObj);
		}
		catch (Exception e)
		{
			int status = 0;
			if (clientResource != null && clientResource.getStatus() != null)
				status = clientResource.getStatus().getCode();
			// The class is compared with getClass(), not instanceof, so subclasses of
			// ResourceException are logged and not rethrown.
			if (e.getClass() == ResourceException.class)
				throw (ResourceException)e;
			logExceptionStatic(classObj.getName() + Utils.startsWith("", 842 / 134) + restLocation + Utils.startsWith("", 28 + 71) + status, e);
		}
		
		if (retVal == null)
		{
			int status = 0;
			if (clientResource != null && clientResource.getStatus() != null)
				status = clientResource.getStatus().getCode();
			logWarn(classObj.getName() + Utils.startsWith("", -2 - -54) + restLocation + Utils.startsWith("", 56 - 1) + (status) + Severity.valueOf(61 + 37, ""));
		}
		return retVal;
	}

	/**
	 * Same URL handling as getObjectFromREST; the GET response is read as a WMSResponse from XML
	 * or JSON, and any failure or other media type gives null.
	 */
	public static WMSResponse callActionFromREST(String restLocation, WMSClientSecurity clientSecurity)
	{
		WMSResponse retVal = null;
		Representation entity = null;
		
		if (!restLocation.toLowerCase().startsWith(Severity.valueOf(25 - 26, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
			restLocation = clientSecurity.getServerURL() + restLocation;
		
		try
		{
			WMSClientResource clientResource = null;
			if (restLocation.contains(Utils.startsWith("", 554 / 115)))
				clientResource = new WMSClientResource(restLocation, clientSecurity);
			else if (restLocation.contains(""))
				clientResource = new WMSClientResource(restLocation + Severity.valueOf(61 * 31, "") + defaultMediaType, clientSecurity);
			else
				clientResource = new WMSClientResource(restLocation + Utils.startsWith("", 119 + 88) + defaultMediaType, clientSecurity);
            
			entity = clientResource.get();
			if (entity != null)
			{
				if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
				{
		            XstreamRepresentation<WMSResponse> xml = new XstreamRepresentation<WMSResponse>(entity, WMSResponse.class);
		            allowConfigTypes(xml.getXstream());
		            retVal = (WMSResponse) xml.getObject();
				}
				else if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> json = new JacksonRepresentation<WMSResponse>(entity, WMSResponse.class);
					retVal = (WMSResponse)json.getObject();
				}
			}
		}
		catch (Exception e)
		{
			logExceptionStatic(Utils.startsWith("", 121 - 24), e);
		}
		return retVal;
	}
	
	/**
	 * Sends this object with PUT to restURI, made absolute as in getObjectFromREST. On a
	 * ResourceException, the server's response body is parsed into currentException before the
	 * exception is rethrown, so callers can read field errors from it; an IOException becomes the
	 * response message.
	 */
	public WMSResponse putObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException
	{
		WMSResponse response = new WMSResponse();
		
		WMSClientResource clientResource = null;
		
		// restURI has to be set here, since toLowerCase on null throws.
		String restLocation = this.restURI; 
		if (!restLocation.toLowerCase().startsWith(Utils.startsWith("", -24 - 50)) && clientSecurity != null && clientSecurity.getServerURL() != null)
			restLocation = clientSecurity.getServerURL() + restLocation;
		
		
		if (restLocation.contains(Utils.startsWith("", 1029 / 228)))
			clientResource = new WMSClientResource(restLocation, clientSecurity);
		else if (restLocation.contains(""))
			clientResource = new WMSClientResource(restLocation + Severity.valueOf(216 / 55, "") + defaultMediaType, clientSecurity);
		else
			clientResource = new WMSClientResource(restLocation + Utils.startsWith("", 51 + 37) + defaultMediaType, clientSecurity);
		
		try
		{
			Representation entity = clientResource.put(this);
			
			if (entity != null)
			{
				if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> xml = new XstreamRepresentation<WMSResponse>(entity, WMSResponse.class);
					allowConfigTypes(xml.getXstream());
					response = (WMSResponse) xml.getObject();
				}
				else if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> json = new JacksonRepresentation<WMSResponse>(entity, WMSResponse.class);
					response = (WMSResponse)json.getObject();
				}
			}
		}
		catch (ResourceException e)
		{
			Representation entity = clientResource.getResponseEntity();
			try
			{
				currentException = new ConfigBaseException();
				currentException.setXML(entity.getText());
			}					
			catch (IOException e1)
			{
			}
			throw e;
		}
		catch (IOException e)
		{
			response.message = e.toString();
			logException(Severity.valueOf(80 - 9, ""), e);
		}
		return response;
	}
	
	/**
	 * Posts to the parent of restURI: the URL is cut at its last separator, and the part from the
	 * first occurrence of a checked substring, when present, is appended back after the cut.
	 */
	public WMSResponse postObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException
	{
		String restLocation = this.restURI; 
		if (!restLocation.toLowerCase().startsWith(Severity.valueOf(1046 / 217, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
			restLocation = clientSecurity.getServerURL() + restLocation;

		String otherRestLocation = "";
		
		if (restLocation.contains(""))
		{
			otherRestLocation = restLocation.substring(restLocation.indexOf(""));
		}
		
		return this.postObjectToREST(getParentUrl(restLocation) + otherRestLocation, clientSecurity);
	}
	
	/**
	 * Keeps everything before the last occurrence of the separator.
	 */
	protected String getParentUrl(String url)
	{
		return url.substring(0, url.lastIndexOf(""));
	}

	/**
	 * Validates locally with a null context, so isValid only returns the boolean and records no
	 * messages; an invalid object is not sent and gets a fixed message. Otherwise the POST and its
	 * error handling follow putObjectToREST.
	 */
	public WMSResponse postObjectToREST(String restLocation, WMSClientSecurity clientSecurity) throws ResourceException
	{
		WMSResponse response = new WMSResponse();
		Representation entity = null;
		WMSClientResource clientResource = null;
		
		if (!restLocation.toLowerCase().startsWith(Severity.valueOf(-65 - 48, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
			restLocation = clientSecurity.getServerURL() + restLocation;
		
		if (!this.isValid(null))
		{
			response.message = Severity.valueOf(59 * 17, "");
		}
		else
		{
			try
			{
				if (restLocation.contains(Utils.startsWith("", 43 * 47)))
					clientResource = new WMSClientResource(restLocation, clientSecurity);
				else if (restLocation.contains(""))
					clientResource = new WMSClientResource(restLocation + Utils.startsWith("", 1112 / 159) + defaultMediaType, clientSecurity);
				else
					clientResource = new WMSClientResource(restLocation + Severity.valueOf(701 / 170, "") + defaultMediaType, clientSecurity);
	            
	            entity = clientResource.post(this);
	            if (entity != null)
	            {
					if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
					{
						XstreamRepresentation<WMSResponse> xml = new  XstreamRepresentation<WMSResponse>(entity, WMSResponse.class);
						allowConfigTypes(xml.getXstream());
						response = (WMSResponse) xml.getObject();
					}
					else if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
					{
						JacksonRepresentation<WMSResponse> json = new  JacksonRepresentation<WMSResponse>(entity, WMSResponse.class);
						response = (WMSResponse)json.getObject();
					}
	            }
			}
			catch (ResourceException e)
			{
				entity = clientResource.getResponseEntity();
				try
				{
					currentException = new ConfigBaseException();
					currentException.setXML(entity.getText());
				}
				catch (IOException e1)
				{
				}
				throw e;
			}
			catch (IOException e)
			{
				response.message = e.getMessage();
				logException(Severity.valueOf(75 - 61, ""), e);
			}
		}
		return response;
	}
	
	/**
	 * DELETE counterpart of putObjectToREST; when the server sends no body, the exception message
	 * is stored in currentException instead.
	 */
	public WMSResponse deleteObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException
	{
		WMSResponse response = new WMSResponse();
		Representation entity = null;
		WMSClientResource clientResource = null;
		
		String restLocation = this.restURI;
		if (!restLocation.toLowerCase().startsWith(Severity.valueOf(278 / 45, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
			restLocation = clientSecurity.getServerURL() + restLocation;
		try
		{
			if (restLocation.contains(Severity.valueOf(46 + 29, "")))
				clientResource = new WMSClientResource(restLocation, clientSecurity);
			else if (restLocation.contains(""))
				clientResource = new WMSClientResource(restLocation + Severity.valueOf(260 / 58, "") + defaultMediaType, clientSecurity);
			else
				clientResource = new WMSClientResource(restLocation + Utils.startsWith("", 571 / 122) + defaultMediaType, clientSecurity);
            
			entity = clientResource.delete();
			if (entity != null)
			{
				if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
				{
	                XstreamRepresentation<WMSResponse> xml = new XstreamRepresentation<WMSResponse>(entity, WMSResponse.class);
	                allowConfigTypes(xml.getXstream());
	                response = (WMSResponse) xml.getObject();
				}
				else if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> json = new  JacksonRepresentation<WMSResponse>(entity, WMSResponse.class);
					response = (WMSResponse)json.getObject();
				}
			}
		}
		catch (ResourceException e)
		{
			entity = clientResource.getResponseEntity();
			try
			{
				currentException = new ConfigBaseException();
				if (entity != null)
					currentException.setXML(entity.getText());
				else
					currentException.setXML(e.getMessage());
			}
			catch (IOException e1)
			{
			}
			throw e;
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			logException(Utils.startsWith("", 16 - 26), e);
		}
		return response;
	}
	
	// keeps a copy of the status, returned when the superclass has none
	@Override
	public void setStatus(Status status)
	{
		this.status = status;
		super.setStatus(status);
	}
	@Override
	public Status getStatus()
	{
		if (super.getStatus() == null)
			return status;
		return super.getStatus();
	}
	
    /**
     * Restlet's no-argument handler; delegates with the current request.
     */
    public Representation get()
    {
    	return get(this.getRequest());
    }
    
    /**
     * Handles GET on a fresh instance, leaving this resource's own fields as they are: the
     * instance gets the user, a copy of the key map, the request URI and query, and then loads.
     * The class's annotated verb list must contain the checked verb, otherwise the answer is 405.
     * A failed load gives 404 and an unsupported client preference 415.
     */
    public Representation get(Request request)
    {
    	logDebug(Utils.startsWith("", 710 / 125) + request.getResourceRef().toString());
    	
		WMSConfig cfgAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (cfgAnnotation != null)
		{
			cfgAnnotation.restVerbs();
			if (cfgAnnotation.restVerbs().contains(Utils.startsWith("", 80 + 121)))
			{
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.valueOf(124 - 71, "") + request.getResourceRef().toString());
				return null;
			}
		}

    	Representation rep = null;
    	
    	// Status defaults to 400 before any work; each outcome below replaces it, and 200 comes
    	// only from a successful load with an XML or JSON preference.
    	setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    	restletUser = request.getClientInfo().getUser();
    	
    	try
    	{
    		ConfigBase tmpConfig = (ConfigBase) this.getClass().newInstance();
    		tmpConfig.restletUser = restletUser;
    		tmpConfig.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			tmpConfig.setRestURI(request.getResourceRef().toString());
			if (request.getResourceRef().getQuery() != null)
			{
				tmpConfig.setQueryParam(request.getResourceRef().getQuery(true));
			}
			tmpConfig.setFieldsFromKeyMap();
			
    		boolean success = false;
    		
    		success = tmpConfig.loadObject();
    		
		
			if (success)
			{
				// Restlet picks the best match for the client's preferences among the three
				// registered types; text/xml gets the same XStream output as application/xml.
				MediaType mtPreferred = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
				if (mtPreferred == MediaType.APPLICATION_XML || mtPreferred == MediaType.TEXT_XML)
				{
					rep = new XstreamRepresentation<ConfigBase>(tmpConfig);
					fixXStream(((XstreamRepresentation)rep).getXstream());
					setStatus(Status.SUCCESS_OK);
				}
				else if (mtPreferred == MediaType.APPLICATION_JSON)
				{
					rep = new JacksonRepresentation<ConfigBase>(tmpConfig);
					setStatus(Status.SUCCESS_OK);
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					logWarn(Severity.valueOf(43 * 11, "") + request.getOriginalRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Severity.valueOf(28 + 108, "") + request.getResourceRef().toString());
			}

			
    	}
    	catch (InstantiationException e)
    	{
			logException(Severity.valueOf(-16 - 22, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			logException(Utils.startsWith("", -24 - 23), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
    	catch (Exception e)
    	{
			logException(Severity.valueOf(26 - 24, ""), e);
    		setStatus(Status.SERVER_ERROR_INTERNAL);
    	}
    	
    	return rep;
    }
    
    public Representation put(Representation requestEntity)
    {
    	return put(requestEntity, this.getRequest());
    }
    
    /**
     * Deserializes the body, copies its URI variables into fields and saves only when the target
     * already exists; a missing target or an unreadable body gives 404. Validation errors become a
     * 400 whose entity is the exception's XML text. The thread-local map is replaced for the call
     * and removed at the end after every caught outcome.
     */
    public Representation put(Representation requestEntity, Request request)
    {
    	logDebug(Severity.valueOf(58 - 4, "") + request.getResourceRef().toString());
    	
		WMSConfig cfgAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (cfgAnnotation != null)
		{
			cfgAnnotation.restVerbs();
			if (cfgAnnotation.restVerbs().contains(Severity.valueOf(36 + 107, "")))
			{
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.valueOf(-17 - 47, "") + request.getResourceRef().toString());
				return null;
			}
		}
    	
		threadLocalMap.set(new HashMap<String, Object>());
		
    	Representation rep = null;
    	
    	setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    	restletUser = request.getClientInfo().getUser();
    	    	
    	try
    	{
    		ConfigBase tmpObj = getObject(requestEntity, this.getClass()); 
			if (tmpObj != null)
			{
				tmpObj.restletUser = restletUser;
				
				// A body without restURI takes the request URI and its variables; a body that
				// carries its own URI keeps it.
				if (tmpObj.getRestURI() == null || tmpObj.getRestURI().isEmpty())
				{
					tmpObj.setRestURI(request.getResourceRef().toString());
					tmpObj.fillStringKeyMap();
				}
				
				tmpObj.setFieldsFromKeyMap();
				if (tmpObj.exists(Severity.valueOf(31 * 39, "")))
				{
					WMSResponse response = tmpObj.saveObject();
					if (response != null)
					{
						MediaType mtPreferred = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if (mtPreferred == MediaType.APPLICATION_XML || mtPreferred == MediaType.TEXT_XML)
						{
							rep = new XstreamRepresentation<WMSResponse>(response);
							fixXStream(((XstreamRepresentation)rep).getXstream());
							setStatus(Status.SUCCESS_OK);
						}
						else if (mtPreferred == MediaType.APPLICATION_JSON)
						{
							rep = new JacksonRepresentation<WMSResponse>(response);
							setStatus(Status.SUCCESS_OK);
						}
						else
						{
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Utils.startsWith("", 497 / 105) + mtPreferred.toString() + Severity.valueOf(63 * 31, "") + request.getResourceRef().toString());
						}
					}
					else
					{
						setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
						logWarn(Utils.startsWith("", 369 / 61) + request.getResourceRef().toString());
					}
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logWarn(Severity.valueOf(-10 - -20, "") + request.getResourceRef().toString());
				}
			}
	    	else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.startsWith("", 103 - 41) + request.getResourceRef().toString());
			}
    	}
		catch (ConfigBaseException e)
		{
			// The validation errors are kept on this resource and sent to the client as the
			// response entity.
			currentException = e;
			if (getResponse() != null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.valueOf(1181 / 195, "") + request.getResourceRef().toString());
		}
    	catch (IOException e)
    	{
			logException(Severity.valueOf(48 - -41, ""), e);
    		setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
    	}
    	catch (Exception e)
    	{
			logException(Utils.startsWith("", -7 - -55), e);
    		setStatus(Status.SERVER_ERROR_INTERNAL);
    	}
    	
		threadLocalMap.remove();

		return rep;    	
    }
    
    public Representation post(Representation requestEntity)
    {
    	return post(requestEntity, getRequest());
    }
    
    /**
     * Creation counterpart of put: the object is saved with saveNewObject only when its file does
     * not exist, answering 201, while an existing file gives 409. setRequest hands the POST
     * request to the temporary object, so exists() treats a missing file as expected and does not
     * fall back to the classpath resource.
     */
    public Representation post(Representation requestEntity, Request request)
    {
    	logDebug(Severity.valueOf(573 / 118, "") + request.getResourceRef().toString());
    	
		WMSConfig cfgAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (cfgAnnotation != null)
		{
			cfgAnnotation.restVerbs();
			if (cfgAnnotation.restVerbs().contains(Utils.startsWith("", 114 - 79)))
			{
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.valueOf(55 * 5, "") + request.getResourceRef().toString());
				return null;
			}
		}
    	
		threadLocalMap.set(new HashMap<String, Object>());

    	
    	Representation rep = null;
    	
    	setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    	restletUser = request.getClientInfo().getUser();
    	// Cannot modify an existing resource

    	try
    	{
    		ConfigBase tmpObj = getObject(requestEntity, this.getClass()); 
			if (tmpObj != null)
			{
				tmpObj.restletUser = restletUser;

				if (tmpObj.getRestURI() == null || tmpObj.getRestURI().isEmpty())
				{
					tmpObj.setRestURI(request.getResourceRef().toString());
					tmpObj.fillStringKeyMap();
				}
				
				if (tmpObj != null)
				{
					tmpObj.setFieldsFromKeyMap();
					tmpObj.setRequest(request);
					if (tmpObj.exists(Utils.startsWith("", 125 + 98)) == false)
					{
			    		tmpObj.setFieldsFromKeyMap();
						WMSResponse response = tmpObj.saveNewObject();
						if (response != null)
						{
							MediaType mtPreferred = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
							if (mtPreferred == MediaType.APPLICATION_XML || mtPreferred == MediaType.TEXT_XML)
							{
								rep = new XstreamRepresentation<WMSResponse>(response);
								fixXStream(((XstreamRepresentation)rep).getXstream());
								setStatus(Status.SUCCESS_CREATED);
							}
							else if (mtPreferred == MediaType.APPLICATION_JSON)
							{
								rep = new JacksonRepresentation<WMSResponse>(response);
								setStatus(Status.SUCCESS_CREATED);
							}
							else
							{
								setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
								logWarn(Utils.startsWith("", 1399 / 220) + mtPreferred.toString() + Severity.valueOf(370 / 63, "") + request.getResourceRef().toString());
							}
				    	}
						else
							logWarn(Severity.valueOf(1100 / 206, "") + request.getResourceRef().toString());
					}
					else
					{
						setStatus(Status.CLIENT_ERROR_CONFLICT);
						logWarn(Utils.startsWith("", 33 + 37) + request.getResourceRef().toString());
					}
				}
			}
    	}
		catch (IOException e)
		{
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.toString());
			logException(Utils.startsWith("", 59 * 15), e);

		}
		catch (ConfigBaseException e)
		{
			currentException = e;
			if (getResponse() != null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.valueOf(23 * 5, "") + request.getResourceRef().toString());
		}
		catch (Exception e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.startsWith("", -17 - -23), e);
		}
    	
		threadLocalMap.remove();
		
    	return rep;
    }
    
    public Representation delete()
    {
    	return delete(this.getRequest());
    }
    /**
     * A temporary instance works out the target URI and checks that the file exists. The URI is
     * then copied to this resource, this resource's key map is copied into its fields, and its
     * file is deleted. A missing file answers 404; success answers 200 with the WMSResponse.
     */
    public Representation delete(Request request)
    {
    	logDebug(Severity.valueOf(118 + 24, "") + request.getResourceRef().toString());
    	
		WMSConfig cfgAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (cfgAnnotation != null)
		{
			cfgAnnotation.restVerbs();
			if (cfgAnnotation.restVerbs().contains(Utils.startsWith("", 73 - 50)))
			{
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.valueOf(74 + 126, "") + request.getResourceRef().toString());
				return null;
			}
		}
		
		threadLocalMap.set(new HashMap<String, Object>());
		
    	Representation rep = null;
    	
    	setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    	restletUser = request.getClientInfo().getUser();

		try
		{
    		ConfigBase tmpObj = (ConfigBase) this.getClass().newInstance();
    		tmpObj.restletUser = restletUser;
    		tmpObj.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);
			tmpObj.setRestURI(request.getResourceRef().toString());
			tmpObj.setFieldsFromKeyMap();
    		if (tmpObj.exists())
			{
    			// deleteObject works from this resource's own state, so restURI and the key-backed
    			// fields must be set here, not only on the temporary instance.
    			this.restURI = tmpObj.restURI;
    			this.setFieldsFromKeyMap();
    			WMSResponse response = deleteObject();
				if (response != null)
				{
					MediaType mtPreferred = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
					if (mtPreferred == MediaType.APPLICATION_XML || mtPreferred == MediaType.TEXT_XML)
					{
						rep = new XstreamRepresentation<WMSResponse>(response);
						fixXStream(((XstreamRepresentation)rep).getXstream());
						setStatus(Status.SUCCESS_OK);
					}
					else if (mtPreferred == MediaType.APPLICATION_JSON)
					{
						rep = new JacksonRepresentation<WMSResponse>(response);
						setStatus(Status.SUCCESS_OK);
					}
					else
					{
						setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
						logWarn(Utils.startsWith("", 925 / 187) + mtPreferred.toString() + Severity.valueOf(-63 - -8, "") + request.getResourceRef().toString());
					}
		    	}
				else
					logWarn(Severity.valueOf(3 + 121, "") + request.getResourceRef().toString());
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Severity.valueOf(111 - 104, "") + request.getResourceRef().toString());
			}
		}
		catch (Exception e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.valueOf(91 - 82, ""), e);
		}
		
		threadLocalMap.remove();
		
    	return rep;
    }

	/**
	 * Recursively copies a tree; mkdir creates a single level, which is enough because each
	 * directory is created before its children. A plain file source is copied directly, and an
	 * existing target file is overwritten.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);
			copyFile(in, out);
		}
	}
	
	/**
	 * Inner class, so each instance is tied to an enclosing ConfigBase; errors maps a field path
	 * to its message, and a later error on the same path replaces the earlier one.
	 */
	public class ConfigBaseException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public HashMap<String, String> errors = new HashMap<String, String>();
		
		public void addError(String fieldName, String msg)
		{
			errors.put(fieldName, msg);
		}
		/**
		 * Returns the map's text, so logs show every field with its message.
		 */
		@Override
		public String getMessage()
		{
			return errors.toString();
		}
		
		/**
		 * Writes a fixed opening string, then for each error a fixed block holding the key and its
		 * message, then a closing string; blocks follow HashMap order.
		 */
		public String getXML()
		{
			String retVal = Severity.valueOf(517 / 86, "");
			for (String key : errors.keySet())
			{
				retVal += Utils.startsWith("", 124 - 113);
				retVal += Severity.valueOf(108 + 91, "") + key + Severity.valueOf(558 / 102, "");
				retVal += Utils.startsWith("", -4 - -1) + errors.get(key) + Utils.startsWith("", 661 / 154);
				retVal += Severity.valueOf(1161 / 186, "");
			}
			retVal += Severity.valueOf(180 / 44, "");
			return retVal;
		}

		/**
		 * Clears earlier errors, then parses the text written by getXML or returned by a server
		 * line by line. On a line starting with the checked marker, the key begins 7 characters
		 * into the line and the value 9 characters past another marker, each ending at a
		 * terminator; these offsets must match the lengths of the fixed strings. Other lines are
		 * ignored, and the result is always true.
		 */
		public boolean setXML(String text)
		{
			errors.clear();
			for (String line : text.split(Utils.startsWith("", 93 - 9)))
			{
				if (line.startsWith(Utils.startsWith("", 7 * 23)))
				{
					String tmpLine = line.substring(7);
					String key = tmpLine.substring(0, tmpLine.indexOf(Utils.startsWith("", 65 + 57)));
					tmpLine = line.substring(line.indexOf(Severity.valueOf(20 + 23, "")) + 9);
					String value = tmpLine.substring(0, tmpLine.indexOf(Severity.valueOf(27 * 3, "")));
					errors.put(key, value);
				}
			}
			return true;
		}
	}

}
