/*
 * ORMLite table row linking a cached preview image file to its folio id, pixel size, orientation
 * and version.
 */
package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.model.Orientation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord {

	@DatabaseField(generatedId = true)
	protected int _id;

	/**
	 * Width, height, folioId and orientation together form a unique combination, so the table
	 * keeps at most one row per folio, size and orientation; version and the file are not part of
	 * it.
	 */
	@DatabaseField(columnName = "width", uniqueCombo = true)
	protected int width = 0;

	@DatabaseField(columnName = "height", uniqueCombo = true)
	protected int height = 0;

	@DatabaseField(columnName = "folioId", uniqueCombo = true)
	protected String folioId = null;

	@DatabaseField(columnName = "orientation", uniqueCombo = true)
	protected Orientation orientation = null;

	@DatabaseField(columnName = "version")
	protected int version = 0;

	/**
	 * The File is stored as serialized bytes, not as a path string.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	protected File cachedImageFile = null;

	/**
	 * Package-private no-argument constructor for ORMLite to create rows when reading them.
	 */
	FolioPreviewRecord() {
		// Needed for ORMLite
	}
}
