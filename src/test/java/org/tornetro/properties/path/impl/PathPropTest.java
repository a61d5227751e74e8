/*
 * Tests path props, which reach a value by applying steps from a root bean or reference. One case
 * builds the path in a field initialiser before its target prop is assigned and expects it to
 * resolve when read later. Another listens on a list path from a calculated root and expects
 * events for list changes and for the root's recalculation, but not for other props of the bean. A
 * third runs a synchronous task on a path through a selection and a class filter and expects
 * reruns only when the prop on the path changes.
 */
package org.tornetro.properties.path.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.PathStep;

class PathPropTest
{
	/** A bean whose path to its own prop is built in a field initialiser before that prop exists, as ExperimentDefault's problems are */
	static class Early extends BeanDefault
	{
		/**
		 * At this point late is still null, since field initialisers run in order; the test relies
		 * on the step being applied only when the path is read.
		 */
		final Prop<String> path = PathPropBuilder.from(String.class, this).to(new PathStep<Early, String>()
		{
			@Override
			public Prop<String> transform(Early from)
			{
				return from.late;
			}
		});

		final Prop<String> late = editable("late", "first");
	}

	@Test
	void pathBuiltBeforeItsPropReachesItOnceItExists()
	{
		Early early = new Early();
		assertEquals("first", early.path.get());
		// The path is expected to follow the prop itself, not the value it first read.
		early.late.set("second");
		assertEquals("second", early.path.get());
	}

	/** A bean along a path: the path reaches its list; its name is other contents along the path */
	static class Holder extends BeanDefault
	{
		final ListProp<Integer> list = editableList(Integer.class, "list");

		final Prop<String> name = editable("name", "a");

		final Prop<String> tag = editable("tag", "a");
	}

	@Test
	void pathReportsChangesOfItsLastValueAndOfPropsCalculatedAlongItButNotOtherContents()
	{
		final Holder holder = new Holder();
		final Prop<String> state = Props.editable("state", "");
		// As the profile report's table reaches its profile's phases: from a calculated prop
		final Prop<Holder> root = Props.calculated(Holder.class, "root", new Calculation<Holder>()
		{
			@Override
			public Set<? extends Changeable> getSources()
			{
				return Collections.singleton(state);
			}

			@Override
			public Holder calculate()
			{
				return holder;
			}
		});
		Prop<CList<Integer>> path = PathPropBuilder.listFromRef(Integer.class, ReferenceDefault.create(root))
				.to(new PathStep<Holder, CList<Integer>>()
				{
					@Override
					public ListProp<Integer> transform(Holder from)
					{
						return from.list;
					}
				});
		final int[] heard = new int[1];
		// Counts every change notification the path reports.
		path.features().addListener((initial, changes) -> heard[0]++);

		// Adding to the reached list is a change of the path's last value, so it is heard once.
		holder.list.get().add(1);
		assertEquals(1, heard[0]);
		// name belongs to the holder but is not on the path, so it must not notify.
		holder.name.set("b");
		assertEquals(1, heard[0]);
		// state already holds "", yet the test expects the path to hear this set through root
		// being recalculated from it.
		state.set("");
		assertEquals(2, heard[0]);
	}

	@Test
	void taskOnPathFromCalculatedRootRunsAgainWhenAPropOnThePathIsSetButNotOneOffIt()
	{
		// As the Data page's graph tasks reach the workspace's selected project through the view's class filter
		final Holder holder = new Holder();
		ListProp<Holder> projects = Props.editableList(Holder.class, "projects");
		projects.get().add(holder);
		// selected starts on holder, the list's only item, and root passes it through the Holder
		// class filter.
		Prop<Holder> selected = new ListAndSelectionAndValueReferenceDefault<Holder>(Holder.class, projects).selectedValue();
		Prop<Holder> root = Props.classFiltered(Holder.class, "root", selected);
		Prop<String> path = PathPropBuilder.fromRef(String.class, ReferenceDefault.create(root))
				.to(new PathStep<Holder, String>()
				{
					@Override
					public Prop<String> transform(Holder from)
					{
						return from.name;
					}
				});
		final AtomicInteger runs = new AtomicInteger();
		// The executor runs the task once when it is created, so runs is already 1 before any set.
		SynchronousTaskExecutor exe = new SynchronousTaskExecutor(BuildTask.on(path).withResponse(cancel -> runs.incrementAndGet()));
		// tag is off the path, so runs must stay at 1.
		holder.tag.set("b");
		assertEquals(1, runs.get());
		// name is the prop at the end of the path, so it gives one more run.
		holder.name.set("b");
		assertEquals(2, runs.get());
		exe.dispose();
	}
}
