package org.tornetro.view.info;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * An object that can be locked against editing.
 */
public interface Lockable {

	/** {@link PathStep} to the {@link #locked()} {@link Prop} */
	public static final PathStep<Lockable, Boolean> toLocked = new PathStep<Lockable, Boolean>() {
		@Override
		public Prop<Boolean> transform(Lockable source) {
			// The step is stateless, so this single constant serves every Lockable.
			return source.locked();
		}
	};

	/**
	 * @return {@link Prop} holding the locked state: true when the object must not be edited
	 */
	public Prop<Boolean> locked();
}
