/*
 * Computes a sorted set of divider values that separate every pair of neighbouring numbers inside
 * each input list. All numbers from all lists are first pooled into one sorted set. Each list is
 * then sorted in place, and each neighbouring pair with no divider between them gets one. That
 * divider sits at the midpoint of the widest gap between consecutive pooled numbers in the pair's
 * span. Dividers added for earlier lists can already separate pairs in later lists, so list order
 * affects the result.
 */
package com.norratro.pcr.analysis.melt.auto.std.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Places dividers between the numbers of a set of lists, so that neighbouring
 * numbers within each list are separated, choosing each divider in the widest
 * gap between all known numbers
 * 
 */
class NumberTabulator
    {
    /**
     * Kept as given; lists with more than one entry are sorted in place by the constructor, so the
     * caller sees them reordered.
     */
    final List<List<Double>> numbers;
    final TreeSet<Double> dividers;

    public NumberTabulator(List<List<Double>> numbers)
        {
            this.numbers = numbers;

            this.dividers = new TreeSet<Double>();

            // Pooled values from every list; the gap scan walks these, which keeps dividers off
            // numbers belonging to other lists.
            TreeSet<Double> sources = new TreeSet<Double>();
            for (List<Double> l : numbers)
                {
                    sources.addAll(l);
                }

            for (List<Double> l : numbers)
                {
                    // A list of zero or one entries has no pair to separate, though its values
                    // still count in the pooled set.
                    if (l.size() > 1)
                        {
                            Collections.sort(l);
                            Iterator<Double> it = l.iterator();
                            double prev = it.next();
                            while (it.hasNext())
                                {
                                    double current = it.next();
                                    // True exactly when no divider lies strictly between prev and
                                    // current: if one did, the smallest divider above prev could
                                    // not exceed the largest one below current.
                                    if ((dividers.higher(prev) == null)
                                            || (dividers.lower(current) == null)
                                            || (dividers.higher(prev) > dividers.lower(current)))
                                        {
                                            // Scans consecutive pooled values from prev up to
                                            // current and keeps the widest gap; on a tie the
                                            // earlier gap wins because the comparisons are strict.
                                            // Example: lists [1,5] and [2,3] pool to {1,2,3,5}.
                                            // For 1..5 the gaps are 1, 1 and 2, so the divider is
                                            // 4. For 2..3 nothing lies between, so the divider is
                                            // 2.5.
                                            double lastW = prev;
                                            double maxW = 0;
                                            double avg = (prev + current) / 2;
                                            double w = prev;
                                            while (w < current)
                                                {
                                                    if ((w - lastW) > maxW)
                                                        {
                                                            maxW = w - lastW;
                                                            avg = (w + lastW) / 2;
                                                        }
                                                    lastW = w;
                                                    // Because current is itself in the pooled set, this
                                                    // walk stops exactly on current.
                                                    w = sources.higher(w);
                                                }
                                            // The last gap, ending at current, is checked here
                                            // because the loop exits before measuring it.
                                            if ((w - lastW) > maxW)
                                                {
                                                    avg = (w + lastW) / 2;
                                                }

                                            dividers.add(avg);
                                        }
                                    prev = current;
                                }
                        }
                }
        }
    }
