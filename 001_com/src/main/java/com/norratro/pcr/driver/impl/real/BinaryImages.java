/*
 * Holds an editable map from BinaryImageIndex keys to binary images. A static PathStep exposes the
 * map property for property-path navigation. Lookups depend on BinaryImageIndex's equals and
 * precomputed hashCode.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.imaging.image.impl.BinaryImageDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

public class BinaryImages extends BeanDefault
  {
    /**
     * Both the key and value classes are passed so the map property knows its element types.
     */
    private final Prop<CMap<BinaryImageIndex, BinaryImageDefault>> contents =
      editableMap(BinaryImageIndex.class, BinaryImageDefault.class, "contents");
    
    public static final PathStep<BinaryImages, CMap<BinaryImageIndex, BinaryImageDefault>>
    toContents =
    new PathStep<BinaryImages, CMap<BinaryImageIndex, BinaryImageDefault>>()
    {
      public Prop<CMap<BinaryImageIndex, BinaryImageDefault>> transform(BinaryImages record)
        {
          return record.contents();
        }
    };
    
    public Prop<CMap<BinaryImageIndex, BinaryImageDefault>> contents()
      {
        return contents;
      }
  }
