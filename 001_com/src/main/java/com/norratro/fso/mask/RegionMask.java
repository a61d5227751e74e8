package com.norratro.fso.mask;

import com.norratro.pcr.PCR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.FileUtils;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * A region mask, defining the width and channels of each region, along with the
 * positions of the emissions.
 * <p>
 * The width, channels, emission positions and emission filter all belong to this bean,
 * and can be set inside it.
 * 
 */
public class RegionMask extends BeanDefault {
	
	/** The width of each region */
	private final Prop<Integer> width = editable("width", 20);
	
	/** The number of channels of each region */
	private final Prop<Integer> channels = editable("channels", 128);
	
	/** The positions of each emission, relative to the corner of the camera view */
	private final Prop<CList<Vec>> emissionPositions =
		editableList(Vec.class, "emissionPositions");

	
	/** The filter applied to each emitter */
	private final Prop<CList<Integer>> filter;
	
	/** The number of rows of emitters */
	private final Prop<Integer> emissionRowCount = editable("emissionRowCount", 2);
	
	/** The number of columns of emitters */
	private final Prop<Integer> emissionColumnCount = editable("emissionColumnCount", 16);
	
	/** Step to width */
	public static final PathStep<RegionMask, Integer> toWidth = new PathStep<RegionMask, Integer>() {
		public Prop<Integer> transform(RegionMask input) {
			return input.width();
		}
	};
	
	/** Step to channels */
	public static final PathStep<RegionMask, Integer> toChannels = new PathStep<RegionMask, Integer>() {
		public Prop<Integer> transform(RegionMask input) {
			return input.channels();
		}
	};
	
	/** Step to emission positions */
	public static final PathStep<RegionMask, CList<Vec>> toEmissionPositions = new PathStep<RegionMask, CList<Vec>>() {
		public Prop<CList<Vec>> transform(RegionMask input) {
			return input.emissionPositions();
		}
	};
	
	/** The type of any region mask file */
	private static final FileType FILE_TYPE =
		new FileTypeDefault(FileTypeDefault.ext("Region Mask", ".rmf"));
	
	/** The binary file type */
	private static final FileType BINARY_FILE_TYPE =
			new FileTypeDefault(FileTypeDefault.ext("Binary Region Mask", ".brm"));

	/** The loader for a region mask file */
	private static final FileLoader<RegionMask> FILE_LOADER =
		new IOFileLoader<RegionMask>(PCR.getIOSystem(), RegionMask.class, FILE_TYPE);

	/** The saver for a region mask file */
	private static final FileSaver<RegionMask> FILE_SAVER =
		new IOFileSaver<RegionMask>(PCR.getIOSystem(), FILE_TYPE);
	
	/** The saver for binary mask file */
	private static final FileSaver<RegionMask> BINARY_FILE_SAVER = new BinaryRegionMaskFileSaver();
	
	
	/** The loader for a binary region mask file */
	private static final FileLoader<RegionMask> BINARY_FILE_LOADER = new BinaryRegionMaskFileLoader();
	
	

	
	
	/**
	 * Constructor
	 */
	public RegionMask() {
		// The filter is recalculated from width whenever width changes, so it always has exactly
		// width entries.
		Calculation c = Props.calculationOn(width)
			.returning(new Source<List<Integer>>() {
				@Override
				public List<Integer> get() throws NoInstanceAvailableException {
					return sawtoothFilter(width.get());
				}
		});
		filter = this.createList(Integer.class, "filter", new CListCalculated<Integer>(c));
	}
	
	
	/**
	 * Arrange the emission positions based on the four corners.
	 * <p>
	 * The corners are considered to be the ones listed in {@link #emissionPositions},
	 * which is not necessarily physically the corners of the device, depending on
	 * how readout was set up.
	 * <p>
	 * After the transform the first position is the same as the first corner,
	 * the last position is the same as the last corner,
	 * the positions of the others are interpolated between the corners according
	 * to their row and column.
	 * <p>
	 * If the counts of rows and columns is insufficient then the positions are left unmodified.
	 * <p>
	 * Note that the order of columns and rows affects which points is transformed to which
	 * corner.
	 * 
	 * See {@link Vecs#interpolate(Vec, Vec, Vec, Vec, Vec)}.
	 */
	public void arrangeFromCorners() {
		arrangeFromCorners(new Transformer<Vec, Vec>() {
			@Override
			public Vec transform(Vec input) {
				return input;
			}	
		});
	}
	
	/**
	 * Arrange the emission positions based on the four corners.
	 * <p>
	 * The corners are considered to be the ones listed in {@link #emissionPositions},
	 * which is not necessarily physically the corners of the device, depending on
	 * how readout was set up.
	 * <p>
	 * After the transform the first position is the same as the first corner,
	 * the last position is the same as the last corner,
	 * the positions of the others are interpolated between the corners according
	 * to their row and column.
	 * <p>
	 * If the counts of rows and columns is insufficient then the positions are left unmodified.
	 * <p>
	 * In addition, the rows are 'curved' according to a specified magnitude.
	 * The maximum bending in the vertical direction is specified, with the middle
	 * column having this exact offset modification, 
	 * each column then being modified in a parabolic fashion to decrease
	 * to zero change at the corners.
	 * <p>
	 * 
	 * See {@link Vecs#interpolate(Vec, Vec, Vec, Vec, Vec)}.
	 */
	public void arrangeFromCorners(final double droop) {
		arrangeFromCorners(new Transformer<Vec, Vec>() {
			@Override
			public Vec transform(Vec input) {
				double x = input.x();
				//Simple parabola which has value 0 at x = 0
				// and x = 1, value 1 at x = 0.5
				double dy = -4 * x * x + 4 * x;
				return Vecs.xy(x, input.y() + droop * dy);
			}	
		});
	}
	
	/**
	 * See {@link #arrangeFromCorners()}.
	 * <p>
	 * The transformer is used to alter the effective position of points
	 * for the purpose of calculating the layout. For example, to simulate
	 * a simple model of droop, it could be used on the vertical axis
	 * after multiplying u by (1 - u).
	 * 
	 * @param positionTransformer whose input is in the range from 0 to 1 vertically and horizontally
	 * 	across the new layout
	 */
	public void arrangeFromCorners(Transformer<Vec, Vec> positionTransformer) {
		CList<Vec> positions = emissionPositions().get();
		int processed = positions.size();
		int cols = emissionColumnCount().get();
		int rows = emissionRowCount().get();
		// At least two rows and two columns are needed, because cols - 1 and rows - 1 are used as
		// divisors below.
		if (cols < 2 || rows < 2) {
			//Not enough columns or rows
			return;
		}
		// The index arithmetic for the corners assumes exactly rows * cols positions, so any
		// mismatch leaves the list untouched.
		if (cols * rows != processed) {
			//Something is wrong, mismatch
			return;
		}
		// Corner indices follow row-major order. With 17 columns and 2 rows they are 0, 16, 17 and
		// 33.
		Vec uv00 = positions.get(0);
		Vec uv10 = positions.get(cols - 1);
		Vec uv01 = positions.get((rows - 1) * cols);
		Vec uv11 = positions.get(rows * cols - 1);
		
		//New positions
		List<Vec> newPositions = new LinkedList<Vec>();

		//Iterating through the new positions in ROW COL order
		for (int i = 0; i < processed; i++) {
			int col = i % cols;
			// u and v run from 0 to 1 inclusive. The first column gets u = 0 and the last gets u =
			// 1, so corners map onto themselves when the transformer leaves them unchanged.
			double u = (double) (col) / (double) (cols - 1);
			int row = i / cols;
			double v = (double) (row) / (double) (rows - 1);
			Vec position = Vecs.xy(u, v);
			// The transformer acts in the 0..1 layout space before interpolation, so its offsets
			// are fractions of the corner spacing, not pixels.
			Vec position2 = positionTransformer.transform(position);
			Vec newPosition = Vecs.interpolate(uv00, uv10, uv01, uv11, position2);
			newPositions.add(newPosition);
		}
		
		//Update the actual positions to the new offsets
		positions.replace(newPositions);
	}
	
	
	/**
	 * Modify position by interpolation
	 * 
	 * @param startIndex index of the first position to interpolate from
	 * @param targetIndex index of the position to replace with the midpoint
	 * @param endIndex index of the second position to interpolate from
	 */
	public void interpolatePosition(int startIndex, int targetIndex, int endIndex) {
		// Holding the Props lock makes the two reads and the write one step, so no change event
		// sees a half-updated list.
		Props.acquire();
		try {
			Vec start = emissionPositions().get().get(startIndex);
			Vec end = emissionPositions().get().get(endIndex);
			// The target is set to the midpoint. Start (0, 0) and end (10, 4) give (5, 2).
			Vec newPos = Vecs.interpolate(start, end, 0.5);
			emissionPositions.get().set(targetIndex, newPos);
			
		} finally {
			Props.release();
		}
	}
	
	
	
	
	/**
	 * The width of each region
	 */
	public Prop<Integer> width() {
		return width;
	}
	
	/**
	 * The number of channels of each region
	 */
	public Prop<Integer> channels() {
		return channels;
	}
	
	/**
	 * The positions of each emission, relative to the corner of the camera view
	 * <p>
	 * The units are pixels (u for x and v for y).
	 * Elements 0 to {@link #emissionColumnCount()} - 1 correspond to sources in the
	 * first row, then the next ones etc.
	 * 
	 */
	public Prop<CList<Vec>> emissionPositions() {
		return emissionPositions;
	}
	
	
	/**
	 * The filter applied to each emitter
	 */
	public Prop<CList<Integer>> filter() {
		return filter;
	}
	
	/**
	 * The number of rows of emitters
	 */
	public Prop<Integer> emissionRowCount() {
		return emissionRowCount;
	}
	
	
	/**
	 * The number of columns of emitters
	 */
	public Prop<Integer> emissionColumnCount() {
		return emissionColumnCount;
	}
	
	
	/**
	 * Creates a list defining the filter with a pyramid shape
	 * creating a sawtooth pattern along the emission.
	 * 
	 * @param size the size of list defining the filter
	 * @return the list of values
	 */
	public static List<Integer> sawtoothFilter(int size) {
		List<Integer> output = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++) {
			// Values rise by one from each end and meet in the middle. Size 5 gives 1,2,3,2,1,
			// size 4 gives 1,2,2,1, and size 0 gives an empty list.
			int sawTooth = Math.min(i + 1, size - i);
			output.add(sawTooth);
		}
		return output;
	}
	
	/**
	 * @return FileLoader that can be used to load files of type {@link #FILE_TYPE},
	 * and store them in instances of {@link RegionMask}
	 */
	public static final FileLoader<RegionMask> fileLoader() {
		return FILE_LOADER;
	}

	/**
	 * @return FileSaver that can be used to save files of type {@link #FILE_TYPE},
	 * and retrieve them from instances of {@link RegionMask}
	 */
	public static final FileSaver<RegionMask> fileSaver() {
		return FILE_SAVER;
	}
	
	
	/**
	 * Used to create a FileSaver to export to the binary mask format
	 */
	public static final FileSaver<RegionMask> binaryFileSaver() {
		return BINARY_FILE_SAVER;
	}
	
	/**
	 * Used to load SLM binary mask files
	 */
	public static final FileLoader<RegionMask> binaryFileLoader() {
		return BINARY_FILE_LOADER;
	}



	
	/**
	 * Region mask of 17 x 2 emission positions, region width 16 and 400 channels
	 */
	public static RegionMask createMyGo01Mask() {
		RegionMask mask = new RegionMask();
		//Set width to 16 px/pos
		mask.width().set(16);
		//Set channels to 400 px
		mask.channels().set(400);
		
		//17 columns by 2 rows of emitters
		mask.emissionColumnCount.set(17);
		mask.emissionRowCount.set(2);

		// The list is cleared first because a new mask may already hold positions, and the 17 * 2
		// added below must be the only ones.
		mask.emissionPositions.get().clear();

		for (int y = 0; y < 2; ++y) {
			for (int x = 0; x < 17; ++x) {
				// Positions are added row by row, matching the row-major order arrangeFromCorners
				// expects. Here x runs from 80 to 560 in steps of 30, and the rows sit at y = 20
				// and 440.
				mask.emissionPositions().get().add(Vecs.xy(50 + (x + 1) * (30 ), 20 + (y * (420))));	
			}
		}
		
		return mask;
	}
	
	
	/**
	 * Region mask of 17 x 2 emission positions, region width 40 and 400 channels
	 */
	public static RegionMask createNanoWideMask() {
		RegionMask mask = new RegionMask();
		//Set width to 40 px/pos
		mask.width().set(40);
		//Set channels to 400 px
		mask.channels().set(400);
		
		//17 columns by 2 rows of emitters
		mask.emissionColumnCount.set(17);
		mask.emissionRowCount.set(2);

		mask.emissionPositions.get().clear();

		for (int y = 0; y < 2; ++y) {
			for (int x = 0; x < 17; ++x) {
				// x runs from 164 to 1188 in steps of 64, and the rows sit at y = 20 and 520.
				mask.emissionPositions().get().add(Vecs.xy(100 + (x + 1) * (64), 20 + (y * (500))));	
			}
		}
		
		return mask;
	}
	
	
	/**
	 * Region mask of 17 x 2 emission positions, region width 20 and 200 channels
	 */
	public static RegionMask createIMX224Mask() {
		RegionMask mask = new RegionMask();
		//Set width to 20 px/pos
		mask.width().set(20);
		//Set channels to 200 px
		mask.channels().set(200);
		
		//17 columns by 2 rows of emitters
		mask.emissionColumnCount.set(17);
		mask.emissionRowCount.set(2);

		mask.emissionPositions.get().clear();

		for (int y = 0; y < 2; ++y) {
			for (int x = 0; x < 17; ++x) {
				// x runs from 124 to 508 in steps of 24, and the rows sit at y = 20 and 220.
				mask.emissionPositions().get().add(Vecs.xy(100 + (x + 1) * (24), 20 + (y * (200))));	
			}
		}
		
		return mask;
	}
	
	
	/**
	 * Region mask of 17 x 2 emission positions, region width 6 and 64 channels
	 */
	public static RegionMask createIMX224FSOMask() {
		RegionMask mask = new RegionMask();
		//Set width to 6 px/pos
		mask.width().set(6);
		//Set channels to 64 px
		mask.channels().set(64);
		
		//17 columns by 2 rows of emitters
		mask.emissionColumnCount.set(17);
		mask.emissionRowCount.set(2);

		mask.emissionPositions.get().clear();

		for (int y = 0; y < 2; ++y) {
			for (int x = 0; x < 17; ++x) {
				// x runs from 28 to 284 in steps of 16, and the rows sit at y = 20 and 170.
				mask.emissionPositions().get().add(Vecs.xy(12 + (x + 1) * (16), 20 + (y * (150))));	
			}
		}
		
		return mask;
	}
	
	
	
	
	
	
	
	/**
	 * Region mask of 17 x 2 emission positions, region width 32 and 400 channels
	 */
	public static RegionMask createNanoMask() {
		RegionMask mask = new RegionMask();
		//Set width to 32 px/pos
		mask.width().set(32);
		//Set channels to 400 px
		mask.channels().set(400);
		
		//17 columns by 2 rows of emitters
		mask.emissionColumnCount.set(17);
		mask.emissionRowCount.set(2);

		mask.emissionPositions.get().clear();

		for (int y = 0; y < 2; ++y) {
			for (int x = 0; x < 17; ++x) {
				// x runs from 164 to 1188 in steps of 64, and the rows sit at y = 20 and 520.
				mask.emissionPositions().get().add(Vecs.xy(100 + (x + 1) * (64), 20 + (y * (500))));	
			}
		}
		
		return mask;
	}

	
	@Override
	public String toString() {
		// A 34-position mask of width 16 with 400 channels gives "34 positions, 16x400".
		return "" + emissionPositions.get().size() + " positions, " + width.get() + "x" + channels.get();
	}







	
	/**
	 * 
	 * @param width - width of image
	 * @param height - height of image
	 * @return - true if the mask is totally contained within the image
	 */
	public boolean containedInImage(int width, int height) {
		// The width parameter is the image width, while width() is the region width. A position
		// counts as outside when its region would reach the last column or row, since the
		// comparison uses >=.
		boolean outside = false;
		CList<Vec> positions = emissionPositions().get();
		for (Vec pos : positions) {
			outside |= pos.x() < 0;
			outside |= pos.y() < 0;
			outside |= pos.x() + width().get() >= width;
			outside |= pos.y() + channels().get() >= height;
			if (outside) {
				break;
			}
		}
		return !outside;
	}
	
	
	
	
	
	
	/**
	 * Loads a binary file in the style that the SLM generates
	 */
	private static final class BinaryRegionMaskFileLoader implements FileLoader<RegionMask> {

		@Override
		public FileType getFileType() {
			return BINARY_FILE_TYPE;
		}

		@Override
		public int priority() {
			return 9999;
		}

		@Override
		public RegionMask load(File file) throws IOException {
			FileInputStream stream = new FileInputStream(file);
			try {
				FileChannel channel = stream.getChannel();
				ByteBuffer buffer = ByteBuffer.allocate(1024);
				// Every int in this format is little-endian. The saver writes with the same order,
				// so the two must change together.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				
				//Skip the two leading header values
				FileUtils.readInt(buffer, channel);
				FileUtils.readInt(buffer, channel);
				int totalBytes = FileUtils.readInt(buffer, channel);
				
				// Each region takes two ints (u, v), and width and channels take two more. For 34
				// regions the byte count is (34 * 2 + 2) * 4 = 280, and 280 / 4 = 70, minus 2
				// gives 68, and 68 / 2 gives 34.
				int numRegions = (totalBytes / 4 - 2) / 2;
				if (numRegions != 32 + 2) {
					throw new IOException("Expected " + 32 + " regions but got " + numRegions);
				}
				//and now you can check file size
				if ((numRegions * 2 + 2)  * 4 != totalBytes) {
					throw new IOException("Invalid length, doesn't give a whole number of regions");
				}
				
				int width = FileUtils.readInt(buffer, channel);
				int channels = FileUtils.readInt(buffer, channel);
				
				List<Vec> positions = new ArrayList<Vec>(numRegions);
				for (int i = 0; i < numRegions; ++i) {
					int u = FileUtils.readInt(buffer, channel);
					int v = FileUtils.readInt(buffer, channel);
					positions.add(Vecs.xy(u, v));
				}
				//Build the region mask
				RegionMask output = new RegionMask();
				output.width().set(width);
				output.channels().set(channels);
				output.emissionColumnCount().set(numRegions / 2);
				output.emissionRowCount().set(2);
				output.emissionPositions().get().replace(positions);
				return output;
			} finally {
				stream.close();
			}
		}
		
	}
	
	
	/**
	 * Saves a binary file in the style that the SLM expects
	 */
	private static final class BinaryRegionMaskFileSaver implements FileSaver<RegionMask> {

		@Override
		public FileType getFileType() {
			return BINARY_FILE_TYPE;
		}

		@Override
		public int priority() {
			return 9999;
		}

		@Override
		public boolean isExporter() {
			return true;
		}

		@Override
		public void save(RegionMask regionMask, 
				File file, Map<String, String> saveSettings) throws IOException {
			save(regionMask, file);
		}

		@Override
		public void save(RegionMask regionMask, File file) throws IOException {
			// The header takes 20 bytes and each position takes 8, all in the same little-endian
			// order the loader reads.
			ByteBuffer buffer = ByteBuffer.allocate(1024 * 10);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			//Two leading header values, then a placeholder for the byte count
			buffer.putInt(0);
			buffer.putInt(0);
			buffer.putInt(0);
			//width and channels
			buffer.putInt(regionMask.width().get());
			buffer.putInt(regionMask.channels().get());
			//each position
			for (Vec pos: regionMask.emissionPositions().get()) {
				buffer.putInt(pos.u());
				buffer.putInt(pos.v());
			}
			//And go back to the third value to say how many bytes there were after
			int remaining = buffer.position() - 12;
			// Absolute put at byte offset 8, the third int, so the buffer position stays at the
			// end and flip() still covers the whole body.
			buffer.putInt(8, remaining);
			// flip() limits the write to the bytes actually filled, not the whole buffer.
			buffer.flip();
			
			FileOutputStream stream = new FileOutputStream(file);
			// A single channel write may not send everything, so the loop continues until the
			// buffer is drained.
			while (buffer.hasRemaining()) {
				stream.getChannel().write(buffer);
			}
			stream.close();
		}
		
	}
}
