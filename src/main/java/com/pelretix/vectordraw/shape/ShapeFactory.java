/*
 * Turns a Shape.ShapeType into shapes to offer the user. createShape builds one shape with its
 * class's defaults. createShapeList builds a fixed list of preset variations. Both return null for
 * a null type and for any type without a case, so callers must check for null. Each call builds
 * new instances, so callers can change or keep what they get back without affecting later calls.
 */
package com.pelretix.vectordraw.shape;

import java.util.ArrayList;
import java.util.List;

public class ShapeFactory
{
    /**
     * Each case uses the class's no-argument constructor, so the result has whatever starting
     * values that class sets, such as five points at 50% sharpness for StarShape.
     */
    public static Shape createShape(Shape.ShapeType type)
    {
        // Switching on a null enum throws NullPointerException, so a null type is turned into a
        // null result before the switch.
        if (type == null) return null;

        switch (type)
        {
            case Droplet:
                return new Droplet();

            case Oval:
                return new OvalShape();

            case Polygon:
                return new PolygonShape();

            case Rectangle:
                return new RectangleShape();

            case RoundedRectangle:
                return new RoundedRectShape();

            case Star:
                return new StarShape();

            case Heart:
                return new Heart();

            case Ring:
                return new RingShape();

            case Frame:
                return new Frame();

            case Kite:
                return new KiteShape();

            case Cross:
                return new Cross();

            case Petals:
                return new PetalsShape();

            case Pie:
                return new PieShape();

            case Parallelogram:
                return new ParallelogramShape();

            case Trapezium:
                return new TrapeziumShape();

            case Chevron:
                return new Chevron();

            case Triangle:
                return new TriangleShape();

            case Egg:
                return new Egg();

            case PathIcon:
                return new PathIconShape();

            // Constants not listed above end up here and fall through to the null return.
            default:
                break;
        }

        return null;
    }

    /**
     * Passes the type straight to createShape with no extra setup, so it returns the same shapes
     * and the same null results.
     */
    public static Shape createShapeDefault(Shape.ShapeType type)
    {
        return createShape(type);
    }

    /**
     * Creates a set of default instances of the given class of shape
     *
     * @param type the class of shape
     * @return list of shape instances, or null if the class has no defaults
     */
    public static List<Shape> createShapeList(Shape.ShapeType type)
    {
        // Same guard as in createShape: without it the switch would throw on a null type.
        if (type == null) return null;

        switch (type)
        {
            case RoundedRectangle:
            {
                // The first five calls pass equal pairs that step by 15 from 20 to 80. The last
                // four pass unequal pairs in mirrored couples, such as (40, 60) and (60, 40).
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(RoundedRectShape.create(20.0f, 20.0f));
                shapes.add(RoundedRectShape.create(35.0f, 35.0f));
                shapes.add(RoundedRectShape.create(50.0f, 50.0f));
                shapes.add(RoundedRectShape.create(65.0f, 65.0f));
                shapes.add(RoundedRectShape.create(80.0f, 80.0f));
                shapes.add(RoundedRectShape.create(40.0f, 60.0f));
                shapes.add(RoundedRectShape.create(40.0f, 100.0f));
                shapes.add(RoundedRectShape.create(60.0f, 40.0f));
                shapes.add(RoundedRectShape.create(100.0f, 40.0f));
                return shapes;
            }

            case Polygon:
            {
                // Twenty entries, covering side counts 3 to 12 twice. Each count appears once with
                // 0 and once with 180/n as the second argument; for example 8 sides gets 22.5 and
                // 7 sides gets 25.714285. The two blocks of ten swap which of the two values comes
                // first.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(PolygonShape.create(3, 0.0f));
                shapes.add(PolygonShape.create(4, 45.0f));
                shapes.add(PolygonShape.create(5, 0.0f));
                shapes.add(PolygonShape.create(6, 30.0f));
                shapes.add(PolygonShape.create(7, 0.0f));
                shapes.add(PolygonShape.create(8, 22.5f));
                shapes.add(PolygonShape.create(9, 0.0f));
                shapes.add(PolygonShape.create(10, 18.0f));
                shapes.add(PolygonShape.create(11, 0.0f));
                shapes.add(PolygonShape.create(12, 15.0f));
                shapes.add(PolygonShape.create(3, 60.0f));
                shapes.add(PolygonShape.create(4, 0.0f));
                shapes.add(PolygonShape.create(5, 36.0f));
                shapes.add(PolygonShape.create(6, 0.0f));
                shapes.add(PolygonShape.create(7, 25.714285f));
                shapes.add(PolygonShape.create(8, 0.0f));
                shapes.add(PolygonShape.create(9, 20.0f));
                shapes.add(PolygonShape.create(10, 0.0f));
                shapes.add(PolygonShape.create(11, 16.363636f));
                shapes.add(PolygonShape.create(12, 0.0f));
                return shapes;
            }

            case Star:
            {
                // StarShape.create takes points, sharpness percent and rotation. Sharpness is
                // clamped to 0..100, and every preset here keeps rotation at 0. Fewer points get
                // higher sharpness, for example 4 points at 80, and the most points get the least,
                // 30 points at 10.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(StarShape.create(5, 50.0f, 0.0f));
                shapes.add(StarShape.create(6, 42.0f, 0.0f));
                shapes.add(StarShape.create(8, 50.0f, 0.0f));
                shapes.add(StarShape.create(4, 80.0f, 0.0f));
                shapes.add(StarShape.create(8, 80.0f, 0.0f));
                shapes.add(StarShape.create(12, 80.0f, 0.0f));
                shapes.add(StarShape.create(18, 25.0f, 0.0f));
                shapes.add(StarShape.create(30, 10.0f, 0.0f));
                return shapes;
            }

            case Heart:
            {
                // Five steps of 25 from 0 to 100.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(Heart.withBlend(0.0f));
                shapes.add(Heart.withBlend(25.0f));
                shapes.add(Heart.withBlend(50.0f));
                shapes.add(Heart.withBlend(75.0f));
                shapes.add(Heart.withBlend(100.0f));
                return shapes;
            }

            case Ring:
            {
                // Frame below uses the same five values: 20, 30, 50, 70 and 90.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(RingShape.create(20.0f));
                shapes.add(RingShape.create(30.0f));
                shapes.add(RingShape.create(50.0f));
                shapes.add(RingShape.create(70.0f));
                shapes.add(RingShape.create(90.0f));
                return shapes;
            }

            case Frame:
            {
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(Frame.withThickness(20.0f));
                shapes.add(Frame.withThickness(30.0f));
                shapes.add(Frame.withThickness(50.0f));
                shapes.add(Frame.withThickness(70.0f));
                shapes.add(Frame.withThickness(90.0f));
                return shapes;
            }

            case Egg:
            {
                // Six pairs: the four corners of the 0..100 range, plus (50, 50) and (100, 60).
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(Egg.create(50.0f, 50.0f));
                shapes.add(Egg.create(100.0f, 60.0f));
                shapes.add(Egg.create(100.0f, 100.0f));
                shapes.add(Egg.create(0.0f, 100.0f));
                shapes.add(Egg.create(0.0f, 0.0f));
                shapes.add(Egg.create(100.0f, 0.0f));
                return shapes;
            }

            case Kite:
            {
                // Covers all nine combinations of 25, 50 and 75 on the two arguments. The balanced
                // (50, 50) comes first.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(KiteShape.ofBalances(50.0f, 50.0f));
                shapes.add(KiteShape.ofBalances(50.0f, 75.0f));
                shapes.add(KiteShape.ofBalances(75.0f, 50.0f));
                shapes.add(KiteShape.ofBalances(50.0f, 25.0f));
                shapes.add(KiteShape.ofBalances(25.0f, 50.0f));
                shapes.add(KiteShape.ofBalances(25.0f, 25.0f));
                shapes.add(KiteShape.ofBalances(75.0f, 25.0f));
                shapes.add(KiteShape.ofBalances(25.0f, 75.0f));
                shapes.add(KiteShape.ofBalances(75.0f, 75.0f));
                return shapes;
            }

            case Parallelogram:
            {
                // First come four single-axis slants of ±25. Then come opposite-signed pairs, such
                // as (80, -20) and (-40, 40), and finally two same-signed pairs.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(ParallelogramShape.ofSlants(25.0f, 0.0f));
                shapes.add(ParallelogramShape.ofSlants(-25.0f, 0.0f));
                shapes.add(ParallelogramShape.ofSlants(0.0f, 25.0f));
                shapes.add(ParallelogramShape.ofSlants(0.0f, -25.0f));
                shapes.add(ParallelogramShape.ofSlants(80.0f, -20.0f));
                shapes.add(ParallelogramShape.ofSlants(20.0f, -80.0f));
                shapes.add(ParallelogramShape.ofSlants(40.0f, -40.0f));
                shapes.add(ParallelogramShape.ofSlants(-40.0f, 40.0f));
                shapes.add(ParallelogramShape.ofSlants(30.0f, 30.0f));
                shapes.add(ParallelogramShape.ofSlants(-30.0f, -30.0f));
                return shapes;
            }

            case Trapezium:
            {
                // TrapeziumShape.create clamps each argument to -100..100 and divides by 100. So
                // (25, 0) becomes a horizontal slant of about 0.25 and no vertical slant. There
                // are four single-axis ±25 entries, then all four sign mixes at 50, then all four
                // at 100.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(TrapeziumShape.create(25.0f, 0.0f));
                shapes.add(TrapeziumShape.create(0.0f, 25.0f));
                shapes.add(TrapeziumShape.create(-25.0f, 0.0f));
                shapes.add(TrapeziumShape.create(0.0f, -25.0f));
                shapes.add(TrapeziumShape.create(50.0f, -50.0f));
                shapes.add(TrapeziumShape.create(50.0f, 50.0f));
                shapes.add(TrapeziumShape.create(-50.0f, 50.0f));
                shapes.add(TrapeziumShape.create(-50.0f, -50.0f));
                shapes.add(TrapeziumShape.create(100.0f, -100.0f));
                shapes.add(TrapeziumShape.create(100.0f, 100.0f));
                shapes.add(TrapeziumShape.create(-100.0f, 100.0f));
                shapes.add(TrapeziumShape.create(-100.0f, -100.0f));
                return shapes;
            }

            case Cross:
            {
                // Grouped by blank lines. The first group is the base (20, 20, 50, 50). The second
                // varies the first two arguments with the last two held at 50. The third varies
                // the last two around 50 with the first two at 20. The fourth holds the first two
                // at 50 and puts the last two at the corners of 0..100.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(Cross.create(20.0f, 20.0f, 50.0f, 50.0f));

                shapes.add(Cross.create(25.0f, 0.0f, 50.0f, 50.0f));
                shapes.add(Cross.create(5.0f, 20.0f, 50.0f, 50.0f));
                shapes.add(Cross.create(5.0f, 45.0f, 50.0f, 50.0f));
                shapes.add(Cross.create(20.0f, 50.0f, 50.0f, 50.0f));
                shapes.add(Cross.create(40.0f, 25.0f, 50.0f, 50.0f));

                shapes.add(Cross.create(20.0f, 20.0f, 50.0f, 60.0f));
                shapes.add(Cross.create(20.0f, 20.0f, 60.0f, 50.0f));
                shapes.add(Cross.create(20.0f, 20.0f, 50.0f, 40.0f));
                shapes.add(Cross.create(20.0f, 20.0f, 40.0f, 50.0f));

                shapes.add(Cross.create(50.0f, 50.0f, 0.0f, 100.0f));
                shapes.add(Cross.create(50.0f, 50.0f, 100.0f, 100.0f));
                shapes.add(Cross.create(50.0f, 50.0f, 100.0f, 0.0f));
                shapes.add(Cross.create(50.0f, 50.0f, 0.0f, 0.0f));
                return shapes;
            }

            case Chevron:
            {
                // Twenty entries. There are four steps of 20 up to 80 on each of +first, +second,
                // -first and -second, with the other argument at 0. Then come the four ±65
                // diagonal pairs.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(Chevron.create(20.0f, 0.0f));
                shapes.add(Chevron.create(40.0f, 0.0f));
                shapes.add(Chevron.create(60.0f, 0.0f));
                shapes.add(Chevron.create(80.0f, 0.0f));
                shapes.add(Chevron.create(0.0f, 20.0f));
                shapes.add(Chevron.create(0.0f, 40.0f));
                shapes.add(Chevron.create(0.0f, 60.0f));
                shapes.add(Chevron.create(0.0f, 80.0f));
                shapes.add(Chevron.create(-20.0f, 0.0f));
                shapes.add(Chevron.create(-40.0f, 0.0f));
                shapes.add(Chevron.create(-60.0f, 0.0f));
                shapes.add(Chevron.create(-80.0f, 0.0f));
                shapes.add(Chevron.create(0.0f, -20.0f));
                shapes.add(Chevron.create(0.0f, -40.0f));
                shapes.add(Chevron.create(0.0f, -60.0f));
                shapes.add(Chevron.create(0.0f, -80.0f));
                shapes.add(Chevron.create(65.0f, -65.0f));
                shapes.add(Chevron.create(-65.0f, -65.0f));
                shapes.add(Chevron.create(-65.0f, 65.0f));
                shapes.add(Chevron.create(65.0f, 65.0f));
                return shapes;
            }

            case Petals:
            {
                // Sixteen entries built with the same six-argument call. The first block mostly
                // leaves the last argument at 0, with the largest value being 25.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(PetalsShape.of(0, true, 6, 25.0f, 25.0f, 0.0f));
                shapes.add(PetalsShape.of(0, true, 6, 0.0f, 60.0f, 0.0f));
                shapes.add(PetalsShape.of(0, true, 5, 0.0f, 90.0f, 0.0f));
                shapes.add(PetalsShape.of(0, true, 12, 0.0f, 30.0f, 5.0f));
                shapes.add(PetalsShape.of(0, false, 6, 60.0f, 25.0f, 0.0f));
                shapes.add(PetalsShape.of(0, false, 10, 100.0f, 0.0f, 8.0f));
                shapes.add(PetalsShape.of(0, false, 12, 20.0f, 40.0f, 25.0f));
                shapes.add(PetalsShape.of(1, true, 8, 0.0f, 75.0f, 0.0f));
                shapes.add(PetalsShape.of(2, false, 6, 100.0f, 100.0f, 0.0f));
                shapes.add(PetalsShape.of(0, true, 9, 70.0f, 25.0f, 0.0f));
                shapes.add(PetalsShape.of(0, true, 18, 15.0f, 15.0f, 0.0f));

                // Every entry in this block passes a last argument of 60 or more.
                shapes.add(PetalsShape.of(0, true, 7, 50.0f, 50.0f, 60.0f));
                shapes.add(PetalsShape.of(0, true, 12, 30.0f, 15.0f, 80.0f));
                shapes.add(PetalsShape.of(0, true, 18, 15.0f, 15.0f, 80.0f));
                shapes.add(PetalsShape.of(0, true, 11, 100.0f, 100.0f, 90.0f));
                shapes.add(PetalsShape.of(0, true, 10, 0.0f, 80.0f, 80.0f));
                return shapes;
            }

            case Pie:
            {
                // The first argument stays 0 and the second steps by 45 from 45 to 360, giving
                // eight entries.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(PieShape.create(0.0f, 45.0f));
                shapes.add(PieShape.create(0.0f, 90.0f));
                shapes.add(PieShape.create(0.0f, 135.0f));
                shapes.add(PieShape.create(0.0f, 180.0f));
                shapes.add(PieShape.create(0.0f, 225.0f));
                shapes.add(PieShape.create(0.0f, 270.0f));
                shapes.add(PieShape.create(0.0f, 315.0f));
                shapes.add(PieShape.create(0.0f, 360.0f));
                return shapes;
            }

            case Triangle:
            {
                // Two groups of four with the second argument at 0, 90, 180 and 270. The first
                // argument is 50 in the first group and 0 in the second.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(TriangleShape.create(50.0f, 0.0f));
                shapes.add(TriangleShape.create(50.0f, 90.0f));
                shapes.add(TriangleShape.create(50.0f, 180.0f));
                shapes.add(TriangleShape.create(50.0f, 270.0f));

                shapes.add(TriangleShape.create(0.0f, 0.0f));
                shapes.add(TriangleShape.create(0.0f, 90.0f));
                shapes.add(TriangleShape.create(0.0f, 180.0f));
                shapes.add(TriangleShape.create(0.0f, 270.0f));
                return shapes;
            }

            case Droplet:
            {
                // The first argument is 0 in every entry except (1.0, 1.0). The second argument
                // runs from 0 to 1.5.
                ArrayList<Shape> shapes = new ArrayList<Shape>();

                shapes.add(Droplet.withScales(0.0f, 0.0f));
                shapes.add(Droplet.withScales(0.0f, 0.5f));
                shapes.add(Droplet.withScales(0.0f, 1.0f));
                shapes.add(Droplet.withScales(1.0f, 1.0f));
                shapes.add(Droplet.withScales(0.0f, 1.5f));
                return shapes;
            }
            default:
                break;
        }

        // Reached for types without a preset list, such as Oval, Rectangle and PathIcon.
        // ShapeStrip accepts such a null list and shows an empty strip.
        return null;
    }
}
