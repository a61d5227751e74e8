package org.tornetro.view.info;

import org.tornetro.ui.impl.ImmutableIcon;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * An object with an icon that illustrates it.
 */
public interface Illustrated {

	/** {@link PathStep} to the {@link #illustration()} {@link Prop} */
	public static final PathStep<Illustrated, ImmutableIcon> toIllustration = new PathStep<Illustrated, ImmutableIcon>() {
		@Override
		public Prop<ImmutableIcon> transform(Illustrated source) {
			// The step keeps no state, so one shared constant serves every Illustrated object.
			return source.illustration();
		}
	};

	/**
	 * @return {@link Prop} holding the illustration
	 */
	public Prop<ImmutableIcon> illustration();
}
