package org.tornetro.io.tables;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.table.TableExporter;
import org.tornetro.ui.table.ValueExporter;

/**
 * Allows a JTable to be used as a source to export to a text file.
 * 
 * Simple wrapper around {@link TableExporter} that handles locale,
 * and treats the results as a CSV file. 
 * 
 * NOTE: T IS INTENTIONALLY IGNORED!
 * Must be pre-bound to the table.
 *
 * @param <T> format of object to read (IGNORED)
 */
public class TableExportSaver<T> implements FileSaver<T>
{
	
	/** Exporter used to perform the conversion. */
	private final TableExporter exporter;
	
	/** Component to show errors to user from. */
	private final Component parent;
	
	/** Table to be exported. */
	private final JTable table;
			
	/** Separator character */
	private final Prop<Character> separator;
	
	/** Determines which columns are included */
	private final Transformer<String, Boolean> columnFilter;
	
	/** File type information */
	private final FileType ft;
	
	@Override
	public int priority()
	{
		return 0;
	}

	@Override
	public boolean isExporter()
	{
		return true;
	}
	
	/**
	 * Uses the comma separator, the CSV file type and a filter that keeps every column.
	 */
	public TableExportSaver(
			JTable table,
			ValueExporter... userExporters)
	{
		this(
				table, 
				(Prop<Character>)null, 
				new Transformer<String, Boolean>()
				{
					/** Default implementation always approves */
					@Override
					public Boolean transform(String value)
					{
						return true;
					}
				},
				FileTypes.csv(),
				userExporters);
	}
	
	public TableExportSaver(
			JTable table,
			Locale locale,
			ValueExporter... userExporters)
	{
		this(
				table, 
				null, 
				locale,
				new Transformer<String, Boolean>()
				{
					/** Default implementation always approves */
					@Override
					public Boolean transform(String value)
					{
						return true;
					}
				},
				new FileTypeDefault(FileTypeDefault.ext("Localized .csv for locale " + locale, ".csv")),
				userExporters);
	}
	
	public TableExportSaver(
			JTable table,
			Prop<Character> separator,
			Transformer<String, Boolean> columnFilter,
			FileType ft,
			ValueExporter... userExporters)
	{
		this(
				table, 
				separator,
				null,
				columnFilter,
				ft,
				userExporters);
	}
	
	public TableExportSaver(
			JTable table,
			Locale locale,
			Transformer<String, Boolean> columnFilter,
			FileType ft,
			ValueExporter... userExporters)
	{
		this(
				table, 
				null,
				locale,
				columnFilter,
				ft,
				userExporters);
	}
	
	public TableExportSaver(
			JTable table,
			Prop<Character> separator,
			Locale locale,
			Transformer<String, Boolean> columnFilter,
			FileType ft,
			ValueExporter... userExporters)
	{
		// Errors are shown with the table as their parent component.
		super();
		this.table = table;
		this.parent = table;
		this.separator = separator;
		this.columnFilter = columnFilter;
		this.ft = ft;
		this.exporter = new TableExporter(locale);
		for (ValueExporter ex : userExporters)
		{
			this.exporter.addUserExporter(ex);
		}
	}

	/**
	 * The options are ignored.
	 */
	@Override
	public void save(T value, File file, Map<String, String> options)
			throws IOException
	{
		// The value is ignored; the bound table is always written.
		save(value, file);
	}
	
	@Override
	public void save(T value, File file)
			throws IOException
	{
		// A null separator Prop means a comma.
		char usedSeparator = separator == null ? ',' : separator.get();
				
		Writer writer = null;
			
		try
		{
			writer = new BufferedWriter(new FileWriter(file));
			exporter.exportTable(table, writer, usedSeparator, columnFilter);
		}
		catch (IOException ex)
		{
			// A write failure is shown in a dialog and not rethrown, so callers see the save as
			// having succeeded.
			JOptionPane.showMessageDialog(parent, ex.getMessage(), 
					"Error exporting table", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException ex)
				{
					JOptionPane.showMessageDialog(parent, ex.getMessage(), 
							"Error exporting table", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	@Override
	public FileType getFileType()
	{
		return ft;
	}
	
	public TableExporter getExporter()
	{
		return exporter;
	}
}
