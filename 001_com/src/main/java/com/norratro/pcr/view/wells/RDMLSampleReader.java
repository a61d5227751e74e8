package com.norratro.pcr.view.wells;

import com.norratro.pattern.Layout;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.rdml.RDMLFile;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.Well;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.ColorPaletteChooser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Loads RDML files **/
public class RDMLSampleReader implements FileLoader<SampleDataDefault> {
	
	private final Reference<? extends SampleDataDefault> sampleData;
	private final Reference<Layout> layoutReference;
	private final Prop<CList<Dye>> availableDyes;
	
	@Override
	public int priority() {
		return 100;
	}
	
	/** Create a reader, using the supplied references */
	public RDMLSampleReader(
		Reference<Layout> layoutReference,
		Reference<? extends SampleDataDefault> sampleData,
		Prop<CList<Dye>> availableDyes
	) {
		this.sampleData = sampleData;
		this.layoutReference = layoutReference;
		this.availableDyes = availableDyes;
	}	
	
	
	@Override
	public SampleDataDefault load(File f) throws IOException {
		// Samples and targets both start at palette offset 8 and wrap modulo the palette size, so
		// colours repeat when there are more entries than colours.
		List<Color> colors = ColorPaletteChooser.makeDefaultPalette();
		// Palette offsets for sample and target colours
		int sampleColor = 8;
		int targetColor = 8;
		
		SampleDataDefault current = sampleData.value().get();
		// The loaded data keeps the well count of the current sample data; react ids beyond this
		// count are rejected with an IOException.
		int maxWells = current.wells().get().size();
		
		// The parsed RDML file
		RDMLFile rdml = new RDMLFile(f);

		// Load wells
		List<Well> wells = new LinkedList<Well>();
		for(int i=0; i<maxWells; i++) {
			wells.add(new Well());
		}
		
		// Load samples
		List<Sample> samples = new LinkedList<Sample>();
		List<Element> sampleElements = rdml.getSampleElements();
		for (Element e : sampleElements) {
			samples.add(new Sample(colors.get(sampleColor++ % colors.size()), e.getAttribute("id"), ""));
		}
		
		// Load targets
		List<PCRTarget> targets = new LinkedList<PCRTarget>();
		List<Element> targetElements = rdml.getTargetElements();
		for (Element e : targetElements) {
			// Each target must have a dyeId element; a missing one causes a NullPointerException
			// from item(0).
			String dye = ((Element)e.getElementsByTagName("dyeId").item(0)).getAttribute("id");
			Dye d = null;
			for (Dye availDye : availableDyes.get()) {
				if (availDye.name().get().equals(dye)) {
					d = availDye;
					break;
				}
			}
			// Dye names must match an available dye exactly; an unknown dye aborts the whole load.
			if (d == null) throw new IOException("Dye \""+ dye +"\" is not available.\nNote that dye names must match exactly.\nNote furthermore that RDML 1.2 cannot contain custom dye calibrations.");
			
			boolean isRefGene = false;
			NodeList typeElem = ((Element)e).getElementsByTagName("type");
			// Only a single type element of "ref" marks a reference gene; none or several leave it
			// false.
			if (typeElem.getLength() == 1)
				isRefGene = "ref".equals(typeElem.item(0).getTextContent());
			
			targets.add(new PCRTarget(d, colors.get(targetColor++ % colors.size()), e.getAttribute("id"), isRefGene));
		}
		

		// Try to load the RDML run element - if this structure is not present, then leave the wells blank.
		Element run = rdml.selectRunElementDialog("There is no <run> element present in the file, well assignments can not be loaded.");
		if (run != null) {
			
			// Load each <react> element, which corresponds to a full well
			NodeList reacts = run.getElementsByTagName("react");
			for (int ri=0; ri<reacts.getLength(); ri++) {
				Node reactNode = reacts.item(ri);
				if (reactNode.getNodeType() == Node.ELEMENT_NODE) {
					Element react = (Element)reactNode;
					
					// Find the number of the well
					String subIdPart = react.getAttribute("id");
					int subId = -1;
					try {
						// RDML react ids are 1-based, for example id 1 maps to well index 0.
						subId = Integer.parseInt(subIdPart) - 1; //Shift 1-based indexes to 0-based
					} catch (NumberFormatException err) {
						throw new IOException("React id \"" + subIdPart +"\" is not a positive integer.");
					}
					if (subId < 0 || subId >= maxWells) throw new IOException("React id \"" + subIdPart + "\" is outside the range of available wells.");
					
					// Assign the sample
					int asc = 0;
					NodeList nl = react.getElementsByTagName("sample");
					for (int nli = 0; nli<nl.getLength(); nli++) {
						Node sampNode = nl.item(nli);
						if (sampNode.getNodeType() == Node.ELEMENT_NODE) {
							Element samp = (Element)sampNode;
							String idd = samp.getAttribute("id");
							
							Sample smp = null;
							for (Sample s : samples) {
								if (s.name().get().equals(idd)) {
									smp = s;
									break;
								}
							}
							if (smp == null) throw new IOException("Sample \"" + idd + "\" does not exist.");
							// The sample is set before the count is checked, so a second sample
							// overwrites the first before the load fails.
							wells.get(subId).sample().set(smp);
							asc++;
						}
					}
					if (asc > 1) throw new IOException("React element has more than 1 sample");
					
					// Assign all of the targets that are relevant for this well, by looking at <data>
					nl = react.getElementsByTagName("data");
					for (int nli = 0; nli<nl.getLength(); nli++) {
						Node datNode = nl.item(nli);
						
						if (datNode.getNodeType() == Node.ELEMENT_NODE) {
							NodeList tarElement = ((Element)datNode).getElementsByTagName("tar");
							if (tarElement.getLength() != 1) throw new IOException("Data element should have 1 target elemet but has " + tarElement.getLength() + " target elements.");
							String tid = ((Element)tarElement.item(0)).getAttribute("id");
							
							PCRTarget t = null;
							for (PCRTarget tarSearch : targets) {
								if (tid.equals(tarSearch.name().get())) {
									t = tarSearch;
									break;
								}
							}
							
							//Assign the target (but not multiple instances of the same target)
							if (t != null) {
								wells.get(subId).targets().get().put(t, TargetAssignment.unknown());
							}
						}
					}
				}
			}

			// Take note of the assignment properties that are set per-sample, not per well
			for (Element sampNode : sampleElements) {
				String sampId = sampNode.getAttribute("id");
				NodeList annotList = sampNode.getElementsByTagName("annotation");
				for (int annoi=0; annoi<annotList.getLength(); annoi++) {
					Node anNode = annotList.item(annoi);
					if (anNode.getNodeType() == Node.ELEMENT_NODE) {
						Element anotation = (Element)anNode;
						
						// See if the data is an assignment property
						NodeList prop = anotation.getElementsByTagName("property");
						NodeList val = anotation.getElementsByTagName("value");
						String prp = null;
						String vl = null;
						for (int pi=0; pi<prop.getLength(); pi++) {
							Node propNode = prop.item(pi);
							if (propNode.getNodeType() == Node.ELEMENT_NODE) {
								if (prp != null) throw new IOException("There should be only 1 <property> element within an <annotation> element.");
								prp = propNode.getTextContent();
							}
						}
						for (int pi=0; pi<val.getLength(); pi++) {
							Node valNode = val.item(pi);
							if (valNode.getNodeType() == Node.ELEMENT_NODE) {
								if (vl != null) throw new IOException("There should be only 1 <value> element within an <annotation> element.");
								vl = valNode.getTextContent();
							}
						}
						
						
						// Identify the target that this assignment is for
						PCRTarget targ = null;
						for (PCRTarget t : targets) {
							if (RDMLFile.assignmentProperty(t).equals(prp)) {
								targ = t;
								break;
							}
						}
						// Annotations whose property matches no target's assignment property are
						// ignored.
						if (targ == null) continue;
						
						// Assign the loaded TargetAssignment object to all appropriate wells
						TargetAssignment assignment = RDMLFile.decodeTargetAssignment(vl);
						for (Well w : wells) {
							if (w.sample().get() != null && w.sample().get().name().get().equals(sampId))
								w.targets().get().put(targ, assignment);
						}
					}
				}
			}

		}
		
		
		// Assign back loaded data (in prop transaction)
		SampleDataDefault data = new SampleDataDefault();
		// All replacements happen in one props transaction so listeners see the new wells, samples
		// and targets together.
		Props.acquire();
		try {
			// Well count is set before the wells list is replaced so the sizes agree.
			data.updateWellCount(maxWells);
			data.samples().get().replace(samples);
			data.targets().get().replace(targets);
			data.wells().get().replace(wells);
		} finally {
			Props.release();
		}
		return data;
		
	}
	
	
	@Override
	public FileType getFileType() {
		return RDMLFile.rdml();
	}


}
