/*
 * Holds one region calibration as bean properties: a bright image, a dark image, a region mask, a
 * scale and a droop factor. Static loader and saver read and write it with the .rcf file type
 * through the PCR IO system. The static PathStep constants each map a calibration to one of its
 * properties, so other code can reach a property by path instead of calling the accessor directly.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.fso.mask.RegionMask;
import com.norratro.imaging.image.BinaryImage;
import com.norratro.pcr.PCR;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.transformer.PathStep;

/**
 * Fluorescence calibration data
 *
 */
public class RegionCalibration extends BeanDefault {
  
  /**
   * Image properties start as null and are registered as Immutable-valued, while the mask is
   * registered as a Bean value.
   */
  private final Prop<BinaryImage> image = editable(BinaryImage.class, "image", (Immutable) null);
  private final Prop<BinaryImage> darkImage = editable(BinaryImage.class, "darkImage", (Immutable) null);
  private final Prop<RegionMask> mask = editable(RegionMask.class, "mask", (Bean) null);
  /**
   * Unlike the other properties, scale is created through ranged with the numbers 0.5, 0.1 and
   * 10.0 rather than as a plain editable value.
   */
  private final Prop<Double> scale = ranged("scale", 0.5, 0.1, 10.0);
  private final Prop<Double> droop = editable("droop", 0.05);

  /**
   * Shared by the loader and saver so files are read and written with the same "Region
   * Calibration" type and .rcf extension.
   */
  private final static FileType FILE_TYPE = new FileTypeDefault(FileTypeDefault.ext("Region Calibration", ".rcf"));
  
  /**
   * Built when the class loads, so PCR.getIOSystem() must already be usable at that point.
   */
  private final static FileLoader<RegionCalibration> FILE_LOADER = new IOFileLoader<RegionCalibration>(PCR.getIOSystem(), RegionCalibration.class, FILE_TYPE);
  
  private final static FileSaver<RegionCalibration> FILE_SAVER = new IOFileSaver<RegionCalibration>(PCR.getIOSystem(), FILE_TYPE);

  public static final FileLoader<RegionCalibration> fileLoader() {
    return FILE_LOADER; 
  }
  
  public static final FileSaver<RegionCalibration> fileSaver() {
    return FILE_SAVER; 
  }
  
  /**
   * Each PathStep returns the live Prop of the given calibration, not its current value, so
   * changes made through the path update that calibration.
   */
  public static final PathStep<RegionCalibration, RegionMask> toMask = new PathStep<RegionCalibration, RegionMask>() {
    @Override
    public Prop<RegionMask> transform(RegionCalibration t) {
      return t.mask();
    }
  };
  
  public static final PathStep<RegionCalibration, BinaryImage> toImage = new PathStep<RegionCalibration, BinaryImage>() {
    @Override
    public Prop<BinaryImage> transform(RegionCalibration t) {
      return t.image();
    }
  };
  
  public static final PathStep<RegionCalibration, BinaryImage> toDarkImage = new PathStep<RegionCalibration, BinaryImage>() {
    @Override
    public Prop<BinaryImage> transform(RegionCalibration t) {
      return t.darkImage();
    }
  };
  
  public static final PathStep<RegionCalibration, Double> toScale = new PathStep<RegionCalibration, Double>() {
    @Override
    public Prop<Double> transform(RegionCalibration t) {
      return t.scale();
    }
  };
  
  public static final PathStep<RegionCalibration, Double> toDroop = new PathStep<RegionCalibration, Double>() {
    @Override
    public Prop<Double> transform(RegionCalibration t) {
      return t.droop();
    }
  };

  /**
   * @return the image
   */
  public Prop<BinaryImage> image() {
    return image;
  }
  
  /**
   * @return the dark image
   */
  public Prop<BinaryImage> darkImage() {
    return darkImage;
  }
  
  /**
   * @return the mask
   */
  public Prop<RegionMask> mask() {
    return mask;
  }

  /**
   * @return how much light from neighboring regions should be ignored
   */
  public Prop<Double> scale() {
    return scale;
  }

  /**
   * @return how much droop in the intensity across each quadrant should be corrected for
   */
  public Prop<Double> droop() {
    return droop;
  }

}
