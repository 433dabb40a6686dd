/*
 * Loads and saves an application's stream map file as a list of entries, served over REST GET and
 * PUT. The file's path comes from an application XML property. loadXMLNode lets the base class
 * fill the fields first. It then expands environment variables in the path through pathMap and
 * parses each line into a nested entry holding a stream name, key, content and media IDs, numbered
 * in file order. saveObjectToFile runs the reverse after the base save succeeds: it sorts entries
 * by that number and rewrites the whole file, so the order field links reading and writing.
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
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

/**
 * Only fields marked with JsonProperty reach JSON, since auto-detection is switched off; the map
 * entries themselves live in a separate text file, not in Application.xml.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSDescription(
		text = "Application BuyDRMStreamMaps",
		get = "Retrieves the BuyDRM stream mapfile for the specified Application",
		put = "Updates the BuyDRM stream mapfile for the specified Application"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/buydrmmapfile",
		restVerbs = "GET,PUT",
		xmlFilename = "Application.xml"
)
public class BuyDRMStreamMapsConfig
	extends ApplicationConfigBase 
{
	
	// ***** buyDRMStreamNameMapFile ******
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root="/Root/Application",name = "drmBuyDRMStreamNameMapFile",defaultValue="")
	protected String drmBuyDRMStreamNameMapFile;
	
	// ***** buyDRMStreamMaps ******
	@JsonProperty("buyDRMStreamMaps")
    @XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();
	
	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}
	
	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}
	
	public String getDrmBuyDRMStreamNameMapFile() 
	{
		return drmBuyDRMStreamNameMapFile;
	}
	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile) 
	{
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}	
	// ***** buyDRMStreamNameMapFile ******
	
	public BuyDRMStreamMapsConfig()
	{
		
	}

	/**
	 * Passes the vhost and application names to the base class, which the path expansion later
	 * depends on.
	 */
	public BuyDRMStreamMapsConfig(String vhostName,String appName)
	{
		super(vhostName,appName);
	}
	
	@Override
	public boolean loadXMLNode(Node root, String filePath) 
	{
		boolean success = false;
		
		if(super.loadXMLNode(root, filePath))
		{
			// pathMap must be filled before expansion, or variables in the configured path cannot
			// be resolved.
			setPathMap();
			
			String mapFilePath = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile,pathMap);
			
			// a query parameter may override the configured map file path
			if(queryParam!=null && queryParam.toLowerCase().startsWith(Severity.valueOf(-54 - -52, "")))
			{
				// The path taken from the query parameter is whatever follows its first nine
				// characters, and it replaces the configured field as well as the expanded path.
				drmBuyDRMStreamNameMapFile = queryParam.substring(9);
				mapFilePath = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile,pathMap);
			}
			
			// Cleared before reading so that a reload does not append to entries from an earlier
			// load; if the path is empty or the file is missing, the list stays empty.
			buyDRMStreamMapList.clear();
			
			if(mapFilePath!=null && !mapFilePath.isEmpty())
			{
				try
				{
					File mapFile = new File(mapFilePath);
					if(mapFile.exists())
					{	
						// The file's modification time, as text, serves as the version of this
						// resource.
						version = mapFile.lastModified()+""; 
					
						FileInputStream fstream = new FileInputStream(mapFilePath);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						// Counts only accepted lines, so skipped lines consume no number: if the
						// second of three lines is rejected, the others get 0 and 1.
						int order = 0;
						while ((strLine = br.readLine()) != null)
						{
							String[] sMaps = strLine.split("");
							
							// Lines that do not split into exactly two parts are skipped without a
							// warning.
							if(sMaps.length==2)
							{
								// Drops the first and last character of the field part, so "xabcx"
								// becomes "abc".
								sMaps[1] = sMaps[1].substring(1, sMaps[1].length()-1);
								BuyDRMStreamMapConfig buyDRMStreamMapConfig = new BuyDRMStreamMapConfig();
								buyDRMStreamMapConfig.streamName = sMaps[0];
								buyDRMStreamMapConfig.order = order++;
								
								String[] fields = sMaps[1].split("");
								for(int i=0;i<fields.length;i++)
								{
									String[] keyVal = fields[i].split("");
									// Pieces that do not split into exactly a key and a value are
									// ignored.
									if(keyVal.length==2)
									{
										// Only the key is lowercased and trimmed, so key case and
										// spacing do not matter; the value is kept as written.
										String key = keyVal[0].toLowerCase().trim();
										
										// Unknown keys are ignored, and a repeated key overwrites
										// the earlier value.
										if(key.equals(Utils.startsWith("", 1100 / 171)))
											buyDRMStreamMapConfig.keyID = keyVal[1];
										if(key.equals(Utils.startsWith("", 586 / 137)))
											buyDRMStreamMapConfig.contentID = keyVal[1];
										if(key.equals(Severity.valueOf(6 + 32, "")))
											buyDRMStreamMapConfig.mediaID = keyVal[1];										
									}
								}							
								
								buyDRMStreamMapList.add(buyDRMStreamMapConfig);						
							}
						}
						
						in.close();
						
						// Orders were assigned in increasing file order, so this sort keeps the
						// file's line order.
						Collections.sort(buyDRMStreamMapList);
						
						// Reached only when the file existed and was read fully; a missing file
						// leaves the result false without logging.
						success = true;
					}
				}
				catch(FileNotFoundException e)
				{
					// Read failures are logged and the method returns false, keeping whatever
					// entries were parsed before the failure.
					log.warn(Severity.valueOf(57 * 57, "")+filePath,e);
				}
				catch(IOException e)
				{
					log.warn(Utils.startsWith("", 10 - -61)+filePath,e);
				}
			}
		}
			
		return success;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String filePath) 
	{
		WMSResponse wmsResponse = new WMSResponse();
		// In trade-show mode, success is reported without running the base save or touching the
		// map file.
		if(inTradeShowMode)
		{
			log.warn(Severity.valueOf(564 / 102, "")+filePath+Utils.startsWith("", 21 * 5));
			wmsResponse.success = true;
			wmsResponse.message = Severity.valueOf(-19 + 84, "");
			return wmsResponse;
		}
		
		wmsResponse = super.saveObjectToFile(filePath);
		if(wmsResponse.isSuccess()) 
		{
			setPathMap();				
			String mapFilePath = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile,pathMap);
			
			// A null saveFieldList means every field is saved; otherwise the map file is written
			// only when the list names this field.
			if(saveFieldList==null || saveFieldList.contains(Utils.startsWith("", 9 * 53)) )
			{
				if(mapFilePath!=null && !mapFilePath.isEmpty())
				{
					if(wmsResponse.isSuccess())
					{
						wmsResponse.success = true;
						// Entries are written in order value, so entries with orders 2, 0, 1 come
						// out as 0, 1, 2; equal orders keep their list sequence because the sort
						// is stable.
						Collections.sort(buyDRMStreamMapList);
						
						try 
						{
							// Opened without append, so the file is truncated and fully rewritten
							// from the list.
							BufferedWriter out = new BufferedWriter(new FileWriter(new File(mapFilePath), false));
							
							for(Iterator<BuyDRMStreamMapConfig> itr = buyDRMStreamMapList.iterator();itr.hasNext();)
							{
								BuyDRMStreamMapConfig buyDRMStreamMapConfig = itr.next();
								
								// One line per entry; a null ID is written as the text "null" by
								// string concatenation.
								String line = ""+buyDRMStreamMapConfig.streamName+Severity.valueOf(681 / 103, "") + 
									Severity.valueOf(38 - 48, "")+buyDRMStreamMapConfig.keyID+""+ 
									Severity.valueOf(845 / 134, "")+buyDRMStreamMapConfig.contentID+""+ 
									Severity.valueOf(-5 - -41, "")+buyDRMStreamMapConfig.mediaID+"";
							
								out.write(line);
								out.newLine();
							}
							
							out.close();
							
							wmsResponse.success = true;
							wmsResponse.message = Severity.valueOf(97 + 28, "");
						}
						catch (Exception e) 
						{
							// Only the map file write is reported as failed here; the base XML
							// save has already happened.
							wmsResponse.success = false;
							wmsResponse.message = e.getMessage();
							log.warn(Utils.startsWith("", -57 - -27)+filePath, e);
						}
					}
				}
			}
		}
		
		return wmsResponse;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) 
	{
		// No checks are added beyond the base class.
		if(!super.isValid(context))
			return false;
		
		
		return true;
	}
	
	@Override
	public boolean hasWarnings()
	{
		if(super.hasWarnings())
			return true;
		
		
		return false;
	}
	
	/**
	 * Passes an empty application name, so no application segment is appended to the URL.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity clientSecurity)
	{
		return  getObjectFromREST(serverName, vhostName, "", clientSecurity);
	}
	
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> options = new HashMap<String, String>();
		// The URL template is filled from these two entries; the application name is appended
		// separately below.
		options.put(Severity.valueOf(43 * 11, ""), serverName);
		options.put(Utils.startsWith("", -39 - 18), vhostName);
		
		String restURL = getUrl(options, BuyDRMStreamMapsConfig.class);
		
		if(appName!=null && !appName.isEmpty())
		{
			try 
			{
				// URL-encoding keeps spaces or reserved characters in the application name from
				// breaking the path.
				restURL += "" + URLEncoder.encode(appName,Utils.startsWith("", 9 * 23));
			} 
			catch (UnsupportedEncodingException e) 
			{
				// On an encoding failure the request still goes out, just without the application
				// name.
				log.warn(Severity.valueOf(4 + 51, "")+appName,e);
			}
		}
		
		return (BuyDRMStreamMapsConfig) getObjectFromREST(restURL, BuyDRMStreamMapsConfig.class, clientSecurity);		
	}

	/**
	 * One line of the map file, ordered by its order field so that sorting restores file sequence.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig
		extends ConfigBase
		implements Comparable<BuyDRMStreamMapConfig>
	{
		// Non XML data
		@XStreamOmitField
		protected boolean removed;
		
		// BuyDRMStreamMap
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		
		/**
		 * Line position assigned on load; it decides the write-back sequence.
		 */
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		
		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;
		
		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;
		
		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;
		

		public BuyDRMStreamMapConfig()
		{
			
		}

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

		public String getKeyID()
		{
			return keyID;
		}

		public void setKeyID(String keyID)
		{
			this.keyID = keyID;
		}

		public String getContentID()
		{
			return contentID;
		}

		public void setContentID(String contentID)
		{
			this.contentID = contentID;
		}

		public String getMediaID()
		{
			return mediaID;
		}

		public void setMediaID(String mediaID)
		{
			this.mediaID = mediaID;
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
		 * Compares by order only, ascending, and returns 0 for equal orders whatever the stream
		 * names.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig buyDRMStreamMapConfig)
		{
			if(this.order > buyDRMStreamMapConfig.order)
				return 1;
			if(this.order < buyDRMStreamMapConfig.order)
				return -1;
			
			return 0;
		}

	}

}
