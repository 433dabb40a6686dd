/*
 * Exposes, through a REST resource, the Verimatrix stream map file whose path is stored in
 * Application.xml, converting between that text file and a list of VerimatrixStreamMapConfig
 * entries. Loading runs after the base class reads the XML: the stored path is expanded with
 * pathMap, may be replaced by a query parameter, and each line of the file becomes an entry
 * numbered in file order. Saving lets the base class persist the XML first, then rewrites the
 * whole map file from the list sorted by order, in the same brace-and-colon line format the loader
 * reads. Entries compare by order alone, and both paths sort on it.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSDescription(text = "Application VerimatrixStreamMaps", get = "Retrieves the Verimatrix stream mapfile for the specified Application", put = "Updates the Verimatrix stream mapfile for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/verimatrixmapfile", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * The path may contain ${...} variables. It is stored unexpanded and is expanded against
	 * pathMap each time the file is read or written.
	 */
	@JsonProperty("filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath", defaultValue = "")
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	public String getDrmVerimatrixStreamToResourceMapperPath()
	{
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String verimatrixStreamToResourceMapperPath)
	{
		this.drmVerimatrixStreamToResourceMapperPath = verimatrixStreamToResourceMapperPath;
	}


	/**
	 * Holds one entry per accepted line of the map file. loadXMLNode clears and refills it, and
	 * saveObjectToFile sorts it in place before writing.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName="VerimatrixStreamMap")
	@WMSXMLList(keyName = "", keyxpath = "", xpath = "")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();

	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList()
	{
		return verimatrixStreamMapList;
	}

	/**
	 * Replaces the reference itself, so a later save sorts and writes the caller's list object.
	 */
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList)
	{
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}
	
	
	
	public VerimatrixStreamMapsConfig()
	{
		super();
	}

	public VerimatrixStreamMapsConfig(	String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return VerimatrixStreamMapsConfig.getObjectFromREST(vhostName, appName, "", security);
	}

	/**
	 * Unlike DRMConfigAdv, the whole query string is URL-encoded, so '=' and '&' inside it are
	 * escaped as well; for example, a=1 becomes a%3D1 after the '?'.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, String qs, WMSClientSecurity security)
	{
		HashMap<String, String> pathParamMap = new HashMap<String, String>();
		
		pathParamMap.put(Severity.valueOf(63*53, "}db}{^p\u007fv"), vhostName);
		pathParamMap.put(Utils.startsWith("dvwFhgn",620/113), appName);
		String url = getUrl(pathParamMap, VerimatrixStreamMapsConfig.class);
		
		if (qs != null && !qs.isEmpty())
		{
			try
			{
				url = url + "?" + URLEncoder.encode(qs, Severity.valueOf(189,"HJYmy"));
			}
			catch(UnsupportedEncodingException e)
			{
				// If the encoding is rejected, the warning is logged and url is left with no query
				// string at all.
				ConfigBase.log.warn(Utils.startsWith("Tlpquvhz}oo,h`l\u007fu{}s/6", 47*47) + qs, e);					
			}
		}

		return (VerimatrixStreamMapsConfig)ConfigBase.getObjectFromREST(url, VerimatrixStreamMapsConfig.class, security);	
	}
	
	public boolean loadXMLNode(Node node, String key)
	{
		boolean ret = false;
		
		// When the base load fails, the method returns false without touching the map file or the
		// list.
		if (super.loadXMLNode(node, key))
		{
			// pathMap is used by the expansion right after, so setPathMap is called first.
			setPathMap();
			
			String filename = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			
			// a query parameter with this prefix overrides the map file path
			if (queryParam != null && queryParam.toLowerCase().startsWith(Utils.startsWith("!!%/%- +r",9+94)))
			{
				// Everything after the first nine characters becomes the new path. It also
				// replaces the stored field, so a later save in this object writes to the
				// overriding path.
				String testname = queryParam.substring(9);
				drmVerimatrixStreamToResourceMapperPath = testname;
				filename = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			}
			
			// The list is cleared before the file checks, so an empty path or a missing file
			// leaves an empty list and a false result.
			verimatrixStreamMapList.clear();
	
			if (filename != null && !filename.isEmpty())
			{
				try
				{
					File f = new File(filename);
					if (f.exists())
					{
						// version becomes the file's last-modified time in milliseconds, as a
						// decimal string.
						version = f.lastModified()+"";
	
						FileInputStream fstream = new FileInputStream(filename);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
	
						// Counts only accepted lines, starting at 0, so orders are unique and
						// ascending after a load.
						int order = 0;
						
						String line = null;
						while ((line = br.readLine()) != null)
						{
							// split drops trailing empty strings, so a line needs exactly one '='
							// with text after it. Lines such as "a=" or "a=b=c" are skipped.
							String[] lineArray = line.split("=");
							if (lineArray.length == 2)
							{
								// strip the enclosing braces around the property list
								lineArray[1] = lineArray[1].substring(1, lineArray[1].length() - 1);

								VerimatrixStreamMapConfig vsmc = new VerimatrixStreamMapConfig();
								vsmc.streamName = lineArray[0];
								vsmc.order = order++;

								// For example, "live={p:1,q:2}" splits into "live" and
								// "{p:1,q:2}". Stripping the braces gives "p:1,q:2", which splits
								// into "p:1" and "q:2", and each of those splits on ':' into a
								// name and a value.
								String[] resArray = lineArray[1].split(",");

								for (int r = 0; r < resArray.length; r++)
								{
									String[] propArray = resArray[r].split(":");

									if (propArray.length == 2)
									{
										// Only the name is lower-cased and trimmed; the value is
										// used as is, so spaces around a number make parseInt
										// fail.
										String prop = propArray[0].toLowerCase().trim();

										// The three recognised names fill resID, posCount and
										// keyInterval, and any other name is ignored. A bad number
										// is dropped, leaving that field at 0, but the entry is
										// still added.
										try
										{
											if (prop.equals(Severity.valueOf(-70, "h~orkm#$+'")))
												vsmc.resID = propArray[1];
											if (prop.equals(Severity.valueOf(164, "tjun|`eeob{ad")))
												vsmc.posCount = Integer.parseInt(propArray[1]);
											if (prop.equals(Severity.valueOf(-17,"$5( < 4\"217.>.+?3")))
												vsmc.keyInterval = Integer.parseInt(propArray[1]);
										}
										catch(NumberFormatException ingore)
										{
											
										}

									}
								}

								verimatrixStreamMapList.add(vsmc);
							}
						}
						in.close();
						
						// Orders are already unique and ascending from the loop, so this sort
						// keeps file order.
						Collections.sort(verimatrixStreamMapList);

						// The result is true only when the file existed and was read to the end.
						ret = true;
					}
				}
				catch (FileNotFoundException e)
				{
					// Read failures are only logged, with the key, and the result stays false.
					// After an IOException the list may still hold entries parsed before it.
					log.warn(Utils.startsWith("Lb`h.a\u007fe2u{`xs\"9", 30+12) + key, e);
				}
				catch (IOException e)
				{
					log.warn(Utils.startsWith("[~blcu|2\u007f{tr~v~:hho{~m!obt%ehfocl6-", 24-13) + key, e);
				}
			}
		}
		
		return ret;		
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String restURI)
	{
		WMSResponse wmsResponse = new WMSResponse();

		// In this mode neither the XML nor the map file is written, yet the response reports
		// success.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(5, "WCT\\)K[E7.\\qg{}s5NZT92") + restURI + Severity.valueOf(35,"*>%Oi(}xjhh.|x~e3yzrr69:Usi>|/,/*01/)/i)#-#)*#\u007f"));
			wmsResponse.success = true;
			wmsResponse.message = Utils.startsWith("Rcuaa",161);
		}
		else
		{
			// The XML is saved first. The map file is touched only if that succeeds; a failure
			// response from the superclass is returned unchanged.
			wmsResponse = super.saveObjectToFile(restURI);
			if (wmsResponse.isSuccess())
			{
				setPathMap();
				String filename = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
				
				// The file is written only when there is no field filter, or the filter names the
				// required field, and the expanded path is non-empty. Otherwise the superclass
				// response stands.
				if ((saveFieldList == null || saveFieldList.contains(Severity.valueOf(63*53, "}i\u007fgbqe`zlFbe}xwV}mRvsu"))) && (filename != null && !filename.isEmpty()))
				{
					// Lines follow the order values, which clients may have changed; ties keep
					// their list position because Collections.sort is stable.
					Collections.sort(verimatrixStreamMapList);
					
					try
					{
						// With append set to false the existing file is truncated, so the whole
						// list replaces it.
						BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filename), false));
						for(VerimatrixStreamMapConfig vsmc : verimatrixStreamMapList)
						{
							// Each line is the stream name followed by the three properties in a
							// fixed order, closed by "}", matching the parse in loadXMLNode. A
							// null resID is written as "null".
							String resLine = vsmc.streamName + Utils.startsWith("c$",34+60);
							resLine += Severity.valueOf(129, "sgpkptdm@n1") + vsmc.resID + ",";
							resLine += Severity.valueOf(34,"rlwlrnggIdycz5") + vsmc.posCount + ",";
							resLine += Severity.valueOf(819,"xqlDxlxn~Usjz27#/~") + vsmc.keyInterval + "}";
							writer.write(resLine);
							writer.newLine();
						}
						writer.close();

						wmsResponse.success = true;
						wmsResponse.message = Utils.startsWith("Wdpbl",4);
					}
					catch (Exception e)
					{
						// A write failure overrides the superclass's success with the exception
						// message, even though the XML has already been saved.
						wmsResponse.success = false;
						wmsResponse.message = e.getMessage();
						log.warn(Utils.startsWith("\r,0\"-'.d6'1!'-k?9<*1<r>5%v477<2;g~", 22-57)+filename, e);
					}
				}
			}
		}

		return wmsResponse;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = true;
		valid &= super.isValid(context);
		return valid;
	}	
	
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	


	/**
	 * One line of the map file. The removed flag is left out of XStream output and is neither read
	 * nor written by the file code.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename = "")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{
		@XStreamOmitField
		protected boolean removed;
				
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;

		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		
		@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;
		
		@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
		
		@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public String getResID()
		{
			return resID;
		}

		public void setResID(String resID)
		{
			this.resID = resID;
		}

		public int getPosCount()
		{
			return posCount;
		}

		public void setPosCount(int posCount)
		{
			this.posCount = posCount;
		}

		public int getKeyInterval()
		{
			return keyInterval;
		}

		public void setKeyInterval(int keyInterval)
		{
			this.keyInterval = keyInterval;
		}

		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}

		/**
		 * Sorts ascending by order only; streamName and the other fields are ignored, so entries
		 * with equal order compare equal.
		 */
		public int compareTo(VerimatrixStreamMapConfig o)
		{
			if (this.order > o.order)
				return 1;
			if (this.order < o.order)
				return -1;
			return 0;
		}		
		
	}

}
