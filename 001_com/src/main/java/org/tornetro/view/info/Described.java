package org.tornetro.view.info;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * An object with a user-visible description.
 */
public interface Described {

	/** {@link PathStep} to the {@link #description()} {@link Prop} */
	public static final PathStep<Described, String> toDescription = new PathStep<Described, String>() {
		@Override
		public Prop<String> transform(Described source) {
			// The step is stateless, so this single constant serves every Described.
			return source.description();
		}
	};

	/**
	 * @return {@link Prop} holding the description
	 */
	public Prop<String> description();
}
