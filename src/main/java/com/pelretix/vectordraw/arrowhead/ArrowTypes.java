/*
 * Defines the arrow styles, each pairing an end type with a leftSide flag, plus two-character
 * codes for storing them. It also adjusts a node's right control handle so the curve through an
 * end point keeps that style. adjustEnd reads the left handle and, by end type, aligns the right
 * handle with it, copies or mirrors it, or reflects it across the axis between the neighbouring
 * points.
 */
package com.pelretix.vectordraw.arrowhead;

public class ArrowTypes
{
	static final float[] ZERO = {0, 0};

	enum ArrowEndType
	{
		None, Opposite, Mirrorred;
	}

	public enum ArrowStyle
	{
		Straight(ArrowEndType.Opposite, false),
		StraightLs(ArrowEndType.Opposite, true),
		Corner(ArrowEndType.None, false),
		CornerLs(ArrowEndType.None, true),
		Mirror(ArrowEndType.Mirrorred, false),
		MirrorLs(ArrowEndType.Mirrorred, true);
		;
		public final ArrowEndType end;
		public final boolean leftSide;
		ArrowStyle(ArrowEndType end, boolean left)
		{
			this.end = end;
			this.leftSide = left;
		}

		/**
		 * Each code is the style's initial letter followed by 1 for leftSide and 0 otherwise;
		 * fromCode is the inverse.
		 */
		public String toCode()
		{
			switch (this)
			{
			case Corner:
				return "C0";
			case CornerLs:
				return "C1";
			case Mirror:
				return "M0";
			case MirrorLs:
				return "M1";
			case Straight:
				return "S0";
			case StraightLs:
				return "S1";
			}
			return "";
		}

		/**
		 * Unknown or null codes fall back to DEFAULT (Straight), because the string literal is the
		 * receiver of equals.
		 */
		public static ArrowStyle fromCode(String code)
		{
			if ("C0".equals(code))
				return Corner;
			if ("C1".equals(code))
				return CornerLs;
			if ("M0".equals(code))
				return Mirror;
			if ("M1".equals(code))
				return MirrorLs;
			if ("S0".equals(code))
				return Straight;
			if ("S1".equals(code))
				return StraightLs;
			return DEFAULT;
		}

		public static ArrowStyle fromEnd(ArrowEndType arrowEndType, boolean leftSide)
		{
			switch (arrowEndType)
			{
			case None:
				return leftSide ? CornerLs : Corner;
			case Opposite:
				return leftSide ? StraightLs : Straight;
			case Mirrorred:
				return leftSide ? MirrorLs : Mirror;
			}
			return DEFAULT;
		}
	}

	public static final ArrowStyle DEFAULT = ArrowStyle.Straight;

	/**
	 * Only the two handles are written: rightControl, and leftControl when it nearly coincides
	 * with the end point. The neighbour points are read only in the Mirrorred case.
	 */
	static void adjustEnd(float leftInX, float leftInY,//Neighboring point on the left
			          float edgePX, float edgePY,//End point of end being adjusted 
			          float rightInX, float rightInY,//Neighboring point on the right
			          LinePath.Edge.Handle leftControl,
			          LinePath.Edge.Handle rightControl,
			          ArrowStyle arrowStyle)
	{
		switch (arrowStyle.end)
		{
		// Without leftSide the right handle is kept. With leftSide it takes the left handle's
		// length along its own direction: edge (0,0), left (-3,0) and right (0,4) give right
		// (0,3). If the right handle is collapsed, it becomes the left handle mirrored through the
		// end point.
		case None:

			{
				float deltaX = rightControl.x - edgePX;
				float deltaY = rightControl.y - edgePY;
				float right = deltaX*deltaX + deltaY*deltaY;
				if (Math.abs(right) < 0.001f)
				{
					right = 0;
					rightControl.set(edgePX, edgePY);
				}
				float oldLeft = VectorMath.distance(edgePX, edgePY, leftControl.x, leftControl.y);
				// A collapsed left handle is snapped to the end point; with leftSide, the code
				// then falls through and collapses the right handle onto the unchanged end point
				// as well.
				if (Math.abs(oldLeft) < 0.001f)
				{
					leftControl.set(edgePX, edgePY);
					if (!arrowStyle.leftSide)
						return;//Don't adjust
				}
				else
				{
					if (arrowStyle.leftSide)
					{
						if (right != 0f && oldLeft != 0f)
						{
							float newLeft = (float)Math.sqrt(right);
						
							deltaX = deltaX*(oldLeft/newLeft);
							deltaY = deltaY*(oldLeft/newLeft);
							edgePX = edgePX + deltaX;
							edgePY = edgePY + deltaY;
						}
						else
						{
							deltaX = edgePX - leftControl.x;
							deltaY = edgePY - leftControl.y;
							edgePX = edgePX + deltaX;
							edgePY = edgePY + deltaY;
						}
					}
					else
						return;//Don't adjust
				}
				rightControl.set(edgePX, edgePY);
			}
			break;
		// Places the right handle on the far side of the end point from the left handle. With
		// leftSide it is an exact mirror; otherwise it keeps its own length: edge (0,0), left
		// (-2,0) and right (0,5) give (5,0).
		case Opposite:
			{
				float deltaX = edgePX - leftControl.x;
				float deltaY = edgePY - leftControl.y;
				float left = deltaX*deltaX + deltaY*deltaY;
				float oldRight = VectorMath.distance(edgePX, edgePY, rightControl.x, rightControl.y);
				if (Math.abs(left) < 0.001f)
				{
					left = 0;
					deltaX = 0;
					deltaY = 0;
					leftControl.set(edgePX, edgePY);
				}
				if (Math.abs(oldRight) < 0.001f)
					oldRight = 0;
				if (arrowStyle.leftSide)
				{
					edgePX = edgePX + deltaX;
					edgePY = edgePY + deltaY;
				}
				else
				{
					if (left != 0f && oldRight != 0f)
					{
						float newRight = (float)Math.sqrt(left);
					
						deltaX = deltaX*(oldRight/newRight);
						deltaY = deltaY*(oldRight/newRight);
						edgePX = edgePX + deltaX;
						edgePY = edgePY + deltaY;
					}
					else
						return;//Don't adjust
					
				}
				rightControl.set(edgePX, edgePY);
			}
			break;
		case Mirrorred:

			{
				float[] normal = ZERO;
				VectorMath.direction(edgePX, edgePY, leftInX, leftInY, normal);
				float leftHeadingX = normal[0];
				float leftHeadingY = normal[1];
				VectorMath.direction(edgePX, edgePY, rightInX, rightInY, normal);
				float rightHeadingX = normal[0];
				float rightHeadingY = normal[1];
				// Difference of the two headings; headings (-1,0) and (1,0) give (-2,0), which is
				// then normalised to (-1,0).
				normal[0] = leftHeadingX - rightHeadingX;//Normal is colinear with average
				normal[1] = leftHeadingY - rightHeadingY;
				float angle = normal[0]*normal[0] + normal[1]*normal[1];
				float normalX = leftHeadingY;
				float normalY = -leftHeadingX;//Default to perpendicular normal
				// When the headings nearly coincide, their difference has no usable direction, so
				// the perpendicular of the left heading is used instead.
				if (!(angle < 0.001f))
				{//There IS an average normal
					float factor = (float)(1.0/Math.sqrt(angle));
					normalX = normal[0]*factor;
					normalY = normal[1]*factor;
				}//else edge is flat - use simple perpendicular
				float ralativeLeftX = leftControl.x - edgePX;
				float ralativeLeftY = leftControl.y - edgePY;
				// Reflects the left handle across the line through the end point that is
				// perpendicular to the normal; with normal (-1,0), left (-2,1) becomes (2,1).
				float dot = ralativeLeftX*normalX + ralativeLeftY*normalY;
				float mirrorLeftX = dot*normalX;
				float mirrorLeftY = dot*normalY;
				float reflectedX = leftControl.x - 2*mirrorLeftX;
				float reflectedY = leftControl.y - 2*mirrorLeftY;
				if (arrowStyle.leftSide)
				{
					rightControl.set(reflectedX, reflectedY);
					return;
				}
				// Without leftSide only the reflected direction is used, and the right handle
				// keeps its previous length.
				float left = (reflectedX - edgePX)*(reflectedX - edgePX) + (reflectedY - edgePY)*(reflectedY - edgePY);
				if (Math.abs(left) < 0.001f)
					left = 0;
				if (left != 0f)
				{
					float oldRight = VectorMath.distance(edgePX, edgePY, rightControl.x, rightControl.y);
					float newRight = (float)Math.sqrt(left);
					float factor = oldRight/newRight;
					float adjustedDeltaX = (reflectedX - edgePX)*factor;
					float adjustedDeltaY = (reflectedY - edgePY)*factor;
					edgePX = edgePX + adjustedDeltaX;
					edgePY = edgePY + adjustedDeltaY;
				}
				else
					return;//Don't adjust
				rightControl.set(edgePX, edgePY);
			}
			break;
		}
	}
}
