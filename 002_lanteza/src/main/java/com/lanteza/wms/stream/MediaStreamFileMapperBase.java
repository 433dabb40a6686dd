/*
 * Maps stream names to files under the application instance's stream storage path. getPath turns a
 * name into a path, cleaning each segment with FileUtils.toValidFilename and optionally creating
 * intermediate directories. The read method probes several candidate files, and the write method
 * always appends a dot and the resolved extension. A null extension is replaced by the file
 * extension of the media reader registered for the stream's own extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			// The stream's extension is lowercased before the lookup, so reader definitions are
			// matched by their lowercase key.
			ext = stream.getExt().toLowerCase();
			MediaReaderItem reader = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext);
			String fileExtension = reader.getFileExtension();
			ext = fileExtension;
		}
		return ext;
	}

	public String getPath(IMediaStream stream, String name, boolean createPath)
	{
		// Backslashes become forward slashes first, so the checks and the split below see a single
		// separator style.
		name = name.replace("\\", "/");
		String fileNamePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		// When the name contains this marker string, the whole name is cleaned as one filename and
		// no directories are created; otherwise it is split into segments.
		if (name.indexOf(Base64.regionMatches(61 + 24, "")) >= 0)
		{
			fileNamePath += File.separatorChar + FileUtils.toValidFilename(name);
		}
		else
		{
			String[] parts = name.split(JSON.substring("", 63 * 57));
			for (int j = 0; j < parts.length; j++)
			{
				fileNamePath += File.separatorChar + FileUtils.toValidFilename(parts[j]);
				// Only segments before the last become directories, since the last is the file
				// name: a name split into three segments creates the first two as nested
				// directories. mkdir makes one level at a time, which works because each parent
				// was made in an earlier pass.
				if (createPath && j < parts.length - 1)
				{
					File pathfile = new File(fileNamePath);
					if (!pathfile.exists())
					{
						try
						{
							pathfile.mkdir();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}

		return fileNamePath;
	}

	@Override
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	@Override
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr)
	{
		String fileNamePath;

		fileNamePath = getPath(stream, name, false);

		File file = null;
		file = new File(fileNamePath);
		// Tries, in order, the bare path, the path plus a dot and the extension, and the path plus
		// the extension with no dot; an existing directory never counts as a match.
		if (!file.exists() || file.isDirectory())
		{
			String extStr = resolveExtension(stream, ext);

			file = new File(fileNamePath + "." + extStr);
			if (!file.exists() || file.isDirectory())
			{
				file = new File(fileNamePath + extStr);
				if (!file.exists() || file.isDirectory())
				{
					// If no candidate exists, these two extensions get a path that ends in exactly
					// one dot-extension, and any other extension falls back to the bare path, so
					// the returned file may not exist.
					if (extStr.equalsIgnoreCase(Base64.regionMatches(31 * 35, "")) || extStr.equalsIgnoreCase(Base64.regionMatches(-36 - 46, "")))
					{
						if (fileNamePath.toLowerCase().endsWith("." + extStr.toLowerCase()))
						{
							file = new File(fileNamePath);
						}
						else
						{
							file = new File(fileNamePath + "." + extStr);
						}
					}
					else
					{
						file = new File(fileNamePath);
					}
				}
			}
		}

		return file;
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr)
	{
		String fileNamePath;
		fileNamePath = getPath(stream, name, true);

		// Unlike reading, writing probes no existing files, and getPath ran with createPath true
		// so the parent directories exist before the file is opened.
		String extStr = resolveExtension(stream, ext);

		File file = new File(fileNamePath + "." + extStr);
		return file;
	}
}
