/*
 * Builds calculated Props that draw icons for fused runs. makeDisplayDataForSubRuns recalculates,
 * whenever projectRef changes, a list with one NamedRun per sub-run. Each entry's pattern icon is
 * coloured from the sample colours of that run's wells, which are taken in run order from the
 * fused experiment's combined well list. The makeDisplayDataForRun overloads feed that list into a
 * second calculated Prop that redraws when either the list or projectRef changes. That Prop tiles
 * the sub-run icons diagonally into one square image and labels it with the project's file name or
 * name. rescaledIcon rasterises an icon and scales it to the tile size.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pattern.Pattern;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.experiment.impl.NamedRun;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.Well;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.ImmutableIcon;

public class FusionProjectTools {
	
	/**
	 * Wraps the project names in a TextIcon, which becomes the placeholder drawn when there are no
	 * sub-runs.
	 */
	public static Prop<NamedRun> makeDisplayDataForRun(
			final int iconSize,
			final Reference<? extends Project> projectRef, final String[] projectNames)
	{	
		return makeDisplayDataForRun(iconSize, projectRef, new TextIcon(projectNames));
	}
	
	/**
	 * Because the run and label are read unconditionally below, the project behind projectRef must
	 * be present and have an experiment.
	 */
	public static Prop<NamedRun> makeDisplayDataForRun(
			final int iconSize,
			final Reference<? extends Project> projectRef, final Icon emptyIcon)
	{
		final Prop<CList<NamedRun>> displayDataForSubRuns = 
		FusionProjectTools.makeDisplayDataForSubRuns(iconSize, projectRef);
	
		// The property name includes iconSize. Depending on both the sub-run list and projectRef
		// means a change to either triggers a redraw.
		return Props.calculated(NamedRun.class, "fusedIcon_" + iconSize, new Calculation<NamedRun>()
		{
			@Override
			public Set<? extends Changeable> getSources()
			{
				Set<Changeable> set = new HashSet<Changeable>();
				set.add(displayDataForSubRuns);
				set.add(projectRef);
				return set;
			}

			@Override
			public NamedRun calculate()
			{
				
				final int width = iconSize;
				final int height = iconSize;
				
				BufferedImage in = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				
				for (int x = 0; x < width; x++)
				{
					for (int y = 0; y < height; y++)
					{
						// A pixel value of 0 in ARGB is fully transparent, so any area no tile
						// covers stays see-through.
						in.setRGB(x, y, 0);
					}
				}
				
				// Create a graphics object
				Graphics2D g2 = in.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				// The placeholder is centred; for example, with iconSize 32 and a 16-pixel-wide
				// icon it is drawn at x = 16 - 8 = 8.
				if(displayDataForSubRuns.get().size() == 0) {
					// No sub runs, so paint the empty icon in the centre
					emptyIcon.paintIcon(null, g2, width/2 - emptyIcon.getIconWidth()/2, 
							height/2 - emptyIcon.getIconHeight()/2);
				}
				else {
					int i = 0;

					// The tile side depends on the run count: half the icon for three or more
					// runs, two thirds for two runs, and the full icon for one. For example, with
					// iconSize 48 and two runs each tile is 32 and the tiles overlap by 16.
					double fract_x  = (double) width/2;
					double fract_y  = (double) height/2;
					if(displayDataForSubRuns.get().size() == 2) {
						fract_x = 2*(double)width/3;
						fract_y = 2*(double)height/3;
					}
					if(displayDataForSubRuns.get().size() == 1) {
						fract_x = (double)width;
						fract_y = (double)height;
					}
					
					// Paint all the icons to the image
					for (NamedRun myRun : displayDataForSubRuns.get())
					{
						
						// alpha steps from 0 to 1 across the runs; for three runs at iconSize 48
						// (tile 24) the offsets are 0, 12 and 24. Each later tile is drawn over
						// the earlier ones. With a single run this is 0/0, which is NaN, but width
						// minus tile size is 0 and (int) of NaN is 0, so the one tile lands at
						// 0,0.
						double alpha = ((double) i) / (displayDataForSubRuns.get().size()-1);
						
						Image nextImage = rescaledIcon(myRun.illustration().get(),(int)fract_x,(int)fract_y);
						
						final int x0 = (int) (alpha * (width - fract_x));
						final int y0 = (int) (alpha * (height - fract_y));
						
						g2.drawImage(nextImage, x0, y0, null);
						
						i++;
					}
				}
				
				final Run theRun = projectRef.value().get().
				experiment().get().
				run().get();  
				
				// The label is the file name when the project has been saved, otherwise the
				// project name.
				if(projectRef.value().get().associatedFileName().get() == null ) {
					return new NamedRun(theRun,projectRef.value().get().name().get() , 
							ImmutableIcon.fromImage(in));
				}
				else {
					return new NamedRun(theRun, projectRef.value().get().associatedFileName().get() ,  
							ImmutableIcon.fromImage(in));
				}
			}
		});
	}
	
	/**
	 * Unlike the emptyIcon overload, this one draws nothing when there are no sub-runs, leaving
	 * the image transparent. It checks for a missing project or run before reading them.
	 */
	public static Prop<NamedRun> makeDisplayDataForRun(
			final int iconSize,
			final Reference<? extends Project> projectRef)
	{
		final Prop<CList<NamedRun>> displayDataForSubRuns = 
		FusionProjectTools.makeDisplayDataForSubRuns(iconSize, projectRef);
	
		return Props.calculated(NamedRun.class, "fusedIcon_" + iconSize, new Calculation<NamedRun>()
		{
			@Override
			public Set<? extends Changeable> getSources()
			{
				Set<Changeable> set = new HashSet<Changeable>();
				set.add(displayDataForSubRuns);
				set.add(projectRef);
				return set;
			}

			@Override
			public NamedRun calculate()
			{
				
				final int width = iconSize;
				final int height = iconSize;
				
				BufferedImage in = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				
				for (int x = 0; x < width; x++)
				{
					for (int y = 0; y < height; y++)
					{
						in.setRGB(x, y, 0);
					}
				}
				
				// Create a graphics object
				Graphics2D g2 = in.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				int i = 0;

				double fract_x  = (double) width/2;
				double fract_y  = (double) height/2;
				if(displayDataForSubRuns.get().size() == 2) {
					fract_x = 2*(double)width/3;
					fract_y = 2*(double)height/3;
				}
				if(displayDataForSubRuns.get().size() == 1) {
					fract_x = (double)width;
					fract_y = (double)height;
				}
				
				// Paint all the icons to the image
				for (NamedRun myRun : displayDataForSubRuns.get())
				{
					
					double alpha = ((double) i) / (displayDataForSubRuns.get().size()-1);
					
					Image nextImage = rescaledIcon(myRun.illustration().get(),(int)fract_x,(int)fract_y);
					
					final int x0 = (int) (alpha * (width - fract_x));
					final int y0 = (int) (alpha * (height - fract_y));
					
					g2.drawImage(nextImage, x0, y0, null);
					
					i++;
				}
				
				// If any link from the reference down to the run is missing, the code falls
				// through to the fallback below.
				if(projectRef != null && projectRef.value() != null && projectRef.value().get() != null) {
					Project project = projectRef.value().get();
					if(project.experiment() != null && project.experiment().get() != null
							&& project.experiment().get().run() != null) {
						final Run theRun = project.experiment().get().run().get();
						
						if(projectRef.value().get().associatedFileName().get() == null ) {
							return new NamedRun(theRun,projectRef.value().get().name().get() , 
									ImmutableIcon.fromImage(in));
						}
						else {
							return new NamedRun(theRun, projectRef.value().get().associatedFileName().get() ,  
									ImmutableIcon.fromImage(in));
						}
					}
				}
				// No project or run available
				return new NamedRun(null, "", ImmutableIcon.fromImage(in));
			}
		});
	}

	/**
	 * projectRef may hold a FusionProject or a FusionExperiment, and each is handled separately. A
	 * null value or any other type gives an empty list.
	 */
	public static Prop<CList<NamedRun>> makeDisplayDataForSubRuns(
			final int iconSize,
			final Reference<? extends Object> projectRef)
	{
		return Props.calculatedList(NamedRun.class, "makeDisplayData_" + iconSize, 
				new Calculation<List<NamedRun>>()
		{

			@Override
			public Set<? extends Changeable> getSources()
			{
				HashSet<Changeable> hset = new HashSet<Changeable>();
				
				hset.add(projectRef);

				return hset;
			}

			@Override
			public List<NamedRun> calculate()
			{
				List<NamedRun> namedRuns = new LinkedList<NamedRun>();
				
				// This is a running offset into the combined well list, and each run uses
				// wellCount consecutive wells. For example, with runs of 96 and 48 wells, the
				// first run takes wells 0–95 and the second takes 96–143.
				int startNum = 0;

				if(projectRef.value().get() != null) {
					// A fused project is trying to access the runs in this method.
					if(projectRef.value().get() instanceof FusionProject) {

						FusionProject myProj = (FusionProject)projectRef.value().get();

						// The run must be a FusionRunDefault, otherwise this cast throws.
						if(((FusionRunDefault)myProj.experiment().get().run().get())!=null) { 

							List<Run> runs = ((FusionRunDefault)myProj.experiment().get().run().get()).runs().get();

							// Go through the runs and make a new display for each
							Iterator<Project> it2 = myProj.projects().get().iterator();
							// Projects and runs are walked in step, pairing the nth project with
							// the nth run. The run list must be at least as long as the project
							// list, because runit.next() is called once per project.
							Iterator<Run> runit = runs.iterator();
							int j = 0;
							while(it2.hasNext()) {

								Project p = it2.next();
								Run r = runit.next();
								int numWells = r.summary().get().wellCount().get();

								List<Color> colors = new ArrayList<Color>(numWells);

								if(myProj.experiment().get() == null) {
									for (int i=0;i<numWells;i++){
										colors.add(GraphPainterUtils.defaultColor(j));
									}
								}
								else{
									// Wells past the end of the combined list get WHITE, and so do
									// wells with no sample, so every run still receives exactly
									// numWells colours.
									List<Well> allWells = new ArrayList<Well>(((SampleData)((Experiment)myProj.experiment().get()).sampleData().get()).wells().get());
									for (int i=0;i<numWells;i++){
										if(startNum + i < allWells.size()) {
											if(allWells.get(startNum +i).sample().get() == null)
												colors.add(Color.WHITE);
											else
												colors.add(((Sample)((SampleData)((Experiment)myProj.experiment().get()).sampleData().get()).wells().get().get(startNum +i).sample().get()).color().get());
										}
										else {
											colors.add(Color.WHITE);
										}
									}										
									// The offset only advances in this branch, after this run's
									// wells have been used.
									startNum += numWells;
								}
								
								// Label the run with its project's file name, or the project name if unsaved
								String runName = p.associatedFileName().get();
								if(runName == null) {
									runName = p.name().get();
								}
								// The icon is an iconSize square drawn from the run's layout, with
								// one colour per well in well order.
								namedRuns.add(new NamedRun(r, runName , 
										Pattern.createIcon(iconSize, iconSize, r.layout().get(), colors, new ColorStamp())));
								j++;
							}
						}
					}
					// A fused experiment is trying to access the runs in this method. 
					else if(projectRef.value().get() instanceof FusionExperiment) {

						// This branch has no bounds check. The combined well list must hold at
						// least as many wells as all runs together, or get throws.
						FusionExperiment myProj = (FusionExperiment) projectRef.value().get();
						List<Run> runs = ((FusionRunDefault)(myProj.run().get())).runs().get();

						int j = 0;
						for (Run r: runs) {
							int numWells = r.summary().get().wellCount().get();

							List<Color> colors = new ArrayList<Color>(numWells);

							if(myProj == null) {
								for (int i=0;i<numWells;i++){
									colors.add(GraphPainterUtils.defaultColor(j));
								}
							}
							else{
								for (int i=0;i<numWells;i++){
									if(myProj.sampleData().get().wells().get().get(startNum +i).sample().get() == null)
										colors.add(Color.WHITE);
									else
										colors.add(myProj.sampleData().get().wells().get().get(startNum +i).sample().get().color().get());
								}
								startNum += numWells;
							}
							// Every run in this branch gets the same fixed label text.
							namedRuns.add(new NamedRun(r, "Name cannot be determined by makeDisplayDataForSubRuns" , 
									Pattern.createIcon(iconSize, iconSize, r.layout().get(), colors, new ColorStamp())));
							j++;
						}

					}

				}
				return namedRuns;
			}
		});
	}
	


	/**
	 * The icon is first painted at its natural size into a transparent image, and that image is
	 * then drawn scaled to newW by newH with bilinear interpolation.
	 */
	private static Image rescaledIcon(final Icon icon, final int newW, final int newH)
	{
		final int width = icon.getIconWidth();
		final int height = icon.getIconHeight();
		
		BufferedImage inImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				inImage.setRGB(x, y, 0);
			}
		}
		
		// Create a graphics object
		Graphics2D g2 = inImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Paint the icon to the image
		icon.paintIcon(null, g2, 0, 0);
		
		// BufferedImage rejects a width or height of 0, and the tile size truncates to 0 when
		// iconSize is 1 and there are two or more runs.
		BufferedImage out = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
		
		for (int x = 0; x < newW; x++)
		{
			for (int y = 0; y < newH; y++)
			{
				out.setRGB(x, y, 0);
			}
		}
		
		// Create a graphics object
		Graphics2D g2d = out.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2d.drawImage(inImage, 0, 0, newW, newH, null);
		
		return out;
	}
	
}
