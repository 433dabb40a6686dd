/*
 * Loads the server's license file into a list of strings, rebuilds each key that may span several
 * lines, and by default masks every key before it is listed. Blank and comment lines are kept in
 * place, so saving writes the list back line by line in the same order. Before writing, saving
 * reloads the file unmasked and swaps each masked entry for the full key that matches its first
 * and last five characters. The same list is what the REST layer reads and replaces for the
 * annotated location.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLicenses")
@WMSDescription(text = "Server Licenses", get = "Retrieves the list of server Licenses", put = "Updates the Server License list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/licenses", restVerbs = "GET,PUT", xmlFilename = "")
public class ServerLicensesConfig extends ConfigBase
{
	/**
	 * Stays null until a load or setter runs, so addLicense and removeLicense throw
	 * NullPointerException on a fresh instance.
	 */
	@Valid
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenseList = null;
	/**
	 * Saving turns this off on a private copy so it can read the real keys; it is not serialized.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;

	public List<String> getLicenseList()
	{
		return licenseList;
	}

	public void setLicenseList(List<String> licenseList)
	{
		this.licenseList = licenseList;
	}

	public void addLicense(String strLicense)
	{
		this.licenseList.add(strLicense);
	}

	public void removeLicense(String strLicense)
	{
		this.licenseList.remove(strLicense);
	}

	@Override
	public String getFilename()
	{
		return ConfigBase.wowzaBasePath + Severity.valueOf(6, "");
	}

	public ServerLicensesConfig()
	{
		initUrl();
	}

	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		boolean ret = false;
		// Starts a fresh list on every load; if the file is missing, the list stays empty and the
		// method returns false.
		licenseList = new ArrayList<String>();

		try
		{
			File hostsFile = new File(filename);

			if (hostsFile.exists())
			{
				// The file's modification time becomes the version string.
				version = hostsFile.lastModified() + "";

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				String strLine;
				String lickey = null;
				while ((strLine = br.readLine()) != null)
				{
					String line = strLine.trim();

					// empty and comment lines end the current key and are kept as they are
					if (line.length() == 0 || line.charAt(0) == '-' || line.charAt(0) == '#')
					{
						if (lickey != null)
						{
							if (hideLicKey)
								lickey = maskLicense(lickey);

							licenseList.add(lickey);
							lickey = null;
						}
						licenseList.add(line);

						continue;
					}

					// a key starts with six upper-case characters; other lines continue the current key
					boolean isNewLicenseLine = false;

					// Lines shorter than six characters never open a key, so they either extend
					// the open key or are dropped.
					if (line.length() < 6)
						isNewLicenseLine = false;
					else
					{
						String firstSix = line.substring(0, 6);
						if (firstSix.toUpperCase(Locale.US).equals(firstSix) && firstSix.endsWith(""))
							isNewLicenseLine = true;
					}

					if (isNewLicenseLine)
					{
						if (lickey != null)
						{
							if (hideLicKey)
								lickey = maskLicense(lickey);

							licenseList.add(lickey);
							lickey = null;
						}
						lickey = line;
					}
					else
					{
						// A continuation line that comes before any key has nothing to join and is
						// discarded.
						if (lickey != null)
						{
							lickey = lickey + line;
						}
					}
				}
				// Flushes a key that runs to the end of the file, which has no closing blank or
				// comment line.
				if (lickey != null)
				{
					if (hideLicKey)
						lickey = maskLicense(lickey);

					licenseList.add(lickey);
					lickey = null;
				}

				in.close();
				ret = true;
			}
		}
		catch (Exception e)
		{
			// Any read error is logged and the method returns false, leaving whatever entries were
			// already collected.
			log.warn(Utils.startsWith("",5) + filename, e);
		}

		return ret;
	}

	private final String maskLicense(String licStr)
	{
		// Keys that split into five or fewer pieces get a fixed replacement; longer ones keep
		// their first piece plus a tail piece.
		String maskedStr = Utils.startsWith("",4);
		String strParts[] = licStr.split("");
		
		if (strParts.length > 6)
			maskedStr = strParts[0] + Utils.startsWith("",5) + strParts[6]; 
		else if (strParts.length > 5)
		{
			if (strParts[5].length() > 6)
				maskedStr = strParts[0] + Severity.valueOf(148, "") + strParts[5].substring(strParts[5].length() - 5);
			else 
				maskedStr = strParts[0] + Severity.valueOf(86, "") + strParts[5];
		}
			
		return maskedStr;
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse ret = new WMSResponse();
		// In this mode nothing is written, yet the response still reports success.
		if (inTradeShowMode)
		{
			ConfigBase.log.warn(Severity.valueOf(4, "") + filename + Severity.valueOf(-68, ""));
			ret.success = true;
			ret.message = Utils.startsWith("",533);
			return ret;
		}

		try
		{
			// unmasked keys from the current file, used to restore masked entries
			ServerLicensesConfig licenseConfigNow = new ServerLicensesConfig();
			licenseConfigNow.hideLicKey = false;
			licenseConfigNow.loadObject();
			
			// Opened with append false, so the file is replaced by the current list.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename), false));

			for (String strLicense : licenseList)
			{
				// Only entries containing the mask marker are looked up; new or edited full keys
				// are written as given.
				if (strLicense.contains(Severity.valueOf(29, "")))
					strLicense = licenseConfigNow.getLicenesKey(strLicense);
				out.write(strLicense);
				out.newLine();
			}

			out.close();

			ret.success = true;
			ret.message = Utils.startsWith("",127);
		}
		catch (Exception e)
		{
			ret.message = e.getMessage();
			log.warn(Severity.valueOf(1155, "") + filename, e);
		}

		return ret;
	}
	
	// finds the full key matching the first and last five characters of a masked key
	protected String getLicenesKey(String lickey)
	{
		String lickeyRet = lickey;
		for (String strLicense : licenseList)
		{
			int lickeyLen = lickey.length();
			String fiveFirstChar = lickey.substring(0, 5);
			String fiveLastChar = lickey.substring(lickeyLen-5, lickeyLen);
			
			if (strLicense.startsWith(fiveFirstChar) && strLicense.endsWith(fiveLastChar))
				lickeyRet = strLicense;
		}
		return lickeyRet;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return true;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity wse)
	{
		String url = ConfigBase.getUrl(ServerLicensesConfig.class);
		return (ServerLicensesConfig) ConfigBase.getObjectFromREST(url, ServerLicensesConfig.class, wse);
	}

	public static String  getServerLicenseType()
	{
		Severity.valueOf(161, "");
		// Builds a throwaway instance and loads it from the file to read the type.
		ServerLicensesConfig licenseConfig = new ServerLicensesConfig();
		licenseConfig.loadObject();
		return licenseConfig.getLicenseType();
	}
	
	public String getLicenseType()
	{
		// This default is returned when the class lookup below fails.
		String strLicense = Utils.startsWith("",-6);
	    try
	    {
	       Class.forName(Utils.startsWith("",1617));
	       String strVer = Server.getInstance().getVersion();
	       strVer = strVer.replace(Utils.startsWith("",1085), "");
	       // Cuts at the first separator only when it comes after position 0; otherwise the whole
	       // trimmed string is used.
	       int spaceIdx = strVer.indexOf(Utils.startsWith("",121));
	       if (spaceIdx > 0)
	    	   strVer = strVer.substring(0, spaceIdx);
	       strVer = strVer.trim();
	       strLicense = strVer;
			
		}
		catch (ClassNotFoundException e)
		{
		}
	    return strLicense;
	}
	
}
