/*
 * Holds editable settings for a CqAndTmTAControl, builds controls from them and loads them from an
 * existing control with fromTemplate. Three tasks made in the constructor keep name, abbr and icon
 * text consistent: a name change strips braces and derives abbr, an abbr change rewrites the icon
 * text, and an icon change strips braces, trims to three characters and copies the text back to
 * abbr. The static Transformers give the same props as the instance accessors.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;

import java.awt.Color;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.Transformer;

public class CqAndTmTAControlFactory extends BeanDefault
{
    
    private final Prop<String> name = editable("name", "");
    private final Prop<String> abbr = editable("abbr","");
    /**
     * The icon starts with empty text, the given background and black text; the tasks later
     * replace only its text and keep both colours.
     */
    private final Prop<TextIcon> illustrationTI = editableBean(TextIcon.class, "illustrationTI", new TextIcon("",new Color(237,201,175), Color.black));
    /**
     * Defaults are no Cq rule, a zero range and an UNKNOWN target type, so a control built without
     * edits reports no Cq problems.
     */
    private final Prop<Integer> amplification = editable("amplification", CqAndTmTAControl.DONT_CARE);
    private final Prop<Double> cqMin = editable("cqMin", 0.0);
    private final Prop<Double> cqMax = editable("cqMax", 0.0);
    private final Prop<TargetType> type = editable(TargetType.class, "type",TargetType.UNKNOWN);
    private final Prop<CList<TAControlPeak>> peaks;
    private final Prop<Boolean> genotypeControl = editable("genotypeControl",false);


    /**
     * Each executor wraps one of the three tasks built in the constructor.
     */
    private final SynchronousTaskExecutor nameExecutor;
    private final SynchronousTaskExecutor illustrationExecutor;
    private final SynchronousTaskExecutor abbrExecutor;
    
    public CqAndTmTAControlFactory()
    {
        peaks = createList(TAControlPeak.class, "peaks");
        
        // When name changes, make sure all of the braces are replaced by parentheses, since braces are used in the detailed string format.
        // Then set abbr to the first letters of up to three words of the name.
        Task task = BuildTask.on(name).withResponse(new CancellableResponse()
        {
            @Override
            public void respond(AtomicBoolean cancelled)
            {
                // Braces become parentheses because fromDetailedString splits on the first '{' and
                // '}'. When a replacement happened the cleaned name is written back and this run
                // stops, so the abbreviation is derived only from a brace-free name.
                String newName = name().get();
                newName = newName.replace('{', '(');
                newName = newName.replace('}', ')');
                if (! newName.equals(name.get()))
                {
                    name().set(newName);
                    return;
                }
                
                // The abbreviation is the first character of each whitespace-separated word, up to
                // three: "positive control one two" gives "pco", and an empty name gives "".
                StringTokenizer t = new StringTokenizer(newName);
                String n = "";
                while (t.hasMoreTokens())
                {
                    String s = t.nextToken();
                    n += s.charAt(0);
                    if (n.length() >= 3) break;
                }
                
                if (! n.equals(abbr().get()))
                {
                    abbr().set(n);
                }
            }
        });
        
        nameExecutor = new SynchronousTaskExecutor(task);
        
        // When illustrationTI.txt changes, replace braces with parentheses, since braces are used in the detailed string format.
        // If the length of the text is greater than 3, shorten it to 3.
        // If abbr doesn't match illustrationTI.txt, set abbr to illustrationTI.txt.
        task = BuildTask.on(illustrationTI).withResponse(new CancellableResponse()
        {

            @Override
            public void respond(AtomicBoolean cancelled)
            {
                // The same brace replacement applies to the icon text and is written back as a new
                // icon with the same colours before anything else. Text over three characters is
                // cut to three, the limit fromDetailedString enforces. Example: abbr "abcd" puts
                // "abcd" on the icon, this step shortens it to "abc" and sets abbr to "abc", after
                // which the abbr task finds them equal and changes nothing.
                String txt = illustrationTI.get().txt().get();
                String txt2 = txt.replace('{', '(');
                txt2 = txt2.replace('}', ')');
                if (! txt2.equals(txt))
                {
                    TextIcon icon = new TextIcon(txt2, illustrationTI.get().bg().get(), illustrationTI.get().fg().get());
                    illustrationTI.set(icon);
                    return;
                }

                if (txt.length() > 3)
                {
                    txt = txt.substring(0, 3);
                    TextIcon icon = new TextIcon(txt, illustrationTI.get().bg().get(), illustrationTI.get().fg().get());
                    illustrationTI.set(icon);
                }
                
                if (! txt.equals(abbr.get()))
                {
                    abbr.set(txt);
                }
            }
            
        });
        
        illustrationExecutor = new SynchronousTaskExecutor(task);
        
        // If the abbr doesn't match the illustration, set the illustration txt to be the abbr.
        task = BuildTask.on(abbr).withResponse(new CancellableResponse()
        {

            @Override
            public void respond(AtomicBoolean cancelled)
            {
                // The icon is replaced only when its text differs from abbr, which ends the
                // exchange between this task and the illustration task once both hold the same
                // text.
                String txt = illustrationTI.get().txt().get();
                if (! txt.equals(abbr.get()))
                {
                    TextIcon icon = new TextIcon(abbr.get(), illustrationTI.get().bg().get(), illustrationTI.get().fg().get());
                    illustrationTI.set(icon);
                }
            }
            
        });
        
        abbrExecutor = new SynchronousTaskExecutor(task);
    }
    
    /**
     * Returns the editable TextIcon prop, unlike CqAndTmTAControl.illustration(), which returns
     * the ImmutableIcon form.
     */
    public Prop<TextIcon> illustration()
    {
        return illustrationTI;
    }

    public Prop<String> name()
    {
        return name;
    }
        
    public Prop<TargetType> type()
    {
        return type;
    }

    public CqAndTmTAControl build(double quantity)
    {
        // The description is always empty here, whereas fromDetailedString stores the whole parsed
        // string. The constructor copies the peaks, so later edits to this factory's list don't
        // reach the built control, and a name with '[' or ']' makes it throw
        // IllegalArgumentException.
        return new CqAndTmTAControl(name().get(), illustration().get(), type().get(),quantity, amplification().get(), cqMin().get(), cqMax().get(), peaks().get(), "",genotypeControl().get());
    }
 
    public void fromTemplate(CqAndTmTAControl control)
    {
        // All settings are written between Props.acquire and Props.release, and the finally runs
        // release even when a set throws. abbr is set from the template's icon text after the icon
        // itself, so both agree. Peaks are copied into the existing list with replace, so the
        // factory never edits the template's peak objects.
        Props.acquire();
        try
        {
            name().set(control.name().get());
            illustration().set(control.illustrationTI().get());
            amplification().set(control.amplification().get());
            amplification().set(control.amplification().get());
            cqMin().set(control.cqMin().get());
            cqMax().set(control.cqMax().get());
            type().set((control.type().get()));
            genotypeControl().set(control.genotypeControl().get());
            abbr().set(control.illustrationTI().get().txt().get());

            LinkedList<TAControlPeak> copyList = new LinkedList<TAControlPeak>();
            for (TAControlPeak peak : control.peaks().get())
            {
                copyList.add(peak.copy());
            }
            peaks().get().replace(copyList);
        }
        finally
        {
            Props.release();
        }
    }
    
    /**
     * Each Transformer maps a factory to one of its props, the same one the matching instance
     * accessor returns.
     */
    public static final Transformer<CqAndTmTAControlFactory, Prop<Boolean>> toGenotypeControl = new Transformer<CqAndTmTAControlFactory, Prop<Boolean>>()
    {
        @Override
        public Prop<Boolean> transform(CqAndTmTAControlFactory model)
        {
            return model.genotypeControl();
        }
    };
    
    public static final Transformer<CqAndTmTAControlFactory, Prop<TextIcon>> toIcon = new Transformer<CqAndTmTAControlFactory, Prop<TextIcon>>()
    {
        @Override
        public Prop<TextIcon> transform(CqAndTmTAControlFactory model)
        {
            return model.illustration();
        }
    };
    
    public static final Transformer<CqAndTmTAControlFactory, Prop<Double>> toMinCq = new Transformer<CqAndTmTAControlFactory, Prop<Double>>()
    {
        @Override
        public Prop<Double> transform(CqAndTmTAControlFactory model)
        {
            return model.cqMin();
        }
    };
    
    public static final Transformer<CqAndTmTAControlFactory, Prop<Double>> toMaxCq = new Transformer<CqAndTmTAControlFactory, Prop<Double>>()
    {
        @Override
        public Prop<Double> transform(CqAndTmTAControlFactory model)
        {
            return model.cqMax();
        }
    };
    
    public static final Transformer<CqAndTmTAControlFactory, Prop<Integer>> toAmplification = new Transformer<CqAndTmTAControlFactory, Prop<Integer>>()
    {
        @Override
        public Prop<Integer> transform(CqAndTmTAControlFactory model)
        {
            return model.amplification();
        }
    };
    
    public static final Transformer<CqAndTmTAControlFactory, Prop<String>> toAbbr = new Transformer<CqAndTmTAControlFactory, Prop<String>>()
    {
        @Override
        public Prop<String> transform(CqAndTmTAControlFactory model)
        {
            return model.abbr();
        }
    };
    
    public static final Transformer<CqAndTmTAControlFactory, Prop<String>> toName = new Transformer<CqAndTmTAControlFactory, Prop<String>>()
    {
        @Override
        public Prop<String> transform(CqAndTmTAControlFactory model)
        {
            return model.name();
        }
    };
    
    public static final Transformer<CqAndTmTAControlFactory, Prop<TargetType>> toType = new Transformer<CqAndTmTAControlFactory, Prop<TargetType>>()
    {
        @Override
        public Prop<TargetType> transform(CqAndTmTAControlFactory model)
        {
            return model.type();
        }
    };
    
    public static final Transformer<CqAndTmTAControlFactory, Prop<CList<TAControlPeak>>> toPeaks = new Transformer<CqAndTmTAControlFactory, Prop<CList<TAControlPeak>>>()
    {
        @Override
        public Prop<CList<TAControlPeak>> transform(CqAndTmTAControlFactory model)
        {
            return model.peaks();
        }
    };

    public Prop<String> abbr()
    {
        return abbr;
    }

    public Prop<Boolean> genotypeControl()
    {
        return genotypeControl;
        
    }

    public Prop<Integer> amplification()
    {
        return amplification;
    }


    public Prop<CList<TAControlPeak>> peaks()
    {
        return peaks;
    }
    
    public Prop<Double> cqMin()
    {
        return cqMin;
    }
    
    public Prop<Double> cqMax()
    {
        return cqMax;
    }    
}
