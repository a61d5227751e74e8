/*
 * Builds a ModelAmp quantification analysis and exposes its per-target Cq calls as exportable
 * data. getExportableData returns a live AnalysisData view: keys() builds one root
 * QAnalysisDataKey per experiment target, each holding leaf keys for the values that can be
 * exported. get(well, key) then wraps a lazy Value that reads calls() only when asked. The keys
 * decide which export formats apply and which column or element names each value is written under,
 * for CSV and RDML.
 */
package com.norratro.pcr.analysis.quantification.modelamp.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisData;
import com.norratro.pcr.analysis.AnalysisData.Key;
import com.norratro.pcr.analysis.AnalysisData.ValueType;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.HasAnalysisData;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeResult;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.rdml.RDMLFile;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.SampleData;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.io.Using;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.vector.Vec;

public class ModelAmpQAnalysis
        extends QAnalysis<ModelAmpQSettings, ModelAmpDyeSettings, ModelAmpDyeResult>
        implements HasAnalysisData
{
    /**
     * A key is either a root for one target, made from an array of names with key left null, or a
     * leaf for one value name of that target. Ordering and format support depend on which kind it
     * is.
     */
    static class QAnalysisDataKey implements Key
    {

        private static final String CQ_STRING = "Cq";
        private static final String CURVE_STRING = "Amplification Curve";
        protected final PCRTarget target;
        protected final String key;

        private final List<Key> subKeys = new LinkedList<Key>();

        /**
         * A root built from an empty name array also has no sub-keys, so it counts as a leaf.
         */
        public boolean isLeaf()
        {
            return subKeys.size() == 0;
        }

        @Override
        public String toString()
        {
            if (subKeys.size() != 0)
                return target.name().get() + " root key";
            else
                return target.name().get() + " " + key;
        }

        public QAnalysisDataKey(PCRTarget target, String[] keys)
        {
            this.target = target;
            key = null;

            for (String k : keys)
                subKeys.add(new QAnalysisDataKey(target, k));

        }

        public QAnalysisDataKey(PCRTarget target, String key)
        {
            this.target = target;
            this.key = key;
        }

        /**
         * Orders by target first, then puts a root (null key) before that target's leaves. Two
         * roots of the same target compare equal, so a TreeSet keeps just one of them.
         */
        @Override
        public int compareTo(Key k)
        {
            if (k instanceof QAnalysisDataKey)
            {
                int compareTarget = target.compareTo(((QAnalysisDataKey) k).target);
                if (compareTarget != 0)
                    return compareTarget;

                if (key == null && ((QAnalysisDataKey) k).key != null)
                    return -1;
                else if (key == null && ((QAnalysisDataKey) k).key == null)
                    return 0;

                return key.compareTo(((QAnalysisDataKey) k).key);
            }
            else
                throw new UnsupportedOperationException("Can only compare keys from the same class");
        }

        @Override
        public List<Key> subKeys()
        {
            return subKeys;
        }

        /**
         * Only the "Amplification Curve" leaf is a curve; roots, whose key is null, and all other
         * leaves report NUMBER.
         */
        @Override
        public ValueType getType()
        {
            if (CURVE_STRING.equals(key))
                return ValueType.CURVE;
            else
                return ValueType.NUMBER;

        }

        /**
         * CSV accepts every key. RDML accepts every root but only the Cq and curve leaves, so
         * model parameters such as "Slope" are left out of RDML. Any other format accepts nothing.
         */
        @Override
        public boolean formatApplicable(FileType f)
        {
            if (FileTypes.csv().equals(f))
                return true; // everything is exportable to csv

            if (RDMLFile.rdml().equals(f))
            {
                if (isLeaf())
                    return CQ_STRING.equals(key) || CURVE_STRING.equals(key);
                else
                    return true;
            }

            return false;
        }

        @Override
        public PCRTarget Target()
        {
            return target;
        }

        /**
         * Gives the names a value is written under: its own key for CSV and for unknown formats
         * (null inside the array for a root), "cq" or the three curve element names for RDML, and
         * null for RDML keys that have no mapping.
         */
        @Override
        public String[] forFormat(FileType f)
        {
            if (FileTypes.csv().equals(f))
            {
                return new String[] { key };
            }

            if (RDMLFile.rdml().equals(f))
            {
                if (CQ_STRING.equals(key))
                    return new String[] { "cq" };
                if (CURVE_STRING.equals(key))
                    return new String[] { "adp", "cyc", "fluor" };
                return null;
            }

            return new String[] { key };

        }
    }

    @Using(
            {
                    "experiment", "settings", "name"
            })
    public ModelAmpQAnalysis(
            Experiment experiment,
            ModelAmpQSettings settings,
            String name)
    {
        // Passes the concrete settings, dye-settings and result classes up so QAnalysis can work
        // with these types.
        super(ModelAmpQSettings.class, ModelAmpDyeSettings.class, ModelAmpDyeResult.class,
                experiment, settings, name);
    }

    public AnalysisData getExportableData()
    {
        return new AnalysisData()
        {

            // Counts every well in the experiment's sample data, whether or not it is excluded;
            // hasDataForWell filters the excluded ones.
            public int numWells()
            {
                return experiment().get().sampleData().get().wells().get().size();
            }

            public boolean hasDataForWell(int index)
            {
                // A well has data unless its index is in the exclusion list of this analysis's
                // settings.
                return !(qSettings().get().exclusions().get().excluded(index));
            }

            public Set<Key> keys()
            {
                String[] subKeys;
                // In god mode the fitted model parameters are exported as well. Each extra name
                // must match a key of the call's parameters map, because asNumber looks it up
                // there.
                if (PCR.godModeEnabled())
                    subKeys = new String[] { "Cq", "Efficiency", "Amplification", "Inflection",
                            "Offset", "Slope", "Amplification ratio", "Linear fit ratio",
                            "Amplification Curve" };
                else
                    subKeys = new String[] { "Cq", "Amplification Curve" };

                Set<Key> keys = new TreeSet<Key>();

                // One root key per target, each carrying the same sub-key names, so the set grows
                // with the number of targets.
                for (PCRTarget t : experiment().get().sampleData().get().targets().get())
                {
                    keys.add(new QAnalysisDataKey(t, subKeys));
                }

                return keys;
            }

            public Value get(final int index, Key k)
            {
                // Only keys built by keys() above can be read.
                if (!(k instanceof QAnalysisDataKey))
                    throw new IllegalArgumentException();

                final QAnalysisDataKey key = (QAnalysisDataKey) k;

                if (key.getType() == ValueType.CURVE)
                {
                    // The Value is evaluated lazily, so calls() is read when the exporter asks for
                    // the curve, not when get is called.
                    return new Value()
                    {

                        public ValueType getType()
                        {
                            return ValueType.CURVE;
                        }

                        public String asString()
                        {
                            return null;
                        }

                        public Double asNumber()
                        {
                            return null;
                        }

                        public List<Vec> asCurve()
                        {
                            // Like asNumber, this returns null for a well with no call.
                            CQCall call = calls().get().get(key.target).get(index);
                            if (call == null)
                                return null;
                            return call.curve().get();
                        }
                    };
                }
                else
                {
                    return new Value()
                    {
                        public ValueType getType()
                        {
                            return ValueType.NUMBER;
                        }

                        public String asString()
                        {
                            return null;
                        }

                        // Reads the call for the key's target at this well index. Missing calls
                        // and root keys give null.
                        public Double asNumber()
                        {
                            CQCall call = calls().get().get(key.target).get(index);

                            if (call == null || !key.isLeaf())
                                return null;

                            if ("Cq".equals(key.key))
                            {
                                Double cq = (Double) call.cq().get();

                                // A call with no Cq exports -1.0 rather than null, so the Cq
                                // column is never empty for a well that has a call.
                                if (cq == null)
                                    return -1.0;
                                else
                                    return cq;
                            }

                            // Every other leaf name is read from the call's parameter map and cast
                            // to Double.
                            return (Double) call.parameters().get().get(key.key);
                        }

                        public List<Vec> asCurve()
                        {
                            return null;
                        }
                    };
                }
            }

            public int priority(FileType f)
            {
                // The same priority is returned for every file type.
                return 1; // always exportable
            }
        };
    }

}
