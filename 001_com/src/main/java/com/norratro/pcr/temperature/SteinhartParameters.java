/*
 * Holds a name and four editable Steinhart-Hart coefficients as bean properties, and turns a
 * thermistor resistance into degrees Celsius with them. A shared static loader and saver read and
 * write instances as ".stp" files through the PCR IO system. Both use the same file type, so files
 * saved here can be loaded back with the same extension.
 */
package com.norratro.pcr.temperature;

import com.norratro.pcr.PCR;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Named;

/**
 * The Steinhart-Hart parameters
 */
public class SteinhartParameters extends BeanDefault implements Named
{
    
    private static final FileType FILE_TYPE = new FileTypeDefault(FileTypeDefault.ext("Steinhart Parameters",
        ".stp"));
    
    /**
     * The loader is given the class so it can create the instances it fills from a file.
     */
    private static final FileLoader<SteinhartParameters> FILE_LOADER = new IOFileLoader<SteinhartParameters>(
        PCR.getIOSystem(), SteinhartParameters.class, FILE_TYPE);
    
    private static final FileSaver<SteinhartParameters> FILE_SAVER = new IOFileSaver<SteinhartParameters>(PCR
        .getIOSystem(), FILE_TYPE);
    
    public static final FileLoader<SteinhartParameters> fileLoader()
    {
        return FILE_LOADER;
    }
    
    public static final FileSaver<SteinhartParameters> fileSaver()
    {
        return FILE_SAVER;
    }
    
    /**
     * Every property starts with a default: "UNNAMED" for the name and 1.0 for each coefficient,
     * which the no-argument constructor keeps.
     */
    private final Prop<String> name = editable("name", "UNNAMED");
    
    private final Prop<Double> a = editable("a", 1.0);
    private final Prop<Double> b = editable("b", 1.0);
    private final Prop<Double> c = editable("c", 1.0);
    private final Prop<Double> d = editable("d", 1.0);
    
    public SteinhartParameters()
    {
        
    }
    
    /**
     * Assigns through the property setters, so the values replace the defaults given in the field
     * initializers.
     */
    public SteinhartParameters(String name, double a, double b, double c, double d)
    {
        name().set(name);
        a().set(a);
        b().set(b);
        c().set(c);
        d().set(d);
        
    }
    
    public Prop<Double> a()
    {
        return a;
    }
    
    public Prop<Double> b()
    {
        return b;
    }
    
    public Prop<Double> c()
    {
        return c;
    }
    
    public Prop<Double> d()
    {
        return d;
    }
    
    @Override
    public Prop<String> name()
    {
        return name;
    }
    
    /**
     * Copies values rather than sharing the source's Prop objects, so later edits to either
     * instance do not reach the other.
     */
    public void copyFrom(SteinhartParameters source)
    {
        a().set(source.a().get());
        b().set(source.b().get());
        c().set(source.c().get());
        d().set(source.d().get());
        name().set(source.name().get());
    }
    
    @Override
    public String toString()
    {
        return name().get() + " [a=" + a.get() + ", b=" + b.get() + ", c=" + c.get() + ", d=" + d.get() + "]";
    }
    
    public double celsiusFor(double resistance)
    {
        // The resistance should be positive, since Math.log gives -Infinity for zero and NaN for
        // negative input.
        double l = Math.log(resistance);
        // Solves 1/T = a + b·L + c·L² + d·L³ with L = ln R, giving T in kelvin; with all
        // coefficients 1.0 and R = 1, L = 0 and t = 1/1 = 1 K.
        double t = (1.0 / ((a.get() + (b.get() * l) + (c.get() * l * l) + (d.get() * l * l * l))));
        // Converts kelvin to Celsius; for the t = 1 K example above this returns -272.15.
        return t - 273.15;
    }
}
