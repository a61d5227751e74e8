package org.tornetro.view.info;

import org.joda.time.DateTime;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * An object that records when it was created.
 */
public interface Created {

	/** {@link PathStep} to the {@link #creationTime()} {@link Prop} */
	public static final PathStep<Created, DateTime> toCreationTime = new PathStep<Created, DateTime>() {
		@Override
		public Prop<DateTime> transform(Created source) {
			// The step is stateless, so this single constant serves every Created.
			return source.creationTime();
		}
	};

	/**
	 * @return {@link Prop} holding the creation time
	 */
	public Prop<DateTime> creationTime();
}
