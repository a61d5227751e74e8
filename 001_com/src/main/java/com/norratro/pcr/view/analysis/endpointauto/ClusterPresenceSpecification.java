/*
 * Holds which of the three genotype clusters (homozygote 1, heterozygote, homozygote 2, at indexes
 * 0 to 2) are present, plus an isDefault flag. Both are editable bean properties set up in the
 * constructor. The query methods derive counts and index arrays from the presence list, toString
 * builds a label from them, and allOptions lists every non-empty non-default combination.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;

/**
 * Indicates which clusters are present
 *
 */
public class ClusterPresenceSpecification extends BeanDefault {
	
	/**
	 * Three flags in fixed order: homozygote 1, heterozygote, homozygote 2.
	 */
	private Prop<CList<Boolean>> present;
	public Prop<CList<Boolean>> presentClusters() { return present; }
	
	private Prop<Boolean> isDefault;
	
	/**
	 * Indexed by cluster index, so they must keep the same order as the presence list.
	 */
	private static final String[] clusterNames = {"homozygote 1", "heterozygote", "homozygote 2"};
	private static final String[] shortClusterNames = {"hom. 1", "het.", "hom. 2"};
	
	/**
	 * @return a list of all non-default specifications with at least one cluster present
	 */
	public static List<ClusterPresenceSpecification> allOptions() {
		List<ClusterPresenceSpecification> list = new LinkedList<ClusterPresenceSpecification>();
		// Bits of i map to homo1 (bit 0), het (bit 1) and homo2 (bit 2); starting at 1 skips the
		// empty set, e.g. i = 5 gives both homozygotes without heterozygote.
		for(int i = 1; i <= 7; i++) {
			list.add(new ClusterPresenceSpecification((i & 1) != 0, (i & 2) != 0, (i & 4) != 0, false));
		}
		return list;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof ClusterPresenceSpecification)) {
			return false;
		}
		// Equal when the presence properties are equal and the isDefault values match.
		return
				((ClusterPresenceSpecification) o).present.equals(present) &&
				isDefault.get().equals(((ClusterPresenceSpecification) o).isDefault.get());
	}

	@Override
	public String toString() {
		// Default specifications show "Auto" with short names for one or two clusters, e.g. homo1
		// and homo2 give "Auto (hom. 1 , hom. 2)".
		if(isDefault.get()) {
			int[] pres = clustersPresent();
			if(pres.length == 0) {
				return "Auto (No genotypes found)";
			} else if(pres.length == 3) {
				return "Auto (3 genotypes)";
			} else {
				String str = "Auto (";
				for(int i = 0; i < pres.length; i++) {
					if(i > 0) {
						str = str + " , ";
					}
					str = str + shortClusterNames[pres[i]];
				}
				str = str + ")";
				return str;
			}
		} else {
			switch(nClustersPresent()) {
			case(0):
				return "No genotypes";
			case(1):
				return "Only " + clusterNames[clustersPresent()[0]];
			case(2):
				// With two present, exactly one index is absent, so it names the missing cluster.
				return "All but " + clusterNames[clustersAbsent()[0]];
			case(3):
				return "All 3 clusters";
			default:
				return "invalid ClusterPrensenceSpecification";
			}
		}
	}

	public int[] clustersAbsent() {
		// Array is sized as list size minus present count, so the loop fills it exactly.
		int[] array = new int[present.get().size() - nClustersPresent()];
		int i2 = 0;
		for(int i = 0; i < present.get().size(); i++) {
			if(!present.get().get(i)) {
				array[i2] = i;
				i2++;
			}
		}
		return array;
	}

	public int[] clustersPresent() {
		int[] array = new int[nClustersPresent()];
		int i2 = 0;
		for(int i = 0; i < present.get().size(); i++) {
			if(present.get().get(i)) {
				array[i2] = i;
				i2++;
			}
		}
		return array;
	}
	
	public boolean isClusterPresent(int i) {
		return present.get().get(i);
	}

	public int nClustersPresent() {
		int n = 0;
		for(Boolean b : present.get()) {
			if(b) {
				n++;
			}
		}
		return n;
	}
	
	public boolean allClustersPresent() {
		boolean allPresent = true;
		for(Boolean b : present.get()) {
			allPresent &= b;
		}
		return allPresent;
		
	}
	
	public ClusterPresenceSpecification(boolean homo1, boolean het, boolean homo2, boolean isDef) {
		CList<Boolean> pres = new CListDefault<Boolean>();
		pres.add(homo1);
		pres.add(het);
		pres.add(homo2);
		this.present = editableList(Boolean.class, "present", pres);
		this.isDefault = editable("isDefault", isDef);
	}
	
	public ClusterPresenceSpecification() {
		// With no arguments, all three clusters are present and the specification counts as
		// default.
		this(true, true, true, true);
	}

	public Prop<Boolean> isDefault() { return isDefault; }
	
}
