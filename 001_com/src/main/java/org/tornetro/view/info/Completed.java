package org.tornetro.view.info;

import org.joda.time.DateTime;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * An object that records when it was completed.
 */
public interface Completed {

	/** {@link PathStep} to the {@link #completionTime()} {@link Prop} */
	public static final PathStep<Completed, DateTime> toCompletionTime = new PathStep<Completed, DateTime>() {
		@Override
		public Prop<DateTime> transform(Completed source) {
			// The step keeps no state, so one constant serves every Completed. The prop it gives
			// holds null until completion.
			return source.completionTime();
		}
	};

	/**
	 * @return {@link Prop} holding the completion time, or null before completion
	 */
	public Prop<DateTime> completionTime();
}
