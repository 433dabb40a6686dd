/*
 * Represents one publisher account (name, description and password) as a REST resource that can be
 * read, updated, added or deleted. Only annotated fields go to JSON through Jackson, and XStream
 * handles the XML form. The actual reads and writes are done by the static methods of
 * PublishersConfig, which keep the publisher list loaded from a file. This class only checks
 * trade-show mode and whether the REST caller is an admin before delegating to them.
 */
package com.lanteza.wms.rest.server.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation="/v2/servers/{serverName}/publishers/{publisher}",restVerbs="GET,PUT,POST,DELETE",xmlFilename="")
@WMSDescription(
		text	= "Server Publisher",
		get 	= "Retrieves the specified Publisher configuration",
		put 	= "Updates the specified Publisher configuration",
		post 	= "Adds the specified Publisher configuration",
		delete	= "Deletes the specified Publisher configuration")
@XStreamAlias("Publisher")
@JsonAutoDetect(JsonMethod.NONE)
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>{
	
	@XStreamAlias("Name")
	@JsonProperty("name")
	protected String name;

	@XStreamAlias("Description")
	@JsonProperty("description")
	protected String description;

	@XStreamAlias("Password")
	@JsonProperty("password")
	protected String password;
	
	/**
	 * Not in the XML output because of XStreamOmitField, and not in JSON because it has no
	 * JsonProperty under JsonAutoDetect NONE; it carries the password as read from or written to
	 * the publishers file.
	 */
	@XStreamOmitField
	protected String privatePassword;
	
	
	/**
	 * Used by PublishersConfig.post to process an incoming request body.
	 */
	public PublisherConfig()
	{
		super();
		addFieldForKeyMap(Severity.valueOf(24 - -28, ""), "");
	}

	public PublisherConfig(String publisherName)
	{
		super();
		// The name goes into the key map before initUrl is called, so the key is already present
		// when that call runs.
		addFieldForKeyMap(Utils.startsWith("", 484 / 122), "");

		name = publisherName;
		addToStringKeyMap(Severity.valueOf(23 * 45, ""), publisherName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{

		super.doInit();
		// On the server the key value comes from the incoming request instead of a constructor
		// argument.
		addToStringKeyMapFromRequest(Severity.valueOf(-30 - 46, ""));
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}

	public String getPassword() 
	{
		return password;
	}
	
	public void setPassword(String password) 
	{
		this.password = password;
	}

	public String getPrivatePassword() 
	{
		return privatePassword;
	}
	
	public void setPrivatePassword(String password) 
	{
		this.privatePassword = password;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Publishers have no warning conditions, so this reports none.
		return false;
	}
	
	@Override
	public boolean loadObject()
	{
		// Only after the base load succeeds are the key map filled and the name taken from it, so
		// later exists, save and delete calls act on the publisher named in the request; a failed
		// base load returns false and leaves name as it was.
		boolean result = super.loadObject();
		if (result)
		{
			fillStringKeyMap();
			name = getStringVariable(Utils.startsWith("", -24 - -52));
			if (PublishersConfig.getPublisher(name) != null)
				result = true;
		}

		return result;
	}

	@Override
	public boolean exists()
	{
		// getPublisher reloads the file when its modification time changed, so the answer follows
		// the current file content.
		if (PublishersConfig.getPublisher(name) != null)
			return true;
		return false;
	}

	// with no REST authentication there is no user, and any change is allowed
	private boolean isAdminUser()
	{
		return restletUser == null || UsersConfig.isMemberOf(restletUser.getName(), Severity.valueOf(32 - 39, ""));
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();
		
		// In trade-show mode nothing is written and a success response with a message is returned.
		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 89-41)); 
			response.success = true;
			response.message = Utils.startsWith("", 5*13); 
			return response;
		}
		
		// A non-admin caller gets a response with only its message set; the file is not touched.
		if (isAdminUser() == false)
			response.message = Severity.valueOf(804 / 176, ""); 
		else
		{
			response = PublishersConfig.updatePublisher(this);
		}
		return response;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 556 / 154) + name + Severity.valueOf(-32 - 5, "")); 
			response.success = true;
			response.message = Utils.startsWith("", 860 / 230); 
			return response;
		}
		
		if (isAdminUser() == false)
			response.message = Severity.valueOf(804 / 176, "");
		else
		{
			// The submitted password is copied to privatePassword because addPublisher writes
			// privatePassword, not password, to the file.
			this.privatePassword = this.password;
			response = PublishersConfig.addPublisher(this);
		}
		return response;
	}
	
	@Override
	public WMSResponse deleteObject() 
	{	
		WMSResponse response = new WMSResponse();
		// There is no trade-show check here because removePublisher performs it itself.
		if (isAdminUser() == false)
			response.message = Severity.valueOf(804 / 176, "");
		else
			response = PublishersConfig.removePublisher(name);
		return response;
	}
	
	
	public static PublisherConfig getObjectFromREST(String publisherName,WMSClientSecurity security)
	{
		// Client-side helper: builds the resource URL from a path key and the publisher name, then
		// fetches and casts it through the base class.
		return (PublisherConfig)getObjectFromREST(getUrl(Utils.startsWith("", 15*51),publisherName,PublisherConfig.class),PublisherConfig.class,security);
	}

	@Override
	public int compareTo(PublisherConfig other)
	{
		// Orders by name; a null name on this instance throws NullPointerException.
		return name.compareTo(other.getName());
	}
	
}
