package org.tornetro.view.info;

import org.joda.time.DateTime;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * An object that records when it was started.
 */
public interface Started {

	/** {@link PathStep} to the {@link #startTime()} {@link Prop} */
	public static final PathStep<Started, DateTime> toStartTime = new PathStep<Started, DateTime>() {
		@Override
		public Prop<DateTime> transform(Started source) {
			// The step keeps no state, so one constant serves every Started. The prop holds null
			// until the start.
			return source.startTime();
		}
	};

	/**
	 * @return {@link Prop} holding the start time, or null before the start
	 */
	public Prop<DateTime> startTime();
}
