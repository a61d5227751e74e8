package org.tornetro.properties.path.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

class PathPropTest
{
	/** A bean whose path to its own prop is built in a field initialiser before that prop exists, as ExperimentDefault's problems are */
	static class Early extends BeanDefault
	{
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
		early.late.set("second");
		assertEquals("second", early.path.get());
	}
}
