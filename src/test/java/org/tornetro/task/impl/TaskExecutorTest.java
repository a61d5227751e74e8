/*
 * Tests the two task executors. The synchronous one runs its task when created unless told not to,
 * again on each change of the watched prop, and stops after dispose. The background one runs tasks
 * on another thread, sets the cancel flag of a running run when its source changes, merges changes
 * that arrive meanwhile into one rerun with the latest value, and keeps runs at least
 * MIN_RUN_INTERVAL_MILLIS apart. The last test checks that an executor on a prop derived from a
 * long-lived prop can be garbage collected once dropped without dispose.
 */
package org.tornetro.task.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.util.Source;

class TaskExecutorTest
{
	@Test
	void synchronousTaskRunsAtOnceAndAgainOnEachChangeUntilDisposed()
	{
		final Prop<Integer> source = Props.editable("source", 1);
		final Prop<Integer> result = Props.editable("result", 0);
		SynchronousTaskExecutor exe = new SynchronousTaskExecutor(BuildTask.on(source).withResponse(
			new CancellableResponse()
			{
				@Override
				public void respond(AtomicBoolean cancel)
				{
					result.set(source.get() * 2);
				}
			}));
		// The run at creation gives 1 * 2 = 2 before any change.
		assertEquals(2, result.get().intValue());
		source.set(5);
		// 5 * 2 = 10 is there as soon as set returns, so the synchronous executor runs within the
		// set.
		assertEquals(10, result.get().intValue());
		exe.dispose();
		// After dispose the change goes unheard, so result stays 10 rather than 7 * 2 = 14.
		source.set(7);
		assertEquals(10, result.get().intValue());
	}

	@Test
	void synchronousTaskMadeNotToRespondNowWaitsForAChange()
	{
		final Prop<Integer> source = Props.editable("source", 1);
		final AtomicInteger runs = new AtomicInteger();
		SynchronousTaskExecutor exe = new SynchronousTaskExecutor(BuildTask.on(source).withResponse(
			new CancellableResponse()
			{
				@Override
				public void respond(AtomicBoolean cancel)
				{
					runs.incrementAndGet();
				}
			}), false);
		assertEquals(0, runs.get());
		source.set(2);
		assertEquals(1, runs.get());
		exe.dispose();
	}

	@Test
	void backgroundTaskRerunsOnAChangeAndDelivers() throws Exception
	{
		final Prop<Integer> source = Props.editable("source", 1);
		final Prop<Integer> result = Props.editable("result", 0);
		TaskExecutor exe = new TaskExecutor(BuildTask.on(source).withResponse(new CancellableResponse()
		{
			@Override
			public void respond(AtomicBoolean cancel)
			{
				result.set(source.get() * 2);
			}
		}));
		// The background run happens on another thread, so the test polls for up to 5 s until
		// result reaches 21 * 2 = 42.
		source.set(21);
		long until = System.currentTimeMillis() + 5000;
		while (result.get() != 42 && System.currentTimeMillis() < until)
		{
			Thread.sleep(5);
		}
		assertEquals(42, result.get().intValue());
		exe.dispose();
	}

	@Test
	void changesWhileRunningCancelThatRunAndAreMergedIntoOneRerun() throws Exception
	{
		final Prop<Integer> source = Props.editable("source", 0);
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch rerun = new CountDownLatch(1);
		final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
		final List<Boolean> cancelled = Collections.synchronizedList(new ArrayList<Boolean>());
		TaskExecutor exe = new TaskExecutor(BuildTask.on(source).withResponse(new CancellableResponse()
		{
			@Override
			public void respond(AtomicBoolean cancel)
			{
				// The first run reads 0, the initial value, and then holds until released, so all
				// 50 sets land while it is running.
				seen.add(source.get());
				if (seen.size() == 1)
				{
					started.countDown();
					try
					{
						// Waiting on the latch for up to 5 s keeps the first run busy; if the wait
						// is interrupted, the thread's interrupt flag is restored.
						release.await(5, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					// Records whether the executor cancelled this run during the sets; a single
					// true is expected.
					cancelled.add(cancel.get());
				}
				else
				{
					rerun.countDown();
				}
			}
		}));
		// The sets start only once the first run is in progress.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// 50 changes during one busy run are expected to give one rerun that reads 50, not 50
		// reruns.
		for (int i = 1; i <= 50; i++)
		{
			source.set(i);
		}
		release.countDown();
		assertTrue(rerun.await(5, TimeUnit.SECONDS));
		// The extra 100 ms leaves time for any further run to show up in seen before the checks.
		Thread.sleep(100);
		assertEquals(Collections.singletonList(true), cancelled);
		// [0, 50] means the initial run plus one merged rerun at the last value.
		assertEquals(List.of(0, 50), seen);
		exe.dispose();
	}

	@Test
	void sourceChangingAllTheTimeRunsTheTaskAFewTimesASecondUpToTheLastValue() throws Exception
	{
		final Prop<Integer> source = Props.editable("source", 0);
		final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
		TaskExecutor exe = new TaskExecutor(BuildTask.on(source).withResponse(new CancellableResponse()
		{
			@Override
			public void respond(AtomicBoolean cancel)
			{
				seen.add(source.get());
			}
		}));
		// 100 changes at least 5 ms apart take about half a second, so how often the task runs is
		// set by the minimum interval, not by the changes.
		for (int i = 1; i <= 100; i++)
		{
			source.set(i);
			Thread.sleep(5);
		}
		// Waiting three minimum intervals lets the run for the last value take place before
		// dispose.
		Thread.sleep(3 * TaskExecutor.MIN_RUN_INTERVAL_MILLIS);
		exe.dispose();
		// Runs are spaced out but the last value, 100, is still expected to be the last one seen.
		assertEquals(Integer.valueOf(100), seen.get(seen.size() - 1));
		// about half a second of changes: a few runs, not one a change
		assertTrue(seen.size() < 25, seen.toString());
	}

	@Test
	void runsCutShortByChangesStillWaitTheMinimumInterval() throws Exception
	{
		final Prop<Integer> source = Props.editable("source", 0);
		final AtomicInteger runs = new AtomicInteger();
		TaskExecutor exe = new TaskExecutor(BuildTask.on(source).withResponse(new CancellableResponse()
		{
			@Override
			public void respond(AtomicBoolean cancel)
			{
				// a long run, given up as soon as it is cancelled
				runs.incrementAndGet();
				long until = System.currentTimeMillis() + 1000;
				// Each run spins for up to 1 s unless cancelled; since every change cancels the
				// running one, runs end early, and the count below 25 shows the minimum interval
				// still applies to them.
				while (!cancel.get() && System.currentTimeMillis() < until)
				{
					Thread.onSpinWait();
				}
			}
		}));
		for (int i = 1; i <= 100; i++)
		{
			source.set(i);
			Thread.sleep(5);
		}
		exe.dispose();
		// about half a second of changes, each cutting the run short: a few runs, not one a change
		assertTrue(runs.get() < 25, "runs: " + runs.get());
	}

	@Test
	void sourceDerivedFromALastingPropGoesWithTheExecutorItsOwnerDrops() throws InterruptedException
	{
		// As a closed project's analyses listen to props derived from the instrument's driver
		Prop<Integer> lasting = Props.editable("lasting", 1);
		// The executor is made in a helper so that no variable in this method holds it; only the
		// weak reference does.
		WeakReference<SynchronousTaskExecutor> ref = doubledOnce(lasting);
		// System.gc is only a request, so up to 50 rounds with 10 ms pauses are tried, stopping as
		// soon as the reference clears.
		for (int i = 0; i < 50 && ref.get() != null; i++)
		{
			System.gc();
			Thread.sleep(10);
		}
		// lasting is still alive here; a cleared reference shows it does not keep the dropped
		// executor reachable through derived.
		assertNull(ref.get());
	}

	/** An executor on a prop derived from the lasting one, run once on a change, then dropped */
	private static WeakReference<SynchronousTaskExecutor> doubledOnce(final Prop<Integer> lasting)
	{
		final Prop<Integer> derived = Props.calculated(Integer.class, "derived", lasting).returning(new Source<Integer>()
		{
			@Override
			public Integer get()
			{
				return lasting.get() * 2;
			}
		});
		final AtomicInteger seen = new AtomicInteger();
		SynchronousTaskExecutor exe = new SynchronousTaskExecutor(BuildTask.on(derived).withResponse(
			new CancellableResponse()
			{
				@Override
				public void respond(AtomicBoolean cancel)
				{
					seen.set(derived.get());
				}
			}));
		// 4 * 2 = 8 reaches the task through derived, so the chain is shown to be live before the
		// executor is dropped.
		lasting.set(4);
		assertEquals(8, seen.get());
		// exe is not disposed: only a weak reference to it leaves the method, so the test covers
		// an executor that is simply dropped.
		return new WeakReference<SynchronousTaskExecutor>(exe);
	}
}
