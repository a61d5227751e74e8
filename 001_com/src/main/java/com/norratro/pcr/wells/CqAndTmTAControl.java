/*
 * Represents a user-defined assay control that checks a well's Cq against an amplification rule
 * and its melting peaks against a list of temperature windows, reporting each mismatch as a
 * WARNING Problem. The constructor stores every setting as a Prop, copies the peak list and
 * derives typeDescription from the icon's text. toDetailedString writes the control as "Name
 * {icon;[Genotype control;]rule;peak windows}" and fromDetailedString parses that same layout
 * back, so both depend on the shared string constants. cqTest and peaksTest read the props at call
 * time and return a new list on each call, empty when nothing is wrong.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

public class CqAndTmTAControl extends BeanDefault implements TAControl
{
    /**
     * Codes stored in the amplification prop and compared by cqTest, toDetailedString and
     * amplificationExpected. DONT_CARE has no branch in cqTest, so it yields no Cq problems, and
     * so does any value outside 0 to 3.
     */
    public final static int SHOULD_AMPLIFY = 0, SHOULD_NOT_AMPLIFY = 1, SHOULD_AMPLIFY_IN_RANGE = 2, DONT_CARE = 3;
    
    private final Prop<String> name;
    private final Prop<TextIcon> illustrationTI;
    /**
     * Icon form of illustrationTI, set once in the constructor from the icon passed in, whereas
     * typeDescription is declared as calculated from illustrationTI.
     */
    private final Prop<org.tornetro.ui.impl.ImmutableIcon> illustration;
    private final Prop<String> description;
    private final Prop<TargetType> type;
    private final Prop<Integer> amplification;
    private final Prop<Double> cqMin, cqMax;
    private final Prop<Double> quantity;
    private final Prop<CList<TAControlPeak>> peaks;
    private final Prop<Boolean> genotypeControl;
    
    private final Prop<String> typeDescription; 
    
    
    /**
     * Text fragments shared by toDetailedString and fromDetailedString, so changing one changes
     * the stored format and stops strings written with the old text from parsing. The range and
     * peak prefixes are followed directly by the bracketed numbers, as in "should amplify in
     * (15.0,30.0)".
     */
    private static final String SHOULD_AMPLIFY_STRING = "should amplify", 
                                SHOULD_NOT_AMPLIFY_STRING = "should not amplify",
                                SHOULD_AMPLIFY_IN_RANGE_STRING = "should amplify in ",
                                DONT_CARE_STRING = "no Cq condition",
                                PEAK_STRING = "Tm in ", 
                                NO_PEAK_STRING = "No Tm in ",
                                GENOTYPE_CONTROL_STRING = "Genotype control";
    
    /**
     * Same as the ten-argument constructor with genotypeControl set to false.
     */
    public CqAndTmTAControl(String name, TextIcon illustration, TargetType type, double quantity, int amplification, double cqMin, double cqMax, List<TAControlPeak> peaks, String description)
    {
        this(name, illustration, type, quantity, amplification,  cqMin, cqMax, peaks, description, false);
    }
    
    /**
     * The peak list is copied.
     */
    @Using({"name", "illustrationTI", "type", "quantity", "amplification", "cqMin", "cqMax", "peaks", "description", "genotypeControl"})
    public CqAndTmTAControl(String name, TextIcon illustrationTI, TargetType type, double quantity, int amplification, double cqMin, double cqMax, List<TAControlPeak> peaks, String description, Boolean genotypeControl)
    {
        // A null flag becomes false, so toDetailedString, which unboxes the flag in an if, never
        // meets null.
        if (genotypeControl == null)
        {
            genotypeControl = false;
        }
        
        // Names containing '[' or ']' are rejected with IllegalArgumentException before any prop
        // is created; a null name throws NullPointerException at this check.
        if (name.indexOf('[') >= 0 || name.indexOf(']') >= 0)
        {
            throw new IllegalArgumentException("Invalid name, square brackets not allowed.");
        }
        
        this.name = create("name", name);
        this.description = create("description", description);
        this.illustrationTI = createChangeableProp(TextIcon.class, "illustrationTI", illustrationTI);
        this.illustration = create(ImmutableIcon.class, "illustration", ImmutableIcon.fromIcon(illustrationTI));
        this.type = create(TargetType.class, "type",type);
        this.quantity = create("quantity", quantity);
        this.amplification = create("amplification",amplification);
        this.cqMin = create("cqMin",cqMin);
        this.cqMax = create("cqMax",cqMax);
        this.genotypeControl = create("genotypeControl",genotypeControl);
        
        // Each peak is copied, so later edits to the caller's peak objects, such as the factory's
        // editable list passed in by build, do not change this control.
        LinkedList<TAControlPeak> peakCopies = new LinkedList<TAControlPeak>();
        for (TAControlPeak peak : peaks)
        {
            peakCopies.add(peak.copy());
        }
        this.peaks = this.createList(TAControlPeak.class, "peaks", new CListDefault<TAControlPeak>(peakCopies));
        
        // The type description is the text of the illustration icon.
        typeDescription = calculated(String.class, "typeDescription", this.illustrationTI).returning(new Source<String>()
        {
            @Override
            public String get() throws NoInstanceAvailableException
            {
                return CqAndTmTAControl.this.illustrationTI.get().txt().get();
            }
        });
    }

    @Override
    public int compareTo(TAControl o)
    {
        // Orders controls by the natural String order of their names, so "A" sorts before "B" and
        // before "a".
        return name().get().compareTo(o.name().get());
    }

    @Override
    public Prop<ImmutableIcon> illustration()
    {
        return illustration;
        
    }
    
    public Prop<TextIcon> illustrationTI()
    {
        return illustrationTI;
    }

    @Override
    public Prop<String> name()
    {
        return name;
    }
    
    @Override
    public Prop<String> description()
    {
        return description;
    }
    
    @Override
    public Prop<TargetType> type()
    {
        return type;
    }

    @Override
    public List<Problem> peaksTest(List<Double> tPeaks, String wellName)
    {
        List<Problem> list = new LinkedList<Problem>();
        // For each configured window, any one measured Tm inside [tMin, tMax], bounds included,
        // counts as a hit. Example: window [80,85] with tPeaks {79.5, 85.0} is a hit because 85.0
        // <= 85. A window that expects a peak but has no hit, or forbids one but has a hit, adds
        // one warning naming the control and well; an empty tPeaks list makes every expecting
        // window warn.
        for (TAControlPeak peak : peaks.get())
        {
            double min = peak.tMin().get();
            double max = peak.tMax().get();
            boolean found = false;
            
            for (double t : tPeaks)
            {
                if (t >= min && t <= max)
                {
                    found = true;
                    break;
                }
            }
            
            if (peak.shouldHavePeak().get() && ! found)
            {
                list.add(new ProblemDefault(
                        "Peak expected in ["+min+","+max+"], but no peak detected.", name().get() + " (" + wellName + ")", Problem.ProblemSeverity.WARNING));
            }
            if (! peak.shouldHavePeak().get() && found)
            {
                list.add(new ProblemDefault(
                        "Unexpected peak found in ["+min+","+max+"]",name().get() + " (" + wellName + ")",Problem.ProblemSeverity.WARNING));
            }
        }
        return list;
    }

    @Override
    public List<Problem> cqTest(Double cq, String wellName)
    {
        List<Problem> list = new LinkedList<Problem>();
        // A null or non-finite Cq (NaN or infinity) means no amplification. In range mode both
        // ends are excluded: with cqMin 15 and cqMax 30, a cq of 15.0 or 30.0 warns while 20.0
        // passes.
        switch(amplification.get())
        {
            case SHOULD_AMPLIFY:
                if ( cq== null || ! Double.isFinite(cq))
                {
                    list.add(new ProblemDefault(
                            "Amplification expected, but no amplification detected.", name().get() + " (" + wellName + ")", Problem.ProblemSeverity.WARNING));
                }
                break;
            case SHOULD_NOT_AMPLIFY:
                if (cq != null && Double.isFinite(cq))
                {
                    list.add(new ProblemDefault(
                            "No amplification expected, but amplification detected.", 
                            name().get() + " (" + wellName + ")",Problem.ProblemSeverity.WARNING));
                }
                break;
            case SHOULD_AMPLIFY_IN_RANGE:
                if (cq == null || ! Double.isFinite(cq))
                {
                    list.add(new ProblemDefault(
                            "Amplification expected in range [" + cqMin.get() + "," + cqMax.get() + "], but no amplification detected.", 
                            name().get() + " (" + wellName + ")",Problem.ProblemSeverity.WARNING));
                }
                else if (cq <= cqMin.get() || cq >= cqMax.get())
                {
                    list.add(new ProblemDefault(
                            "Amplification expected in range [" + cqMin.get() + "," + cqMax.get() + "], but cq=" + cq + " is outside that range.", 
                            name().get() + " (" + wellName + ")",Problem.ProblemSeverity.WARNING));
                }
                break;
        }
        return list;
    }
    
    @Override
    public boolean isCustomControl()
    {
        return true;
    }

    @Override
    public Prop<Double> quantity()
    {
        return quantity;
    }
    
    @Override
    public TAControl makeCopyWithChangedQuantity(double quantity)
    {
        // Rebuilds through the full constructor with every other current setting, including
        // description and genotype flag; the constructor copies the peaks, so the copy shares no
        // peak objects with this control.
        return new CqAndTmTAControl(name().get(), illustrationTI.get(), type().get(), quantity, amplification().get(), cqMin().get(), cqMax().get(), peaks().get(), description().get(),genotypeControl().get());
    }
    
    /**
     * Represents this control in a simple formatted string.
     * The format is:
     * Name {illustration; Genotype control; rule}
     * where "Name" will be the value of "name", 
     * and "illustration" will be the value of "illustrationTI()".txt(), 
     * and "Genotype control" will be there if genotypeControl is true
     * and "rule" will be either:
     *    "should amplify;" 
     * or "should not amplify;"
     * or "no Cq condition;" 
     * or "should amplify in (min,max);" where the min and max are the corresponding values of minCq and maxCq
     * 
     * + "Tm in (min,max);" whhere min and max are the corresponding values of tMin and tMax in the TAControlPeak.
     * +"No Tm in (min,max)" where min and max are the corresponding values of tMin and tMax in the TAControlPeak.
     */
    public String toDetailedString()
    {
        // Example: name "Pos", icon text "P", range 15 to 30 and one expected peak 80 to 85 give
        // "Pos {P;should amplify in (15.0,30.0);Tm in (80.0,85.0);}". The space before '{' is the
        // character fromDetailedString drops when it cuts out the name.
        String s = name().get();
        s += " {";
        
        s += illustrationTI.get().txt().get() + ";";
        
        if (genotypeControl().get())
        {
            s+= GENOTYPE_CONTROL_STRING + ";";
        }
        
        // An amplification value outside the four codes adds no rule text, and fromDetailedString
        // needs a rule token after the icon text or genotype marker, so such a string cannot be
        // parsed back.
        switch(amplification().get())
        {
            case SHOULD_AMPLIFY:
                s += SHOULD_AMPLIFY_STRING + ";";
                break;
            case SHOULD_NOT_AMPLIFY:
                s += SHOULD_NOT_AMPLIFY_STRING + ";";
                break;
            case SHOULD_AMPLIFY_IN_RANGE:
                s += SHOULD_AMPLIFY_IN_RANGE_STRING + "(" + cqMin.get() + "," + cqMax.get()+");";
                break;
            case DONT_CARE:
                s += DONT_CARE_STRING + ";";
                break;
        }

        // Peaks are written in list order, each as "Tm in (min,max);" when a peak is expected
        // there and "No Tm in (min,max);" when one is not.
        for (TAControlPeak peak : (CList<TAControlPeak>) peaks().get())
        {
            if (peak.shouldHavePeak().get())
            {
                s += PEAK_STRING + "(" + peak.tMin().get() + "," + peak.tMax().get() + ");";
            }
            else
            {
                s += NO_PEAK_STRING + "(" + peak.tMin().get() + "," + peak.tMax().get() + ");";
            }
        }
        
        s+="}";
        return s;
    }
    
    public Prop<String> typeDescription()
    {
        return typeDescription;
    }
    
    /**
     * Parses the layout written by toDetailedString. The name is everything before the first '{'
     * minus the one character in front of it, and the body runs to the first '}', so names and
     * icon text must hold no braces, which is why the factory replaces them. The whole input
     * becomes the description, and the icon colours come from the name's hash, so equal names get
     * equal colours. Throws IllegalArgumentException for a missing or misordered brace pair, icon
     * text over three characters, an unknown rule or peak token, or a non-number in brackets.
     */
    public static CqAndTmTAControl fromDetailedString(String string, TargetType type, double quantity)
    {
        int min = string.indexOf('{');
        int max = string.indexOf('}');
        
        if (min < 0 || max < 0 || min >= max)
        {
            throw new IllegalArgumentException("Invalid string: " + string);
        }
        
        String name  = string.substring(0,min-1);
        String rest = string.substring(min+1,max);
        
        // StringTokenizer skips empty tokens, so the ';' before '}' adds none; with fewer than two
        // tokens the nextToken calls throw NoSuchElementException instead of
        // IllegalArgumentException.
        StringTokenizer t1 = new StringTokenizer(rest,";");
        String illustrationString = t1.nextToken();
        
        if (illustrationString.length() > 3) throw new IllegalArgumentException("Invalid control name abbreviation: " + illustrationString + "\nAbbreviations should have no more than 3 letters.");
        
        String next = t1.nextToken();        
        Integer amplification = null;
        double minCq = 0, maxCq = 0;
        boolean genotypeControl = false;
        
        // The genotype marker is optional and, when present, must come right after the icon text,
        // the order toDetailedString writes.
        if (GENOTYPE_CONTROL_STRING.equals(next))
        {
            genotypeControl = true;
            next = t1.nextToken();
        }
        
        // The range rule is matched by prefix because its numbers follow the text; the other three
        // rules must match the whole token.
        if (next.startsWith(SHOULD_AMPLIFY_IN_RANGE_STRING))
        {
            amplification = SHOULD_AMPLIFY_IN_RANGE;
            List<Double> nums = getBracketedNumbers(next);
            minCq = nums.get(0);
            maxCq = nums.get(1);
        }
        else if (next.equals(SHOULD_AMPLIFY_STRING))
        {
            amplification = SHOULD_AMPLIFY;
        }
        else if (next.equals(SHOULD_NOT_AMPLIFY_STRING))
        {
            amplification = SHOULD_NOT_AMPLIFY;
        }
        else if (next.equals(DONT_CARE_STRING))
        {
            amplification = DONT_CARE;
        }
        else
        {
            throw new IllegalArgumentException("Invalid Cq condition: " + next);
        }
        
        List<TAControlPeak> peaks = new LinkedList<TAControlPeak>();
        
        while (t1.hasMoreTokens())
        {
            next = t1.nextToken();
            // Numbers are parsed before the prefix test. Neither "Tm in " nor "No Tm in " is a
            // prefix of the other, so testing PEAK_STRING first cannot take a "No Tm in" token.
            List<Double> nums = getBracketedNumbers(next);
            if (next.startsWith(PEAK_STRING))
            {
                peaks.add(new TAControlPeak(nums.get(0), nums.get(1), true));
            }
            else if (next.startsWith(NO_PEAK_STRING))
            {
                peaks.add(new TAControlPeak(nums.get(0), nums.get(1), false));
            }
            else
            {
                throw new IllegalArgumentException("Invalid Tm condition: " + next);
            }
        }
        
        // new Color(int) uses the low 24 bits of the hash as RGB. The text colour is white when
        // the channel average is below 128 and black otherwise; red 200, green 40, blue 30 average
        // 90 and get white text.
        Color c = new Color(name.hashCode());
        int avg = (c.getBlue() + c.getGreen() + c.getRed()) / 3;
        Color fg = avg < 128 ? Color.white : Color.BLACK;
        
        return new CqAndTmTAControl(name, new TextIcon(illustrationString, c, fg), type,quantity, amplification, minCq, maxCq, peaks, string, genotypeControl); 
    }
    
    /**
     * Returns the comma-separated numbers between the first '(' and the first ')', trimmed and
     * parsed as doubles; "(15.0, 30.0)" gives [15.0, 30.0]. Callers read indexes 0 and 1, so fewer
     * than two numbers ends in IndexOutOfBoundsException there.
     */
    private static List<Double> getBracketedNumbers(String string)
    {
        List<Double> numbers = new LinkedList<Double>();
        int min = string.indexOf('(');
        int max = string.indexOf(')');
        String numString = string.substring(min+1, max);
        
        StringTokenizer t2 = new StringTokenizer(numString, ",");
        while (t2.hasMoreTokens())
        {
            String n = t2.nextToken().trim();
            try
            {
                Double d = Double.parseDouble(n);
                numbers.add(d);
            }
            catch(NumberFormatException e)
            {
                throw new IllegalArgumentException("Expect bracketed list of numbers, this input is invalid:\n" + string + "\n" + n + " is not a number."); 
            }
        }
        return numbers;
    }

    public Prop<Integer> amplification()
    {
        return amplification;
    }

    public Prop<CList<TAControlPeak>> peaks()
    {
        return peaks;
    }
    
    public Prop<Boolean> genotypeControl()
    {
        return genotypeControl;
    }
    
    public Prop<Double> cqMin()
    {
        return cqMin;
    }
    
    public Prop<Double> cqMax()
    {
        return cqMax;
    }

    @Override
    public boolean amplificationExpected()
    {
        // STANDARD targets count as expected to amplify whatever the rule; otherwise only
        // SHOULD_AMPLIFY and SHOULD_AMPLIFY_IN_RANGE do, so DONT_CARE returns false.
        if (TargetType.STANDARD.equals(type.get())) return true;
        int a = amplification.get();
        return a == SHOULD_AMPLIFY || a == SHOULD_AMPLIFY_IN_RANGE;
    }
}
