package org.tornetro.view.info;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * An object with a user-visible name.
 */
public interface Named {

	/** {@link PathStep} to the {@link #name()} {@link Prop} */
	public static final PathStep<Named, String> toName = new PathStep<Named, String>() {
		@Override
		public Prop<String> transform(Named source) {
			// The step is stateless, so one constant serves every Named.
			return source.name();
		}
	};

	/**
	 * @return {@link Prop} holding the name
	 */
	public Prop<String> name();
}
