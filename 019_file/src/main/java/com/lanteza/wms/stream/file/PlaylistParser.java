package com.lanteza.wms.stream.file;

/**
 * A playlist parser, made by name through PlaylistParserFactory.
 */
public interface PlaylistParser
{
}
