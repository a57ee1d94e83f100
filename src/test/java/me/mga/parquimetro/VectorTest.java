/*
 * Plain JUnit tests, with no Android runtime, for Vector's cross product, which must follow the
 * right-hand rule, and its cos, which gives the cosine of the angle between two vectors regardless
 * of their lengths.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VectorTest {

	@Test
	public void crossProductIsRightHanded() {
		assertTrue(new Vector(1, 0, 0).cross(new Vector(0, 1, 0)).equals(new Vector(0, 0, 1)));
		// Swapping the operands flips the sign of the result.
		assertTrue(new Vector(0, 1, 0).cross(new Vector(1, 0, 0)).equals(new Vector(0, 0, -1)));
		// (2·6 − 3·5, 3·4 − 1·6, 1·5 − 2·4) = (−3, 6, −3).
		assertTrue(new Vector(1, 2, 3).cross(new Vector(4, 5, 6)).equals(new Vector(-3, 6, -3)));
	}

	@Test
	public void cosineOfTheAngleBetween() {
		// Parallel vectors of lengths 2 and 5 still give 1, so cos ignores length.
		assertEquals(1, new Vector(2, 0, 0).cos(new Vector(5, 0, 0)), 1e-9);
		assertEquals(-1, new Vector(0, 3, 0).cos(new Vector(0, -1, 0)), 1e-9);
		assertEquals(0, new Vector(1, 0, 0).cos(new Vector(0, 0, 4)), 1e-9);
		// At 45 degrees the cosine is 1/√2 = √0.5.
		assertEquals(Math.sqrt(0.5), new Vector(1, 0, 0).cos(new Vector(1, 1, 0)), 1e-9);
	}
}
