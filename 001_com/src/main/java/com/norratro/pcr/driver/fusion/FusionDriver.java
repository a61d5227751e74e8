/*
 * Describes a project driver that fuses several project files into one instead of running a
 * physical instrument, and it draws its own icon. Each instance creates its properties once, and
 * the accessors return them. createProject starts an empty FusionProject, createRun refuses, and
 * the instrument methods report that there is no instrument. The static icon is drawn once, when
 * the class is initialised. It is a shaded, rotated torus rasterised into a large buffer and then
 * area-averaged down to icon size.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pattern.ColorMap;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.driver.Instrument;
import com.norratro.pcr.driver.ProjectDriver;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.project.Project;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class FusionDriver extends BeanDefault implements ProjectDriver {

	public static final String TYPE_NAME = FusionDriver.class.getCanonicalName();
	private final Prop<String> typeName = create("typeName", TYPE_NAME);
	
	private final Prop<String> name = create("name", "Fusion run");
	
	/**
	 * Available dyes start as an empty editable list, and nothing in this class fills it.
	 */
	private final Prop<CList<Dye>> availableDyes = editableList(Dye.class, "availableDyes", new CListDefault<Dye>(new ArrayList<Dye>()));
	
	private final Prop<String> description = create("description", "Combine several files into one.");
	
	/**
	 * Computed once during static initialisation and shared by the illustration property of every
	 * instance.
	 */
	public static final ImmutableIcon fusionDriverIcon = createIcon();
	private final Prop<ImmutableIcon> illustration = create("illustration", fusionDriverIcon);
	
	public FusionDriver() {
		super();
	}
	
	private static ImmutableIcon createIcon() {
		int scale = 5;
		int iconWidth = 22;
		int iconHeight = 22;
		
		// Renders at five times icon size, 110 by 110 pixels, so that averaging down to 22 by 22
		// later blends each 5x5 block into one icon pixel.
		int width = iconHeight * scale;
		int height = iconHeight * scale;

		// Each cell holds the depth of the nearest point drawn there so far, and starting at
		// positive infinity lets the first point that lands on a pixel always win.
		double[][] zBuffer = new double[width][height];
		// initialize z-Buffer
		for (int q = 0; q < width; q++) {
			for (int j = 0; j < height; j++) {
				zBuffer[q][j] = Double.POSITIVE_INFINITY;
			}
		}
		
		BufferedImage helper = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = helper.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		
		// About 300 steps go round the ring and 150 round the tube, so roughly 45,000 surface
		// points are plotted.
		double thetaSpacing = Math.PI / 150;
	    double phiSpacing = Math.PI / 75;

	    // R1 is the radius of the ring and R2 that of the tube, so x and y stay within 50 of the
	    // centre, inside the 55-pixel half-width.
	    double R1 = 35;
	    double R2 = 15;

	    // Calculate the sines and cosines that will be used to
	    // rotate the torus
	    double cosA = Math.cos(-Math.PI / 4), sinA = Math.sin(-Math.PI / 4);
	    // With the angle -π/4, cosA, cosB and sinB are each about 0.707 and sinA is about -0.707.
	    double cosB = Math.cos(-Math.PI / 4), sinB = -Math.sin(-Math.PI / 4);

	    // Direction of the light used for shading
	    double lightI = Math.PI / 8, sinLight = Math.sin(lightI);
	    double lightY = 0d;
	    double cosLight = Math.cos(lightI);
	    
	    ColorMap map = new ColorMap(Color.black, Color.black, new Color(0, 120, 220), new Color(0, 0, 128), new Color(0, 0, 80), Color.black);
	    Vec shift = Vecs.xy(-1d,1d);

	    // theta goes around the center of revolution of a torus
	    for (double theta = -Math.PI; theta < Math.PI; theta += thetaSpacing) {
	      // Precompute sines and cosines of theta
	      double costheta = Math.cos(theta), sintheta = Math.sin(theta);

	      // phi goes around the cross-sectional circle of a torus
	      for (double phi = -Math.PI; phi < Math.PI; phi += phiSpacing) {
	        // 3D (x,y,z) coordinate of the point on the torus
	        double x = costheta * (R1 + R2 * Math.cos(phi));
	        double y = sintheta * (R1 + R2 * Math.cos(phi));
	        double z = R2 * Math.sin(phi);

	        // surface normal at that point
	        double normalX = costheta * (R2 * Math.cos(phi));
	        double normalY = sintheta * (R2 * Math.cos(phi));
	        double normalZ = R2 * Math.sin(phi);
	        
	        double L = Math.sqrt(normalX*normalX + normalY*normalY + normalZ*normalZ);
	        normalX /= L;normalY/= L;normalZ/=L;

	        // rotate about the x axis; depth is used for the z-buffer
	        double depth = cosA * y + sinB * z;
	        double y2 = sinA * y + cosB * z;

	        // center x,y for the 2D (x,y) coordinate
	        int xPixel = (int) (x) + width / 2;
	        int yPixel = (int) (y2) + height / 2;

	        // calculate the luminance, used to determine the color
	        // of the "pixel" that will be used
	        double solidIndex = sinLight * normalX + lightY * normalY + cosLight * normalZ;
	        
	        // A smaller depth counts as nearer, so a point replaces the pixel only when it lies in
	        // front of whatever is already drawn there.
	        if (zBuffer[xPixel][yPixel] > depth) {
	          Color c = map.chooseColor(solidIndex, shift);
	          helper.setRGB(xPixel, yPixel, c.getRGB());
	          zBuffer[xPixel][yPixel] = depth;
	        }
	      }
	    }
	    
	    // The frame is drawn after the torus, so it sits on top of it as a one-pixel border.
	    g.setColor(Color.black);
	    g.drawRect(0, 0, width-1, height-1);
	    //Downsample to icon size
	    Image temp = helper.getScaledInstance(iconWidth, iconHeight, Image.SCALE_AREA_AVERAGING);
	    
	    ImmutableIcon icon = ImmutableIcon.fromImage(temp);
	    return icon;
	}
	
	@Override
	public Prop<String> typeName() {
		return typeName;
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<CList<Dye>> availableDyes() {
		return availableDyes;
	}

	@Override
	public Run createRun() {
		// A fusion run comes from combining projects, so only createProject builds anything here.
		throw new UnsupportedOperationException("FusionDriver.createRun() is not supported, FusionDriver.createProject() should be called instead.");
	}

	@Override
	public Prop<String> description() {
		return description;
	}

	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}

	@Override
	public Project createProject() {
		// The FusionProject starts out with an empty project list.
		LinkedList<Project> list = new LinkedList<Project>();
		return new FusionProject(list);
	}

	@Override
	public boolean isPhysicalInstrumentDriver() {
		// Not a physical instrument, so there is no instrument to choose and no USB instrument to
		// prepare.
		return false;
	}
	
	@Override
	public Instrument chooseInstrument() {
		return null;
	}

	@Override
	public boolean prepareUSBInstrument(Instrument newInstrument) {
		return false;
	}
	
}
