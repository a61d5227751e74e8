package com.norratro.pcr.driver.real32.filterstepper;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norratro.serial.SerialFixtureStandIn;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class FilterStepperTest
{
	@Test
	void findsTheStepperAndMovesBetweenFilters() throws Exception
	{
		try (SerialFixtureStandIn stepper = new SerialFixtureStandIn("FilterStepperV1.0"))
		{
			FilterStepper filters = new FilterStepper();
			filters.firstFilter();
			filters.toFilter(5);
			// Filter 5 is accepted and filter 6 throws, so 5 is the highest position here.
			assertThrows(IOException.class, () -> filters.toFilter(6));
			filters.disable();
			filters.close();
		}
	}
}
