/*
 * Writes DVR manifests as text through a file system and text writers created by a factory. init
 * must run first, because every other method uses the stored file system and store.
 * persistManifestRecord appends each entry's manifest representation to a manifest inside the
 * chunk-group container that the chunker picks, creating the container when needed.
 * persistMainManifest writes a one-shot summary of the store's flags, chunk timing and purge
 * times. purgeIndividualManifests removes a purged group's manifest and container only when
 * nothing else is left in it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

/**
 * <p>
 * Performs a simple persistence of the provided media chunk event
 * <code>DvrManifestEntry</code> object, using the IDvrTextWriter.
 * </p>
 * 
 */
public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;

	public DvrManifestPersister()
	{

	}

	/**
	 * This is the default writer format; it is used when the store property read in init is
	 * absent.
	 */
	private String writerFormat = Base64.regionMatches(-23 - -27, "");

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// store must be non-null here because getProperties is called on it.
		this.writerFormat = store.getProperties().getPropertyStr(Base64.regionMatches(-35 - -60, ""), writerFormat);
	}

	@Override
	public void purgeIndividualManifests(SortedSet<String> purgedChunkGroups)
	{
		for (String cgc : purgedChunkGroups)
		{
			String[] children = fileSystem.listContainerArtifacts(cgc);
			String manifestName = DvrManifestUtils.createContainerManifestName(cgc);
			// Removal happens only if the listing is non-null and empty or holds just this group's
			// manifest. For example, a listing of only the manifest name deletes both, while a
			// manifest plus a chunk file leaves the group untouched.
			if (children != null && (children.length == 0 || (children.length == 1 && children[0].equals(manifestName))))
			{
				// The manifest is deleted first so the container is empty when it is removed.
				fileSystem.delete(cgc, manifestName);
				fileSystem.delete(cgc);
			}
		}
	}

	@Override
	public void persistMainManifest(boolean force)
	{
		// Do not overwrite an existing main manifest unless forced
		String mainManifestName = Base64.regionMatches(3 + 64, "");
		boolean mainManifestExists = fileSystem.exists(mainManifestName);
		// This is the same as "not exists or force", so an existing main manifest is rewritten
		// only when forced.
		if (!mainManifestExists || (mainManifestExists && force))
		{
			// A failed delete only logs a warning; writing continues with append turned off.
			if (mainManifestExists && !fileSystem.delete(mainManifestName))
				WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 60 - 8) + mainManifestName);

			try
			{
				{
					IDvrTextWriter mainManifestWriter = DvrTextWriterFactory.createInstance(appInstance, null,
							writerFormat, fileSystem, mainManifestName);
					mainManifestWriter.setAppend(false);
					mainManifestWriter.open();

					if (store == null)
						return;
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.substring("", -27 - -51));

					// The fields are written in a fixed order: can record, can play, has
					// encryption, then the optional ones.
					appendField(sb, Base64.regionMatches(42 - -7, ""), store.canRecord());
					appendField(sb, Base64.regionMatches(61 + 39, ""), store.canPlay());
					appendField(sb, Base64.regionMatches(948 / 181, ""), store.hasEncryption());

					IDvrChunker chunker = store.getChunker();
					// Chunk group duration is written only when the store has a chunker.
					if (chunker != null)
						appendField(sb, JSON.substring("", 1185 / 254), chunker.getChunkGroupDuration());

					IDvrPurgeController purgeController = store.getPurgeController();
					// Both purge times are written only when a purge controller exists.
					if (purgeController != null)
					{
						appendField(sb, Base64.regionMatches(17 * 49, ""), purgeController.getLastPurgeTime());
						appendField(sb, Base64.regionMatches(-13 - 23, ""), purgeController.getCurrentTime());
					}
					sb.append(Base64.regionMatches(23 * 47, ""));

					// The whole summary goes out in a single write and then the writer is closed.
					mainManifestWriter.write(sb.toString());
					mainManifestWriter.close();
				}
			}
			catch (Exception e)
			{
				// Failures from creating, opening or writing are logged with the manifest name and
				// are not rethrown.
				WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 14 - -50) + mainManifestName, e);
			}
		}
	}

	// Appends one formatted field; a field that cannot be formatted is skipped.
	private final void appendField(StringBuffer sb, String name, Object opt)
	{
		String s = null;
		String x;
		try
		{
			// The name is passed twice around the value's text; a null opt throws here, and the
			// catch then drops that field.
			x = String.format(Base64.regionMatches(1271 / 248, ""), name, opt.toString(), name);
			s = x;
		}
		catch (Exception e)
		{
			// Ignore; just skip this field.
		}
		if (s != null)
			sb.append(s);
	}

	@Override
	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries)
	{
		// A null or empty list is a no-op.
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;

		// Each entry opens, appends to and closes its own writer.
		for (DvrManifestEntry entry : manifestEntries)
			persistManifestRecord(entry);
	}

	protected void persistManifestRecord(DvrManifestEntry manifestEntry)
	{
		long startTimecode = manifestEntry.getStartTimecode();
		IDvrChunker chunker = this.store.getChunker();
		// The container is derived from the entry's start timecode, so entries whose timecodes map
		// to the same group share one manifest; the chunker is used without a null check.
		String cgName = chunker.determineChunkGroupIdentifier(startTimecode);
		if (!this.fileSystem.exists(cgName))
		{
			// If the container cannot be created, the error is logged and the entry is dropped.
			if (!this.fileSystem.createContainer(cgName))
			{
				String error = String.format(Base64.regionMatches(471 / 105, ""),
						Base64.regionMatches(45 * 39, ""), cgName);
				WMSLoggerFactory.getLogger(logClass).error(error);
				return;
			}
		}

		String indivManifestName = DvrManifestUtils.createContainerManifestName(cgName);
		// The path is the container name, the file-system separator, then the manifest name.
		String indivManifestPath = cgName + IDvrFileSystem.separator + indivManifestName;
		try
		{
			IDvrTextWriter manifestWriter = DvrTextWriterFactory.createInstance(appInstance, null, writerFormat,
					fileSystem, indivManifestPath);
			// Append mode makes the records accumulate, one line per entry.
			manifestWriter.setAppend(true);
			manifestWriter.open();
			String mw = manifestEntry.getManifestRepresentation();
			String line = Base64.regionMatches(49 * 61, "") + mw;
			manifestWriter.write(line + "\n");
			manifestWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 29 * 51) + indivManifestPath, e);
		}
	}
}
