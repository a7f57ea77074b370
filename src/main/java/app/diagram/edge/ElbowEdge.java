/*
 * Draws the connector from a parent node to this node as an Android Path with rounded elbow
 * corners, and gives the anchor points that other connectors attach to. One integer, variant,
 * picks the shape family in all three overrides. buildPath starts each connector at the parent's
 * getEndPoint and ends it on an edge of this node's bounds, getEndPoint places that anchor on the
 * bounds, and getStartPoint offsets it. Orientation, depth, red and bounds are read at call time,
 * so results follow the bounds as they are when called.
 */
package app.diagram.edge;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.sync.AppUtils;

public final class ElbowEdge extends TreeNode {

	/**
	 * Set once at construction and read by buildPath, getStartPoint and getEndPoint, where 0, 1, 2
	 * and 3 select their own geometry and any other value selects the default branch.
	 */
	public final int variant;

	public ElbowEdge(
		final String title, final int startX, final int startY,
		final String uuid, final String pageUuid, final int depth, final boolean red, final boolean rootEdge, final int variant
	) {
		super(title, startX, startY, uuid, pageUuid, depth, red, rootEdge);

		this.variant = variant;
	}

	/**
	 * Returns null in every variant when orientation is 0 or there is no parent; otherwise returns
	 * a new Path starting at the parent's end point. Corner radius is 16 when red is set, else
	 * dpToPx(8.0f, true); each rounded elbow stops its straight leg one radius short and uses a
	 * quadratic curve whose control point is the elbow itself.
	 */
	@Override public final Path buildPath() {
		switch (variant) {
			// Horizontal elbow into the vertical middle of this node's left edge.
			case 0:
				if (this.orientation == 0 || null == this.parent)
					return null;

				final float cornerRadius_0 = this.red ? 16.0f : AppUtils.dpToPx(8.0f, true);

				final PointF sourcePoint_0 = parent.getEndPoint();
				final PointF destinationPoint_0 = new PointF(Math.round(this.bounds.left), Math.round((this.bounds.top + (this.bounds.height() / 2))));

				final Path path_0 = new Path();
				path_0.moveTo(sourcePoint_0.x, sourcePoint_0.y);

				// Orientation 1 is one quadratic curve with its control point at the source's x
				// and the destination's y, so it leaves vertically and arrives horizontally.
				if (this.orientation == 1) {
					path_0.quadTo(sourcePoint_0.x, destinationPoint_0.y, destinationPoint_0.x, destinationPoint_0.y);
				} else {
					// Otherwise the path runs horizontally to the halfway x, vertically to the
					// destination's height, then horizontally in. Example with red: source
					// (100,50) and destination (200,150) give midpoint (150,50) and corner
					// (150,150); the path goes to (150,50), down to (150,134), curves around
					// (150,150) to (166,150), then to (200,150).
					final PointF midPoint_0 = new PointF(Math.round(sourcePoint_0.x + ((destinationPoint_0.x - sourcePoint_0.x) / 2)), Math.round(sourcePoint_0.y));
					final PointF destinationPoint_02 = new PointF(Math.round(midPoint_0.x), Math.round(destinationPoint_0.y));

					// A vertical drop under one radius leaves no room for a curve, so the path
					// stops at the midpoint and the final lineTo joins it straight to the
					// destination.
					if (Math.abs(midPoint_0.y - destinationPoint_02.y) < cornerRadius_0) {
						path_0.lineTo(midPoint_0.x, midPoint_0.y);
					} else {
						final PointF startQuadPoint_0, controlPoint_0;

						if (midPoint_0.y > destinationPoint_02.y) {
							startQuadPoint_0 = new PointF(destinationPoint_02.x, destinationPoint_02.y + cornerRadius_0);
						} else {
							startQuadPoint_0 = new PointF(destinationPoint_02.x, destinationPoint_02.y - cornerRadius_0);
						}

						// The curve's end is pushed one radius toward the destination; when source
						// and destination share an x it ends on the corner and reduces to a
						// straight segment.
						if (sourcePoint_0.x < destinationPoint_0.x) {
							controlPoint_0 = new PointF(destinationPoint_02.x + cornerRadius_0, destinationPoint_02.y);
						} else if (sourcePoint_0.x > destinationPoint_0.x) {
							controlPoint_0 = new PointF(destinationPoint_02.x - cornerRadius_0, destinationPoint_02.y);
						} else {
							controlPoint_0 = new PointF(destinationPoint_02.x, destinationPoint_02.y);
						}

						path_0.lineTo(midPoint_0.x, midPoint_0.y);
						path_0.lineTo(startQuadPoint_0.x, startQuadPoint_0.y);
						path_0.quadTo(destinationPoint_02.x, destinationPoint_02.y, controlPoint_0.x, controlPoint_0.y);
					}
					path_0.lineTo(destinationPoint_0.x, destinationPoint_0.y);
				}

				// Moving to the origin after the last segment opens a new empty contour and draws
				// nothing.
				path_0.moveTo(0, 0);
				return path_0;
			// Vertical elbow from the parent's end point down to the top middle of this node.
			case 1:
				if (this.orientation == 0 || null == this.parent)
					return null;

				final float cornerRadius_1 = this.red ? 16.0f : AppUtils.dpToPx(8.0f, true);

				final PointF sourcePoint_1 = parent.getEndPoint();
				final PointF destinationPoint_1 = new PointF(Math.round(this.bounds.left + (this.bounds.width() / 2)),Math.round(this.bounds.top));

				final Path path_1 = new Path();
				path_1.moveTo(sourcePoint_1.x, sourcePoint_1.y);

				// The horizontal run sits below the parent's bottom: half of 180 or of
				// dpToPx(90.0f, true) for orientation 1, else 60 or dpToPx(30.0f, true), the
				// literal values applying when red is set.
				final float ymid_1;
				if ( this.orientation == 1 ) {
					ymid_1 = Math.round(parent.bounds.bottom + ((this.red ? 180.0f : AppUtils.dpToPx(90.0f, true)) / 2));
				} else {
					ymid_1 = Math.round(parent.bounds.bottom + (this.red ? 60.0f : AppUtils.dpToPx(30.0f, true)));
				}

				// If the two x values are within one radius the path is one vertical line at the
				// source's x down to the destination's height.
				if (Math.abs(sourcePoint_1.x - destinationPoint_1.x) < cornerRadius_1) {
					path_1.lineTo(sourcePoint_1.x, destinationPoint_1.y);
				} else {
					// Example with red, orientation 1: source (100,200), parent bottom 200 and
					// destination (300,400) give ymid 290; the path drops to (100,290), runs to
					// (284,290), curves around (300,290) to (300,306) and drops to (300,400). Only
					// the second bend is rounded.
					path_1.lineTo(sourcePoint_1.x, ymid_1);
					if (destinationPoint_1.x > sourcePoint_1.x) {
						path_1.lineTo(destinationPoint_1.x - cornerRadius_1, ymid_1);
					} else {
						path_1.lineTo(destinationPoint_1.x + cornerRadius_1, ymid_1);
					}
					// A destination within one radius of ymid gets a square corner; otherwise the
					// curve turns toward whichever side of ymid the destination lies on.
					if (Math.abs(destinationPoint_1.y - ymid_1) < cornerRadius_1) {
						path_1.lineTo(destinationPoint_1.x, ymid_1);
					} else if (destinationPoint_1.y > ymid_1) {
						path_1.quadTo(destinationPoint_1.x, ymid_1, destinationPoint_1.x, ymid_1 + cornerRadius_1);
					} else {
						path_1.quadTo(destinationPoint_1.x, ymid_1, destinationPoint_1.x, ymid_1 - cornerRadius_1);
					}
					path_1.lineTo(destinationPoint_1.x, destinationPoint_1.y);
				}

				path_1.moveTo(0, 0);
				return path_1;
			// Same geometry as variant 0, except that nodes with nonzero depth are entered at the
			// middle of their right edge, matching where getEndPoint anchors them.
			case 2:
				if (this.orientation == 0 || null == this.parent)
					return null;

				final float cornerRadius_2 = this.red ? 16.0f : AppUtils.dpToPx(8.0f, true);

				final PointF sourcePoint_2 = parent.getEndPoint();
				final PointF destinationPoint_2;
				if (this.depth == 0) {
					destinationPoint_2 = new PointF(Math.round(this.bounds.left), Math.round((this.bounds.top + (this.bounds.height() / 2))));
				} else {
					destinationPoint_2 = new PointF(Math.round(this.bounds.right), Math.round((this.bounds.top + (this.bounds.height() / 2))));
				}

				final Path path_2 = new Path();
				path_2.moveTo(sourcePoint_2.x, sourcePoint_2.y);

				if (this.orientation == 1) {
					path_2.quadTo(sourcePoint_2.x, destinationPoint_2.y, destinationPoint_2.x, destinationPoint_2.y);
				} else {
					final PointF midPoint_2 = new PointF(Math.round(sourcePoint_2.x + ((destinationPoint_2.x - sourcePoint_2.x) / 2)), Math.round(sourcePoint_2.y));
					final PointF destinationPoint_22 = new PointF(Math.round(midPoint_2.x), Math.round(destinationPoint_2.y));

					if (Math.abs(midPoint_2.y - destinationPoint_22.y) < cornerRadius_2) {
						path_2.lineTo(midPoint_2.x, midPoint_2.y);
					} else {
						final PointF startQuadPoint_2, controlPoint_2;

						if (midPoint_2.y > destinationPoint_22.y) {
							startQuadPoint_2 = new PointF(destinationPoint_22.x, destinationPoint_22.y + cornerRadius_2);
						} else {
							startQuadPoint_2 = new PointF(destinationPoint_22.x, destinationPoint_22.y - cornerRadius_2);
						}

						if (sourcePoint_2.x < destinationPoint_2.x) {
							controlPoint_2 = new PointF(destinationPoint_22.x + cornerRadius_2, destinationPoint_22.y);
						} else if (sourcePoint_2.x > destinationPoint_2.x) {
							controlPoint_2 = new PointF(destinationPoint_22.x - cornerRadius_2, destinationPoint_22.y);
						} else {
							controlPoint_2 = new PointF(destinationPoint_22.x, destinationPoint_22.y);
						}

						path_2.lineTo(midPoint_2.x, midPoint_2.y);
						path_2.lineTo(startQuadPoint_2.x, startQuadPoint_2.y);
						path_2.quadTo(destinationPoint_22.x, destinationPoint_22.y, controlPoint_2.x, controlPoint_2.y);
					}
					path_2.lineTo(destinationPoint_2.x, destinationPoint_2.y);
				}

				path_2.moveTo(0, 0);
				return path_2;
			// Orientation 1 is a straight line, orientation 2 drops vertically and turns once into
			// the destination's row, and any other nonzero orientation follows variant 0's
			// three-leg shape.
			case 3:
				if (this.orientation == 0 || null == this.parent)
					return null;

				final float cornerRadius_3 = this.red ? 16.0f : AppUtils.dpToPx(8.0f, true);

				final PointF sourcePoint_3 = parent.getEndPoint();
				final PointF destinationPoint_3 = new PointF(Math.round(this.bounds.left), Math.round(this.bounds.top + (this.bounds.height() / 2)));

				final Path path_3 = new Path();
				path_3.moveTo(sourcePoint_3.x, sourcePoint_3.y);

				if ( this.orientation == 1 ) {
					path_3.lineTo(destinationPoint_3.x, destinationPoint_3.y);
				} else if ( this.orientation == 2 ) {
					// The corner lies at the source's x and the destination's y; the vertical leg
					// stops one radius below it at depth 0 and above it otherwise, whatever side
					// the source is on. Example with red, depth 1: source (100,50) and destination
					// (300,150) give the path (100,134), curve to (116,150), then (300,150).
					final PointF midPoint_3 = new PointF(Math.round(sourcePoint_3.x), Math.round(destinationPoint_3.y));

					final PointF startQuadPoint_3;
					if (this.depth == 0) {
						startQuadPoint_3 = new PointF(Math.round(sourcePoint_3.x), Math.round(destinationPoint_3.y + cornerRadius_3));
					} else {
						startQuadPoint_3 = new PointF(Math.round(sourcePoint_3.x), Math.round(destinationPoint_3.y - cornerRadius_3));
					}

					final PointF endQuadPoint_3;
					// When the corner is within one radius of the destination horizontally, the
					// curve ends on the corner itself.
					if (midPoint_3.x < destinationPoint_3.x - cornerRadius_3) {
						endQuadPoint_3 = new PointF(Math.round(midPoint_3.x + cornerRadius_3), Math.round(destinationPoint_3.y));
					} else if (midPoint_3.x > destinationPoint_3.x + cornerRadius_3) {
						endQuadPoint_3 = new PointF(Math.round(midPoint_3.x - cornerRadius_3), Math.round(destinationPoint_3.y));
					} else {
						endQuadPoint_3 = new PointF(midPoint_3.x, midPoint_3.y);
					}

					path_3.lineTo(startQuadPoint_3.x, startQuadPoint_3.y);
					path_3.quadTo(midPoint_3.x, midPoint_3.y, endQuadPoint_3.x, endQuadPoint_3.y);
					path_3.lineTo(destinationPoint_3.x, destinationPoint_3.y);
				} else {
					final PointF midPoint_3 = new PointF(Math.round(sourcePoint_3.x + ((destinationPoint_3.x - sourcePoint_3.x) / 2)), Math.round(sourcePoint_3.y));
					final PointF destinationPoint_32 = new PointF(Math.round(midPoint_3.x), Math.round(destinationPoint_3.y));

					if (Math.abs(midPoint_3.y - destinationPoint_32.y) < cornerRadius_3) {
						path_3.lineTo(midPoint_3.x, midPoint_3.y);
					} else {
						final PointF startQuadPoint_3, controlPoint_3;

						if (midPoint_3.y > destinationPoint_32.y)
							startQuadPoint_3 = new PointF(destinationPoint_32.x, destinationPoint_32.y + cornerRadius_3);
						else
							startQuadPoint_3 = new PointF(destinationPoint_32.x, destinationPoint_32.y - cornerRadius_3);

						if (sourcePoint_3.x < destinationPoint_3.x)
							controlPoint_3 = new PointF(destinationPoint_32.x + cornerRadius_3, destinationPoint_32.y);
						else if (sourcePoint_3.x > destinationPoint_3.x)
							controlPoint_3 = new PointF(destinationPoint_32.x - cornerRadius_3, destinationPoint_32.y);
						else
							controlPoint_3 = new PointF(destinationPoint_32.x, destinationPoint_32.y);

						path_3.lineTo(midPoint_3.x, midPoint_3.y);
						path_3.lineTo(startQuadPoint_3.x, startQuadPoint_3.y);
						path_3.quadTo(destinationPoint_32.x, destinationPoint_32.y, controlPoint_3.x, controlPoint_3.y);
					}

					path_3.lineTo(destinationPoint_3.x, destinationPoint_3.y);
				}

				path_3.moveTo(0, 0);
				return path_3;
			// Orientation 1 repeats variant 1's vertical elbow, except the destination y is the
			// unrounded top; other orientations drop vertically and turn once into the left edge's
			// middle.
			default:
				if (this.orientation == 0 || null == this.parent)
					return null;

				final float cornerRadius_4 = this.red ? 16.0f : AppUtils.dpToPx(8.0f, true);

				final PointF sourcePoint_4 = parent.getEndPoint();

				final Path path_4 = new Path();
				path_4.moveTo(sourcePoint_4.x, sourcePoint_4.y);

				if ( this.orientation == 1 ) {
					final float ymid_4 = Math.round(parent.bounds.bottom + ((this.red ? 180.0f : AppUtils.dpToPx(90.0f, true)) / 2));
					final PointF destinationPoint_4 = new PointF(Math.round(this.bounds.left + (this.bounds.width() / 2)), this.bounds.top);

					if (Math.abs(sourcePoint_4.x - destinationPoint_4.x) < cornerRadius_4) {
						path_4.lineTo(sourcePoint_4.x, destinationPoint_4.y);
					} else {
						path_4.lineTo(sourcePoint_4.x, ymid_4);
						if (destinationPoint_4.x > sourcePoint_4.x) {
							path_4.lineTo(destinationPoint_4.x - cornerRadius_4, ymid_4);
						} else {
							path_4.lineTo(destinationPoint_4.x + cornerRadius_4, ymid_4);
						}
						if (Math.abs(destinationPoint_4.y - ymid_4) < cornerRadius_4) {
							path_4.lineTo(destinationPoint_4.x, ymid_4);
						} else if (destinationPoint_4.y > ymid_4) {
							path_4.quadTo(destinationPoint_4.x, ymid_4, destinationPoint_4.x, ymid_4 + cornerRadius_4);
						} else {
							path_4.quadTo(destinationPoint_4.x, ymid_4, destinationPoint_4.x, ymid_4 - cornerRadius_4);
						}
						path_4.lineTo(destinationPoint_4.x, destinationPoint_4.y);
					}
				} else {
					// Example with red: source (100,50), left 200 and center y 150 give corner
					// (100,150); the destination is lower, so the leg stops at (100,134), curves
					// to (116,150), then runs to (200,150). A horizontal gap under one radius gets
					// a square corner.
					final PointF midPoint_4 = new PointF(sourcePoint_4.x, Math.round(this.bounds.top + (this.bounds.height() / 2)));
					final PointF destinationPoint_4 = new PointF(this.bounds.left, midPoint_4.y);

					if (destinationPoint_4.y > sourcePoint_4.y) {
						path_4.lineTo(midPoint_4.x, midPoint_4.y - cornerRadius_4);
					} else {
						path_4.lineTo(midPoint_4.x, midPoint_4.y + cornerRadius_4);
					}
					if (Math.abs(destinationPoint_4.x - midPoint_4.x) < cornerRadius_4) {
						path_4.lineTo(midPoint_4.x, midPoint_4.y);
					} else {
						if (destinationPoint_4.x > midPoint_4.x) {
							path_4.quadTo(midPoint_4.x, midPoint_4.y, midPoint_4.x + cornerRadius_4, destinationPoint_4.y);
						} else {
							path_4.quadTo(midPoint_4.x, midPoint_4.y, midPoint_4.x - cornerRadius_4, destinationPoint_4.y);
						}
					}
					path_4.lineTo(destinationPoint_4.x, destinationPoint_4.y);
				}

				path_4.moveTo(0, 0);
				return path_4;
		}
	}

	/**
	 * Builds a point offset from this node's own getEndPoint or bounds by half of a fixed gap.
	 */
	@Override public final PointF getStartPoint() {
		switch (variant) {
			// Example with red: an end point at x 300 gives x 340, half of 80 to the right, at the
			// node's vertical middle; both orientation branches compute the same value.
			case 0:
				final PointF pointDst_0 = this.getEndPoint();
				final float minx_0;
				if (this.orientation > 1) {
					minx_0 = Math.round(pointDst_0.x + ((this.red ? 80.0f : AppUtils.dpToPx(40.0f, true)) / 2.0f));
				} else {
					minx_0 = Math.round(pointDst_0.x + ((this.red ? 80.0f : AppUtils.dpToPx(40.0f, true)) / 2.0f));
				}
				return new PointF(minx_0, Math.round(this.bounds.top + (this.bounds.height() / 2)));
			case 1:
				// getEndPoint returns a new PointF in every branch, so shifting y here changes
				// only the returned point.
				final PointF pointDst_1 = this.getEndPoint();
				pointDst_1.y += AppUtils.dpToPx(30.0f, true);
				return pointDst_1;
			case 2:
				final PointF pointDst_2 = this.getEndPoint();
				final float minx_2;
				// At depth 0 the point moves right by half of dpToPx(40.0f, true), otherwise left,
				// mirroring getEndPoint's right or left edge; red is not consulted.
				if (this.depth == 0) {
					if (this.orientation > 1) {
						minx_2 = Math.round(pointDst_2.x + AppUtils.dpToPx(40.0f, true) / 2.0f);
					} else {
						minx_2 = Math.round(pointDst_2.x + AppUtils.dpToPx(40.0f, true) / 2.0f);
					}
				} else {
					if (this.orientation > 1) {
						minx_2 = Math.round(pointDst_2.x - AppUtils.dpToPx(40.0f, true) / 2.0f);
					} else {
						minx_2 = Math.round(pointDst_2.x - AppUtils.dpToPx(40.0f, true) / 2.0f);
					}
				}
				return new PointF(minx_2, Math.round(this.bounds.top + (this.bounds.height() / 2)));
			case 3:
				final PointF pointDst_3 = this.getEndPoint();
				final float minx_3, miny_3;
				// Above orientation 1 the point lies right of the end point at the node's middle;
				// otherwise it keeps the end point's x and sits half of dpToPx(30.0f, true) above
				// the top at depth 0 or below the bottom at other depths.
				if (this.orientation > 1) {
					minx_3 = Math.round(pointDst_3.x + AppUtils.dpToPx(40.0f, true) / 2.0f);
					miny_3 = Math.round(this.bounds.top + (this.bounds.height() / 2));
				} else {
					minx_3 = Math.round(pointDst_3.x);
					if (this.depth == 0) {
						miny_3 = Math.round(this.bounds.top - AppUtils.dpToPx(30.0f, true) / 2.0f);
					} else {
						miny_3 = Math.round(this.bounds.bottom + AppUtils.dpToPx(30.0f, true) / 2.0f);
					}
				}
				return new PointF(minx_3, miny_3);
			default:
				// Both orientation branches shift the end point down by the same rounded half of
				// dpToPx(30.0f, true).
				final PointF pointDst_5 = this.getEndPoint();
				if (this.orientation == 1) {
					pointDst_5.y += Math.round(AppUtils.dpToPx(30.0f, true) / 2.0f);
				} else {
					pointDst_5.y += Math.round(AppUtils.dpToPx(30.0f, true) / 2.0f);
				}
				return pointDst_5;
		}
	}

	/**
	 * Returns a new point on this node's bounds; buildPath reads it from the parent as the start
	 * of each child's connector.
	 */
	@Override public final PointF getEndPoint() {
		switch (variant) {
			// Orientation 0 anchors at the center of the bounds, any other at the middle of the
			// right edge.
			case 0:
				if ( this.orientation == 0 )
					return new PointF(Math.round( this.bounds.left + (this.bounds.width() / 2) ), Math.round( this.bounds.top + (this.bounds.height() / 2) ));
				else
					return new PointF(Math.round( this.bounds.right ), Math.round( this.bounds.top + (this.bounds.height() / 2) ));
			case 1:
				final float minx_1 = Math.round( this.bounds.left + (this.bounds.width() / 2) );
				final float maxy_1 = Math.round(this.bounds.bottom);
				return new PointF(minx_1, maxy_1);
			case 2:
				// Orientation 0 uses the center; otherwise depth 0 uses the right edge's middle
				// and other depths the left edge's middle.
				if ( this.orientation == 0 )
					return new PointF(Math.round( this.bounds.left + (this.bounds.width() / 2) ), Math.round( this.bounds.top + (this.bounds.height() / 2) ));
				else if ( this.depth == 0 )
					return new PointF(Math.round( this.bounds.right ), Math.round( this.bounds.top + (this.bounds.height() / 2) ));
				else
					return new PointF(Math.round( this.bounds.left ), Math.round( this.bounds.top + (this.bounds.height() / 2) ));
			case 3:
				// Orientation 1 uses the top middle at depth 0 and the bottom middle otherwise,
				// with y unrounded; all other orientations, 0 included, use the right edge's
				// middle.
				if ( this.orientation == 0 ) {
					return new PointF(Math.round(this.bounds.right), Math.round(this.bounds.top + (this.bounds.height() / 2)));
				} else if ( this.orientation == 1 ) {
					if (this.depth == 0) {
						return new PointF(Math.round(this.bounds.left + (this.bounds.width() / 2)), this.bounds.top);
					} else {
						return new PointF(Math.round(this.bounds.left + (this.bounds.width() / 2)), this.bounds.bottom);
					}
				} else {
					return new PointF(Math.round(this.bounds.right), Math.round(this.bounds.top + (this.bounds.height() / 2)));
				}
			default:
				// Both branches sit on the bottom edge; x is the center for orientation 0 and
				// otherwise half of 80, or of dpToPx(40.0f, true), from the left.
				if ( this.orientation == 0 )
					return new PointF(Math.round( this.bounds.left + (this.bounds.width() / 2) ), Math.round( this.bounds.bottom ));
				else
					return new PointF(Math.round( this.bounds.left + ((this.red ? 80.0f : AppUtils.dpToPx(40.0f, true)) / 2) ), Math.round( this.bounds.bottom ));
		}
	}
}
