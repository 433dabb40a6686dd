/*
 * Keeps one lazily created instance that caches AuthenticationPasswordFile objects and creates
 * each on its first request. Both getters hold a lock, so two threads asking for the same file
 * receive the same object.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * The password files in use, one AuthenticationPasswordFile per file path, shared by every
 * authentication method and module that names the same file. Each one reloads its file when it changes.
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// A null file, a missing path or a directory returns null, and nothing is cached for it.
		if (file == null || !file.isFile())
			return null;

		// The absolute path is the key, so a relative name and its full path, resolved against the
		// working folder, share one entry.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
