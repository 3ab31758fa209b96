package com.pelretix.vectordraw.arrowhead;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.Bounds;

public class BezierMath
{
	public static float cubicMidpoint(float p0, float p1, float p2, float p3)
	{
		// Cubic Bezier at t = 0.5: weights 1,3,3,1 over 8, e.g. (0,0,8,8) gives 4.
		return (p0 + 3*p1 + 3*p2 + p3)*0.125f;
	}

	public static float cubicPoint(float t, float p0, float p1, float p2, float p3)
	{
		final float u = 1.0f - t;
		return u*u*u*p0 + 3*u*u*t*p1 + 3*u*t*t*p2 + t*t*t*p3;
	}

	public static float cubicDerivative(float t, float p0, float p1, float p2, float p3)
	{
		final float u = 1.0f - t;
		return 3*u*u*(p1 - p0) + 6*u*t*(p2 - p1) + 3*t*t*(p3 - p2);
	}

	/**
	 * Grows b to enclose the whole cubic segment: both end points plus any point where the x or y
	 * derivative is zero strictly inside 0 < t < 1. A null b starts a new Bounds.
	 */
	public static Bounds addCubicExtrema(Bounds b, float p0x, float p0y, float p1x, float p1y, float p2x, float p2y, float p3x, float p3y)
	{
		if (b == null)
			b = new Bounds();
		float[] rootsBuffer = {0, 0};
		b.includePoint(p0x, p0y);
		b.includePoint(p3x, p3y);
		int rootCount = BezierMath.cubicRoots(p0x, p1x, p2x, p3x, rootsBuffer);
		if (rootCount > 0)
		{
			float t = rootsBuffer[0];
			if (t > 0 && t < 1)
				b.includePoint(BezierMath.cubicPoint(t, p0x, p1x, p2x, p3x), BezierMath.cubicPoint(t, p0y, p1y, p2y, p3y));
		}
		if (rootCount > 1)
		{
			float t = rootsBuffer[1];
			if (t > 0 && t < 1)
				b.includePoint(BezierMath.cubicPoint(t, p0x, p1x, p2x, p3x), BezierMath.cubicPoint(t, p0y, p1y, p2y, p3y));
		}
		// The same buffer is reused for y; x roots have already been consumed above.
		rootCount = BezierMath.cubicRoots(p0y, p1y, p2y, p3y, rootsBuffer);
		if (rootCount > 0)
		{
			float t = rootsBuffer[0];
			if (t > 0 && t < 1)
				b.includePoint(BezierMath.cubicPoint(t, p0x, p1x, p2x, p3x), BezierMath.cubicPoint(t, p0y, p1y, p2y, p3y));
		}
		if (rootCount > 1)
		{
			float t = rootsBuffer[1];
			if (t > 0 && t < 1)
				b.includePoint(BezierMath.cubicPoint(t, p0x, p1x, p2x, p3x), BezierMath.cubicPoint(t, p0y, p1y, p2y, p3y));
		}

		return b;
	}

	public static Bounds addQuadExtrema(Bounds b, float p0x, float p0y, float p1x, float p1y, float p2x, float p2y)
	{
		if (b == null)
			b = new Bounds();
		b.includePoint(p0x, p0y);
		b.includePoint(p2x, p2y);
		float t = BezierMath.quadraticExtremumT(p0x, p1x, p2x);
		if (t > 0 && t < 1)
			b.includePoint(BezierMath.quadPoint(t, p0x, p1x, p2x), BezierMath.quadPoint(t, p0y, p1y, p2y));
		t = BezierMath.quadraticExtremumT(p0y, p1y, p2y);
		if (t > 0 && t < 1)
			b.includePoint(BezierMath.quadPoint(t, p0x, p1x, p2x), BezierMath.quadPoint(t, p0y, p1y, p2y));

		return b;
	}

	public static float average(float a, float b)
	{
		return a*0.5f + b*0.5f;
	}

	/**
	 * 	Interpolate linearly between two values.
	 *	@param ratio	a value of 0 gives value 'a', a value of 1 gives value 'b'.
	**/
	public static float lerp(float ratio, float a, float b)
	{
		return (1 - ratio)*a + ratio*b;
	}

	/**
	 * 	Returns the point at t = 0.5 of a quadratic Bezier segment.
	 */
	public static float quadMidpoint(float p0, float p1, float p2)
	{
		return p0*0.25f + p1*0.5f + p2*0.25f;
	}

	/**
	 * 	Returns a point on a quadratic Bezier curve.
	 */
	public static float quadPoint(float t, float p0, float p1, float p2)
	{
		float u = 1 - t;
		return u*u*p0 + 2*u*t*p1 + t*t*p2;
	}

	public static float quadDerivative(float t, float p0, float p1, float p2)
	{
		return 2*((1 - t)*(p1 - p0) + t*(p2 - p1));
	}

	/**
	 * 	Finds the values of t where the derivative of a cubic Bezier coordinate is zero.
	 * 	@param p0	coordinate of point 0
	 * 	@param p1	coordinate of point 1
	 * 	@param p2	coordinate of point 2
	 * 	@param p3	coordinate of point 3
	 * 	@param result	Float array that receives up to two roots
	 * 	@return Number of roots written to result
	 */
	public static int cubicRoots(float p0, float p1, float p2, float p3, float[] result)
	{
		// Coefficients of the derivative written as a*t^2 + b*t + c, from expanding
		// cubicDerivative.
		float a = -3*p0 + 9*p1 - 9*p2 + 3*p3;
		float b = 6*p0 - 12*p1 + 6*p2;
		float c = -3*p0 + 3*p1;
		return solveQuadratic(a, b, c, result);
	}

	/**	Returns 't' at the extremum of a quadratic Bezier coordinate.
	 * 	Be sure to test that the solution returned is in the range of 0 thru 1.
	 * 	@return infinite or NaN if the curve has no extremum. Returned value may be outside range 0 to 1 if extremum
	 * 		don't exist on the segment. 
	**/
	public static float quadraticExtremumT(float p0,float p1,float p2)
	{
 		// Denominator is zero for evenly spaced points (e.g. 0,1,2), giving infinity or NaN, which
 		// the callers' 0 < t < 1 test rejects.
 		return (p0 - p1) / (p0 - 2*p1 + p2);
 	}

	public static int solveQuadratic(double a, double b, double c, float[] results)
	{
		// results must hold two values even when fewer roots are found.
		App.check(results.length >= 2);
		final float epsilon = 0.000001f;
		if (Math.abs(a) < 1e-12)
		{//Curve is not quadratic
			if (Math.abs(b) < 1e-12)
			{//Curve is not linear either
				return 0;
			}
			results[0] = (float)(-c/b);

			return 1;
		}
		else if (Math.abs(b) < epsilon*epsilon)
		{//Roots are symmetrical about 0.
			// a*c == 0 falls through and yields a double root of 0.
			if (a*c > 0)
			{//The discriminant -4ac is negative, so there are no real roots
				return 0;
			}
			else//discriminant >= 0 so 2 real roots
			{
				results[0] = (float)Math.sqrt(-c/a);
				results[1] = -results[0];
				return 2;
			}
		}
		else
		{
			//This method does not add error from subtracting two numbers that are close together.
			//discriminant:
			double c2 = b*b - 4*a*c;
			if (c2 < 0)
				return 0;
			else if (c2 < epsilon*epsilon)
			{//One root
				results[0] = (float)(-b/(2*a));
				return 1;
			}
			else
			{//Two real roots
				// q takes the sign of b so b and the square root add rather than cancel; the
				// second root comes from c/q because the product of roots is c/a.
				final double q = -0.5*(b + Math.signum(b)*Math.sqrt(c2));
				//Roots are q/a and c/q
				results[0] = (float)(q/a);
				results[1] = (float)(c/q);
				return 2;
			}
		}
	}
}
